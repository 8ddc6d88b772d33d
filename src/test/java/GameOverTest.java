/*
 * Checks how a game ends. With lives forced to zero, a walk into the first pit shows the game-over
 * screen (state 7). Since a score of 0 earns no place, the high-score table (menu 5) follows, and
 * the right soft key leaves it for the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void losingTheLastLifeShowsGameOverThenTheTable() {
        Phone.start();
        Phone.newGame();
        Phone.freeze();
        // Lives are set while the loop is frozen, so no running frame can overwrite the value.
        GameLevel.lives = 0;
        Phone.thaw();
        Phone.walkIntoPit(Phone.pit());
        Phone.waitFor("the game-over screen", 5000, () -> GameScreen.state == 7);
        assertEquals(-1, GameLevel.lives);
        assertNotNull(GameScreen.topImage);
        // a score of 0 earns no place, so the table follows the game-over screen
        Phone.waitFor("the high-score table", 20000, () -> GameScreen.state != 7);
        assertEquals(0, GameScreen.state);
        assertEquals(5, GameScreen.menu.menuId);
        Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.menu.menuId == 0);
    }
}
