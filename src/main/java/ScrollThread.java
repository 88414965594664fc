import javax.microedition.lcdui.Graphics;

final class ScrollThread extends Thread {

    private final int frames;
    private final RunnerCanvas canvas;

    ScrollThread(RunnerCanvas canvas, int frames) {
        this.canvas = canvas;
        this.frames = frames;
    }

    public final void run() {
        try {
            final Graphics g = RunnerCanvas.graphicsOf(canvas);

            // The first three frames move the layer up, the remaining ones move it back down.
            for (int i = 0; i < this.frames; ++i) {
                // The layer returns to its start only when frames is 6: three moves of -20 and
                // three of +20. Any other count leaves it offset.
                if (i < 3) {
                    this.canvas.player.move(0, -20);
                } else {
                    this.canvas.player.move(0, 20);
                }
                this.canvas.player.paint(g);
                if (this.canvas.level == 5) {
                    Thread.sleep(130L);
                } else {
                    Thread.sleep(100L);
                }
            }
            // Only reached when every frame completes; an exception leaves attacking true.
            this.canvas.attacking = false;
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
