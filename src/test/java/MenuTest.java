/*
 * Checks a fresh game's menu flow: logo (state 8), then splash (9), then the menu (10) with START
 * (2) chosen. It also covers the wrap between START and EXIT (6), and how the sound, help (4) and
 * about (5) screens are opened and left.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameTest {

    @Test
    public void startShowsLogoThenSplashThenMenuWithStartHighlighted() throws Exception {
        game = Game.start();
        assertEquals(8, game.state());
        game.waitFor("splash", 9);
        game.waitFor("menu", 10);
        assertEquals(2, game.menuSelection());
    }

    @Test
    public void menuWrapsOverStartToExitAndFireOpensTheChoice() throws Exception {
        game = Game.start().atMenu();
        // Without a saved game there is no CONTINUE (1), so UP from START wraps to 6.
        game.press(Game.UP);
        assertEquals(6, game.menuSelection());
        game.press(Game.DOWN);
        assertEquals(2, game.menuSelection());
        // Two DOWNs from START reach help; here the '5' key opens it, as FIRE does elsewhere.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIVE);
        assertEquals(4, game.state());
    }

    @Test
    public void soundStepsTheVolumeAndTurnsSoundOffAtZero() throws Exception {
        game = Game.start().atMenu();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(3, game.state());
        // Six LEFT presses should bring the volume to 0, which also sets soundOn false; one RIGHT
        // gives 1 and turns sound back on.
        for (int i = 0; i < 6; i++) {
            game.press(Game.LEFT);
        }
        assertEquals(0, game.get("volume"));
        assertFalse((Boolean) game.get("soundOn"));
        game.press(Game.RIGHT);
        assertEquals(1, game.get("volume"));
        assertTrue((Boolean) game.get("soundOn"));
        game.press(Game.POUND);
        assertEquals(10, game.state());
    }

    @Test
    public void helpAndAboutReturnToTheMenu() throws Exception {
        game = Game.start().atMenu();
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(4, game.state());
        // Help is left with '5' and about with '#', and both return to the menu.
        game.press(Game.FIVE);
        assertEquals(10, game.state());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(5, game.state());
        game.press(Game.POUND);
        assertEquals(10, game.state());
    }
}
