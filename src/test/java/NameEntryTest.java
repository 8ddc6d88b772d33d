import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest {
    static void type(int... keys) {
        for (int k : keys) {
            Phone.screen.keyPressed(k);
            Phone.screen.keyReleased(k);
        }
    }

    static String typed() {
        return new String(GameScreen.nameInput, 0, GameScreen.inputIndex + 1).replace('\uffff', '_');
    }

    @Test
    public void multiTapNameGoesIntoTheTableAndTheStore() throws Exception {
        Phone.start();
        Phone.newGame();
        // a table as a saved store would load it; 125 belongs third
        int[] old = {500, 400, 100, 50, 20};
        System.arraycopy(old, 0, MenuScreen.highScores, 0, 5);
        Phone.reachNameEntry();

        // '5' twice: j then k, a capital in the first slot
        type('5', '5');
        assertEquals("K", typed());
        // another key moves on; '7' cycles p q r s
        type('7', '7', '7', '7');
        assertEquals("Ks", typed());
        // back erases the letter under the cursor, then steps back over an empty slot
        type(Phone.SOFT_RIGHT);
        assertEquals("K_", typed());
        type(Phone.SOFT_RIGHT);
        assertEquals("_", typed());
        type('9', '6', '6', '6', '6');
        assertEquals("Wm", typed());
        Phone.key(Phone.SELECT, () -> GameScreen.state == 0);

        assertEquals(5, GameScreen.menu.menuId);
        int[] values = {500, 400, 125, 100, 50};
        String[] names = {"Funky.", "Jinn..", "Wm....", "Ars...", "Yulia."};
        byte[] r = Phone.savedRecord();
        for (int i = 0; i < 5; i++) {
            assertEquals(values[i], MenuScreen.highScores[i]);
            assertEquals(names[i], MenuScreen.highScoreNames[i]);
            assertTrue(GameScreen.menu.lines[i + 1].startsWith(names[i]));
            int at = 2 + i * 10;
            assertEquals(values[i], (r[at] & 0xFF) | (r[at + 1] & 0xFF) << 8 | (r[at + 2] & 0xFF) << 16 | (r[at + 3] & 0xFF) << 24);
            assertEquals(names[i], new String(r, at + 4, 6));
        }
        // back from the table goes to the main menu
        Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.menu.menuId == 0);
    }
}
