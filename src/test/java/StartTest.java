/*
 * Checks that the game opens in state 6 with the title images loaded, and that a SELECT press
 * leaves the timer at 75 or more. The menu (state 0, menu id 0) must then come by timer after more
 * than 8 s, with topImage freed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleThenMenuByTimer() {
        Phone.start();
        assertEquals(6, GameScreen.state);
        assertNotNull("title images", GameScreen.topImage);
        assertTrue("an early key does not cut the title", GameScreen.timer >= 75);
        Phone.screen.keyPressed(Phone.SELECT);
        Phone.screen.keyReleased(Phone.SELECT);
        long t0 = System.currentTimeMillis();
        Phone.waitFor("the menu after the title", 30000, () -> GameScreen.state == 0);
        long took = System.currentTimeMillis() - t0;
        assertTrue("title lasted only " + took + " ms", took > 8000);
        assertEquals(0, GameScreen.menu.menuId);
        assertNull("title images freed", GameScreen.topImage);
    }
}
