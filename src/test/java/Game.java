import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * EMidlet as headless MicroEmulator starts it, played through the host's key events.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35, ZERO = 48, FIVE = 53;

    final MIDlet midlet;
    final DisplayAccess display;
    final RunnerCanvas canvas;

    private Game() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitUntil("canvas shown", () -> display.getCurrent() instanceof RunnerCanvas);
        canvas = (RunnerCanvas) display.getCurrent();
    }

    /** A new emulator with an empty record store. */
    static Game start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "400", "EMidlet"});
        return new Game();
    }

    /** A saved game of that level and lives, then the MIDlet started again on it. */
    static Game saved(int level, int lives) throws Exception {
        Game first = start();
        RecordStoreHandler store = new RecordStoreHandler();
        store.openStore("dec2012");
        store.addRecord(String.valueOf(level));
        store.addRecord(String.valueOf(lives));
        store.closeStore();
        return first.startAgain();
    }

    /** The MIDlet started again in the same emulator, which keeps its record stores. */
    Game startAgain() throws Exception {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Game();
    }

    /** Ends the canvas's loop, which a destroyed MIDlet leaves running. */
    void stop() throws Exception {
        set("running", Boolean.FALSE);
    }

    void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    void hold(int key) throws Exception {
        display.keyPressed(key);
        handled();
    }

    void release(int key) throws Exception {
        display.keyReleased(key);
        handled();
    }

    /** Another screen shown in the canvas's place, or the canvas again. */
    void show(Displayable screen) throws Exception {
        display.setCurrent(screen);
        handled();
    }

    /** Waits until the host has handled every event sent before, or ended the MIDlet. */
    private void handled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitUntil("events handled", () -> done.getCount() == 0 || destroyed());
    }

    /** Logo and splash pass by themselves. */
    Game atMenu() throws Exception {
        waitFor("menu", 10);
        return this;
    }

    /** START from the menu, then '0' closes the instructions. */
    Game play() throws Exception {
        atMenu();
        while (menuSelection() != 2) {
            press(DOWN);
        }
        press(FIRE);
        press(ZERO);
        return this;
    }

    /** What record store "dec2012" holds. */
    static Vector records() {
        RecordStoreHandler store = new RecordStoreHandler();
        store.openStore("dec2012");
        Vector records = store.readRecords();
        store.closeStore();
        return records;
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Whether play moves on over the next ticks. */
    boolean advancing() throws Exception {
        Object before = get("frameCounter");
        ticks(3);
        return !before.equals(get("frameCounter"));
    }

    /** CONTINUE from the menu into the saved game, past the instructions of levels 1 to 6. */
    Game resume() throws Exception {
        press(FIRE);
        waitFor("play", 2);
        if (canvas.level < 7) {
            press(ZERO);
        }
        return this;
    }

    /** The screen shown: 1 continue, 2 play, 3 sound, 4 help, 5 about, 10 menu. */
    int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    int menuSelection() throws Exception {
        return ((Integer) get("menuSelection")).intValue();
    }

    int lives() throws Exception {
        return ((Integer) get("lives")).intValue();
    }

    void waitFor(String what, int state) throws Exception {
        waitUntil(what, () -> state() == state);
    }

    /** Waits up to 10 s, long enough for a result screen. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    /** Lets play run for a number of 100 ms ticks. */
    void ticks(int count) throws Exception {
        Thread.sleep(100L * count + 50);
    }

    Sprite sprite(String name) throws Exception {
        return (Sprite) get(name);
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        Field f = RunnerCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
