/*
 * Pauses play with the right soft key and checks that the pause menu (menu 4) opens and the frame
 * counter stands still for half a second. The same key then resumes play on level 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void rightSoftPausesAndResumes() {
        Phone.start();
        Phone.newGame();
        Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.state == 0);
        assertEquals(4, GameScreen.menu.menuId);
        int frames = GameLevel.frameCounter;
        Phone.sleep(500);
        assertEquals("play stands still", frames, GameLevel.frameCounter);
        Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.state == 1);
        assertEquals(1, GameScreen.level);
        Phone.waitFor("play to go on", 2000, () -> GameLevel.frameCounter > frames);
    }
}
