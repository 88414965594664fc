/*
 * Entry point that, on construction, builds a RunnerCanvas bound to this MIDlet and shows it; the
 * lifecycle callbacks are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EMidlet extends MIDlet {

    private Display display;
    private RunnerCanvas mainScreen;

    public EMidlet() {
        display = Display.getDisplay(this);
        mainScreen = new RunnerCanvas(this);
        // Shown only here, since startApp does nothing.
        display.setCurrent(mainScreen);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
