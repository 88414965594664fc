/*
 * Checks saving and loading through record store "dec2012": quitting past level 1 writes level and
 * lives, and a saved game is offered as CONTINUE and restored. It also uses RecordStoreHandler
 * directly to show that records come back in the order they were added.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveTest extends GameTest {

    @Test
    public void exitPastLevelOneWritesLevelAndLivesAndDestroysTheMidlet() throws Exception {
        game = Game.saved(3, 5).atMenu().resume();
        game.press(Game.POUND);
        // From play, '#' opens the menu; UP is pressed until EXIT (6) is chosen, and FIRE on it
        // destroys the MIDlet.
        while (game.menuSelection() != 6) {
            game.press(Game.UP);
        }
        game.press(Game.FIRE);
        Game.waitUntil("destroyed", game::destroyed);
        // The hide that follows the exit writes the same two records again.
        assertEquals("[3, 5]", Game.records().subList(0, 2).toString());
    }

    @Test
    public void aSavedGameIsOfferedAndContinuesAtItsLevelAndLives() throws Exception {
        game = Game.saved(5, 4).atMenu();
        // A saved game puts CONTINUE first, and the store is already empty at the menu; level 5
        // shows as 3 because levels run 1, 3, 5.
        assertEquals(1, game.menuSelection());
        assertEquals(0, Game.records().size());
        game.press(Game.FIRE);
        game.waitFor("play", 2);
        assertEquals(5, game.canvas.level);
        assertEquals(3, game.get("levelDisplay"));
        assertEquals(4, game.lives());
    }

    @Test
    public void recordStoreHandlerReadsRecordsBackInOrderAndAMissingStoreAsEmpty() throws Exception {
        game = Game.start();
        RecordStoreHandler store = new RecordStoreHandler();
        // Reading before any store is opened gives an empty Vector; an empty string is kept as its
        // own record, and a deleted store reopens empty.
        assertEquals(0, store.readRecords().size());
        store.openStore("test");
        store.addRecord("level 8 reached");
        store.addRecord("7");
        store.addRecord("");
        Vector records = store.readRecords();
        store.closeStore();
        assertEquals("[level 8 reached, 7, ]", records.toString());
        RecordStoreHandler.deleteStore("test");
        store.openStore("test");
        assertEquals(0, store.readRecords().size());
        store.closeStore();
    }
}
