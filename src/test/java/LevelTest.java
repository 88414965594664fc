/*
 * Plays fresh and saved games through levels 1, 3, 5, 6 and 8 under headless MicroEmulator, moving
 * sprites by hand into or out of the player's way and reading canvas fields by reflection. The
 * tests check lanes, blocking, retreats, jumps, ducking, the helicopter's climb, health, and the
 * order of levels. Sprites set at x 5000 or -5000 are off the play area, so only the obstacle
 * under test can reach the player. GameTest stops each test's game afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelTest extends GameTest {

    /** The player's frames: 4 running, 2 for the stop image of a retreat or a fall. */
    private int playerFrames() {
        return game.canvas.player.getFrameSequenceLength();
    }

    /**
     * The cast unboxes the field, so the comparison is between int values and never between
     * Integer objects; Game.waitUntil polls every 50 ms for up to 10 s.
     */
    private void scrollReaches(int speed) throws Exception {
        Game.waitUntil("scroll speed " + speed, () -> (Integer) game.get("scrollSpeed") == speed);
    }

    private void retreating() throws Exception {
        Game.waitUntil("retreat", () -> playerFrames() == 2);
    }

    /**
     * Y is read once before polling; on screen a smaller Y is higher, so any rise counts as
     * leaving the ground.
     */
    private void jumping(Sprite player) throws Exception {
        int y = player.getY();
        Game.waitUntil("in the air", () -> player.getY() < y);
    }

    /**
     * A restart shows up as a different player Sprite, and the null check keeps a cleared field
     * from passing.
     */
    private void restarted(Sprite player) throws Exception {
        Game.waitUntil("level restarted", () -> game.canvas.player != player && game.canvas.player != null);
    }

    @Test
    public void levelOneLanesRunnersAndWaves() throws Exception {
        game = Game.start().play();
        // Every runner is moved far to the right, so none can collide while the lanes are tested.
        Vector runners = (Vector) game.get("runnerSprites");
        for (int i = 0; i < runners.size(); i++) {
            ((Sprite) runners.elementAt(i)).setPosition(5000, 0);
        }
        Sprite waves = game.sprite("waves");
        waves.setPosition(-5000, waves.getY());
        Sprite player = game.canvas.player;
        // Each press waits until its key events are handled, so the asserts can read Y at once:
        // the expected top is 142 after two UPs and 246 after four DOWNs.
        game.press(Game.UP);
        game.press(Game.UP);
        assertEquals(242 - 100, player.getY());
        for (int i = 0; i < 4; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(346 - 100, player.getY());

        ((Sprite) runners.elementAt(0)).setPosition(player.getX(), player.getY());
        retreating();
        // RIGHT is expected to do nothing until scrollSpeed has fallen to 0; after that, it brings
        // back the four running frames.
        game.press(Game.RIGHT);
        assertEquals("RIGHT before the scroll rests", 2, playerFrames());
        scrollReaches(0);
        game.press(Game.RIGHT);
        assertEquals(4, playerFrames());

        // Waves at x 0 overlap the player and cost one life, 7 to 6, and the new player starts on
        // the row at 176.
        waves.setPosition(0, waves.getY());
        restarted(player);
        assertEquals(6, game.lives());
        assertEquals(276 - 100, game.canvas.player.getY());
    }

    @Test
    public void levelThreeCarsBlockAndTheCrackIsJumped() throws Exception {
        // The saved level 3 with 7 lives is loaded through CONTINUE; resume presses '0' because
        // levels below 7 open with instructions.
        game = Game.saved(3, 7).atMenu().resume();
        Sprite player = game.canvas.player;
        Sprite car = game.sprite("car");
        Sprite crack = game.sprite("roadCrack");
        crack.setPosition(5000, crack.getY());
        game.sprite("waves").setPosition(-5000, 0);
        // With the car on the row above (top 202), UP is expected to be refused, so Y stays 247.
        car.setPosition(player.getX(), 302 - 100);
        game.press(Game.UP);
        assertEquals("blocked by the car in the upper row", 347 - 100, player.getY());
        car.setPosition(player.getX() + 20, player.getY());
        // With the car 20 px ahead in the same row, the player should stop a fifth of the car's
        // width behind its left edge; a car 100 wide would hold him 20 px back.
        Game.waitUntil("behind the car", () -> player.getX() == car.getX() - car.getWidth() / 5);

        car.setPosition(5000, car.getY());
        scrollReaches(15);
        // The crack under a running player causes a retreat; the crack is then moved away so the
        // scroll can come to rest before RIGHT.
        crack.setPosition(player.getX(), crack.getY());
        retreating();
        crack.setPosition(5000, crack.getY());
        scrollReaches(0);
        game.press(Game.RIGHT);
        assertEquals(4, playerFrames());

        scrollReaches(15);
        game.press(Game.FIRE);
        jumping(player);
        // Once the player is airborne, the crack is put 20 px behind him; four frames two ticks
        // after landing show the jump cleared it without a retreat.
        crack.setPosition(player.getX() - 20, crack.getY());
        Game.waitUntil("landed", () -> player.getY() == 347 - 100);
        game.ticks(2);
        assertEquals(4, playerFrames());
    }

    @Test
    public void levelFiveDuckingJumpingAndTheTree() throws Exception {
        game = Game.saved(5, 7).atMenu().resume();
        Sprite player = game.canvas.player;
        Sprite tree = game.sprite("tree");
        tree.setPosition(5000, tree.getY());
        // Holding DOWN ducks, shrinking the player from 100 to 60 px high until the key is
        // released.
        game.hold(Game.DOWN);
        assertEquals(60, player.getHeight());
        // Frame 1 of the tree passes over a ducking player and frame 0 over a jumping one; neither
        // should cost a life.
        tree.setFrame(1);
        tree.setPosition(player.getX(), tree.getY());
        game.ticks(2);
        tree.setPosition(5000, tree.getY());
        game.release(Game.DOWN);
        assertEquals(100, player.getHeight());
        assertEquals("ducked under the tree", 7, game.lives());

        game.press(Game.FIRE);
        jumping(player);
        tree.setFrame(0);
        tree.setPosition(player.getX(), tree.getY());
        game.ticks(2);
        tree.setPosition(5000, tree.getY());
        Game.waitUntil("landed", () -> player.getY() == 302 - 100);
        assertEquals("jumped the tree", 7, game.lives());

        // A standing player meeting the tree loses a life, shows the stop image, and then restarts
        // with 6 lives.
        tree.setPosition(player.getX(), tree.getY());
        Game.waitUntil("knocked down", () -> game.lives() == 6);
        assertEquals(2, playerFrames());
        restarted(player);
        assertEquals(6, game.lives());
    }

    /** Pixels a frame that the helicopter rises over 400 ms while the key is held. */
    private double climbHolding(int key) throws Exception {
        // Y is read after the hold is handled, and the rise is divided by the frames that actually
        // ran, so sleep jitter doesn't skew the rate; rising 30 px over 6 frames gives 5.0, and a
        // negative rate means falling.
        Sprite player = game.canvas.player;
        game.hold(key);
        int y = player.getY();
        int frame = (Integer) game.get("frameCounter");
        game.ticks(4);
        double rate = (double) (y - player.getY()) / ((Integer) game.get("frameCounter") - frame);
        game.release(key);
        return rate;
    }

    @Test
    public void helicopterClimbsSinksAndBuildingsDrainHealth() throws Exception {
        game = Game.saved(6, 7).atMenu().resume();
        Sprite player = game.canvas.player;
        Sprite building = game.sprite("building");
        building.setPosition(5000, building.getY());
        // RIGHT should fall more than 3 px a frame, LEFT should climb more than 4, UP should climb
        // at all, and with no key held the helicopter should sink.
        assertTrue("drops faster on RIGHT", climbHolding(Game.RIGHT) < -3);
        assertTrue("climbs faster on LEFT", climbHolding(Game.LEFT) > 4);
        assertTrue("climbs on UP", climbHolding(Game.UP) > 0);
        int y = player.getY();
        game.ticks(2);
        assertTrue("sinks", player.getY() > y);

        building.setPosition(player.getX(), building.getY());
        Game.waitUntil("health drained", () -> (Integer) game.get("health") < 60);
        // With health forced to 1, one more building hit costs a life and restores health to 60.
        game.set("health", 1);
        building.setPosition(player.getX(), building.getY());
        restarted(player);
        assertEquals(6, game.lives());
        assertEquals(60, game.get("health"));
    }

    @Test
    public void levelEightFireballDrainsHealth() throws Exception {
        game = Game.saved(8, 7).atMenu().resume();
        Sprite player = game.canvas.player;
        game.sprite("building").setPosition(5000, 0);
        Sprite fireball = game.sprite("fireball");
        // A single fireball hit should take exactly one point, 60 to 59, and hide the fireball.
        fireball.setPosition(player.getX(), player.getY());
        Game.waitUntil("health drained", () -> (Integer) game.get("health") < 60);
        assertEquals(59, game.get("health"));
        assertFalse(fireball.isVisible());
    }

    @Test
    public void levelsRunOneThreeFiveSixSevenEightThenTheMenuAtLevelOne() throws Exception {
        game = Game.start().play();
        int[] levels = {3, 5, 6, 7, 8};
        for (int i = 0; i < levels.length; i++) {
            int level = levels[i];
            Sprite player = game.canvas.player;
            // distanceCovered set to 21 ends each level; levelDisplay counts the levels played, 2
            // to 6, while level goes 3, 5, 6, 7, 8.
            game.set("distanceCovered", 21);
            restarted(player);
            assertEquals(level, game.canvas.level);
            assertEquals(i + 2, game.get("levelDisplay"));
            if (level < 7) {
                game.press(Game.ZERO);
            }
        }
        // Finishing level 8 returns to the menu at level 1 with START chosen; UP wraps to EXIT,
        // not CONTINUE, and EXIT leaves the store empty.
        game.set("distanceCovered", 21);
        game.waitFor("menu after the game", 10);
        assertEquals(1, game.canvas.level);
        assertEquals(2, game.menuSelection());
        game.press(Game.UP);
        assertEquals("no CONTINUE", 6, game.menuSelection());
        game.press(Game.FIRE);
        Game.waitUntil("destroyed", game::destroyed);
        assertEquals(0, Game.records().size());
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        game = Game.start().play();
        // With one life left, the waves' hit ends the game, and the menu offers no CONTINUE.
        game.set("lives", 1);
        Sprite waves = game.sprite("waves");
        waves.setPosition(0, waves.getY());
        game.waitFor("menu after game over", 10);
        game.press(Game.UP);
        assertEquals("no CONTINUE", 6, game.menuSelection());
    }
}
