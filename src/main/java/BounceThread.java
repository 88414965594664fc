import javax.microedition.lcdui.Graphics;

final class BounceThread extends Thread {
    
	BounceThread(	BounceCanvas view, int frameCount) {
        this.view 	   = view;
        this.frameCount = frameCount;
    }

    public final void run() {
        try {
            Graphics g = BounceCanvas.getGraphics(view);

            // Three steps up, then the rest down
            for (int i = 0; i < frameCount; i++) {
                // With 6 frames the layer rises 30 then falls 30, ending where it started.
                if (i < 3) {
                    view.layer.move(0, -10);
                } else {
                    view.layer.move(0,  10);
                }

                view.layer.paint(g);

                if (view.mode == 5) {
                    sleep(120);
                } else {
                    sleep(100);
                }
            }

            // Reached only when every frame finishes; an exception skips it and leaves running
            // set.
            view.running = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final int       frameCount;
    private final BounceCanvas view;
}
