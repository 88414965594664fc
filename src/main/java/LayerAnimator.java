/*
 * Runs a jump animation on its own thread: the player sprite is moved and repainted once per
 * frame, a fixed number of times, and the canvas's attacking flag is cleared afterwards.
 */
import javax.microedition.lcdui.Graphics;

final class LayerAnimator extends Thread {

    private final int frameCount;
    private final RunnerCanvas screen;

    LayerAnimator(RunnerCanvas canvas, int frameCount) {
        screen = canvas;
        this.frameCount = frameCount;
    }

    @Override
    public final void run() {
        try {
            Graphics graphics = RunnerCanvas.graphicsOf(screen);
            // With a frameCount of 6, three moves of -35 and three of +35 return the player to its
            // starting height.
            for (int i = 0; i < frameCount; i++) {
                // rise during the first three frames, then move back down
                if (i < 3) {
                    screen.player.move(0, -35);
                } else {
                    screen.player.move(0, 35);
                }
                screen.player.paint(graphics);
                if(screen.level== 5)
                    Thread.sleep(130);
                else
                Thread.sleep(100);
            }
            // Reached only after every frame; an exception jumps to the catch and leaves the flag
            // unchanged.
            screen.attacking = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
