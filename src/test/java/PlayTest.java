/*
 * Plays the opening moments of a game: the start behind the instructions, pausing with '*',
 * leaving to the menu with '#' and continuing, and another screen taking the display mid-game
 * along with the save that causes. It also checks the music players' states. Progress is judged by
 * Game.advancing, which compares frameCounter across three ticks.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameTest {

    @Test
    public void startGivesLevelOneWithSevenLivesBehindTheInstructions() throws Exception {
        game = Game.start().atMenu();
        // Long enough at the menu for the JIT to compile the canvas's loop.
        game.ticks(20);
        game.press(Game.FIRE);
        assertEquals(2, game.state());
        assertEquals(1, game.canvas.level);
        assertEquals(1, game.get("levelDisplay"));
        assertEquals(7, game.lives());
        game.ticks(2);
        // While the instructions show, frameCounter must stay still; '0' closes them and play
        // moves on.
        assertTrue((Boolean) game.get("showingInstructions"));
        assertFalse(game.advancing());
        game.press(Game.ZERO);
        assertTrue(game.advancing());
    }

    @Test
    public void starPausesAndResumesPlay() throws Exception {
        game = Game.start().play();
        game.press(Game.STAR);
        assertTrue((Boolean) game.get("pauseScreen"));
        assertFalse(game.advancing());
        game.press(Game.STAR);
        assertTrue(game.advancing());
    }

    @Test
    public void poundOffersContinueWhichResumesTheSameGame() throws Exception {
        game = Game.start().play();
        // DOWN moves the player off his first row, so the same Y after CONTINUE shows this game
        // resumed, not a new one.
        game.press(Game.DOWN);
        int y = game.canvas.player.getY();
        game.press(Game.POUND);
        assertEquals(10, game.state());
        game.press(Game.UP);
        // Two UPs reach EXIT, and DOWN wraps to CONTINUE (1), which is offered now that a game is
        // under way.
        game.press(Game.UP);
        assertEquals(6, game.menuSelection());
        game.press(Game.DOWN);
        assertEquals(1, game.menuSelection());
        game.press(Game.FIRE);
        game.waitFor("play", 2);
        assertEquals(y, game.canvas.player.getY());
        assertTrue(game.advancing());
    }

    @Test
    public void anotherScreenDuringPlayPromptsSavesAndResumesOrQuits() throws Exception {
        game = Game.saved(3, 5).atMenu().resume();
        // Another screen brings up exitPrompt and saves level 3 with 5 lives; back on the canvas,
        // play stays still until '*', which resumes it and empties the store.
        game.show(new Form("call"));
        assertTrue((Boolean) game.get("exitPrompt"));
        assertEquals("[3, 5]", Game.records().toString());
        game.show(game.canvas);
        assertFalse(game.advancing());
        game.press(Game.STAR);
        assertTrue(game.advancing());
        assertEquals(0, Game.records().size());

        game.show(new Form("call"));
        game.show(game.canvas);
        // '#' at the prompt quits; only the first two records are checked, since more may follow
        // them.
        game.press(Game.POUND);
        Game.waitUntil("destroyed", game::destroyed);
        assertEquals("[3, 5]", Game.records().subList(0, 2).toString());
    }

    @Test
    public void musicPlaysInPlayStopsOnPauseAndPlayersAreRebuiltOnHide() throws Exception {
        game = Game.start().atMenu();
        game.ticks(1);
        // Menu music plays at the menu and is left PREFETCHED in play, while bgmPlayer plays; '*'
        // stops it, and hiding the canvas replaces bgmPlayer with a new object.
        assertEquals(Player.STARTED, ((Player) game.get("menuPlayer")).getState());
        game.play();
        Player music = (Player) game.get("bgmPlayer");
        assertEquals(Player.STARTED, music.getState());
        assertEquals(Player.PREFETCHED, ((Player) game.get("menuPlayer")).getState());
        game.press(Game.STAR);
        assertEquals(Player.PREFETCHED, music.getState());
        game.show(new Form("call"));
        assertNotSame(music, game.get("bgmPlayer"));
    }
}
