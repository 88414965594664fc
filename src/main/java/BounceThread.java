import javax.microedition.lcdui.Graphics;

final class BounceThread extends Thread {
    
	BounceThread(	RunnerCanvas view, int frameCount) {
        this.view 	   = view;
        this.frameCount = frameCount;
    }

    public final void run() {
        try {
            Graphics g = RunnerCanvas.graphicsOf(view);

            // Three steps up, then the rest down
            for (int i = 0; i < frameCount; i++) {
                // With 6 frames the layer rises 30 then falls 30, ending where it started.
                if (i < 3) {
                    view.player.move(0, -10);
                } else {
                    view.player.move(0,  10);
                }

                view.player.paint(g);

                if (view.level == 5) {
                    sleep(120);
                } else {
                    sleep(100);
                }
            }

            // Reached only when every frame finishes; an exception skips it and leaves attacking
            // set.
            view.attacking = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final int       frameCount;
    private final RunnerCanvas view;
}
