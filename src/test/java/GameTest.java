import org.junit.After;

/** A test of one game, stopped after each test. */
abstract class GameTest {

    Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }
}
