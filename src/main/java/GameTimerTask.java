import java.util.TimerTask;

/**
 * Scheduled every 100 ms by RunnerCanvas.startTimer. Each tick lets paint run one step of play.
 */
final class GameTimerTask extends TimerTask {

    private final RunnerCanvas canvas;

    GameTimerTask(RunnerCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.frameReady = 1;
    }
}
