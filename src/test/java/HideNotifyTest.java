/*
 * Checks what happens when the host pauses the MIDlet in the middle of a walk. The pause menu
 * (menu 4) opens, the game loop stops and the held RIGHT key is dropped. After the host resumes
 * the MIDlet, the player stands instead of walking on.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideNotifyTest {
    @Test
    public void pauseAppShowsThePauseMenuAndDropsHeldKeys() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.screen.keyPressed(Phone.RIGHT);
        Phone.waitFor("a walk", 2000, () -> GameLevel.objState[0] == 2);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals(0, GameScreen.state);
        assertEquals(4, GameScreen.menu.menuId);
        assertTrue(GameScreen.hidden);
        assertFalse("held keys are dropped", GameScreen.rightPressed);
        // This is the frame count at the pause. If the count is unchanged 400 ms later, the loop
        // is not running.
        int frames = GameLevel.frameCounter;
        Phone.sleep(400);
        assertEquals(frames, GameLevel.frameCounter);
        // started again by the host, the pause menu runs and the right soft key resumes play
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.state == 1);
        Phone.waitFor("play to go on", 2000, () -> GameLevel.frameCounter > frames);
        assertEquals("the walk does not go on", 0, GameLevel.objState[0]);
    }
}
