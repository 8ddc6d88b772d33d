/*
 * Opens the menu, picks entry 6 and waits for the MIDlet to end. It then checks the saved record:
 * 70 bytes long, 0x11 in byte 0, and six-character texts at offsets 6 and 46.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Billy);
        Phone.choose(6, () -> GameScreen.state == 2);
        Phone.waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Billy));
        byte[] r = Phone.savedRecord();
        assertEquals(70, r.length);
        assertEquals("both options on", 0x11, r[0]);
        assertEquals("Funky.", new String(r, 6, 6));
        assertEquals("Max...", new String(r, 46, 6));
    }
}
