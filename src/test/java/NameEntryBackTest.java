/*
 * Typing '2', back, then '3' must leave 'D' in the first slot. A key pressed after a deletion
 * starts again at its first letter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryBackTest {
    @Test
    public void aKeyAfterBackStartsAtItsFirstLetter() {
        Phone.start();
        Phone.newGame();
        Phone.reachNameEntry();
        NameEntryTest.type('2', Phone.SOFT_RIGHT, '3');
        assertEquals("'3' once after a deleted letter gives D", 'D', GameScreen.nameInput[0]);
    }
}
