/*
 * Opens the keys screen (entry 4, menu 2) and the help screen (entry 5, menu 3) from the main
 * menu. Each must be text longer than a screen that scrolls both ways, and back must return with
 * the scroll reset to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeysHelpTest {
    /** Opens a text screen from the main menu, scrolls it down and up, and goes back. */
    static void openScrollAndBack(int entry, int menuId) {
        MenuScreen m = GameScreen.menu;
        Phone.choose(entry, () -> m.menuId == menuId);
        // The title line is the part of the menu string before its first slash.
        assertEquals(GameScreen.strings[menuId].substring(0, GameScreen.strings[menuId].indexOf('/')), m.lines[0]);
        assertEquals("shown as text", 2, m.menuType);
        assertTrue("the text fills more than a screen", m.itemCount > 7);
        Phone.menuKey(Phone.DOWN, () -> m.scrollLimit < 0);
        // The second DOWN scrolls past one line spacing, and the UP that follows lands exactly on
        // it.
        Phone.menuKey(Phone.DOWN, () -> m.scrollLimit < -MenuScreen.itemSpacing[m.fontIndex]);
        Phone.menuKey(Phone.UP, () -> m.scrollLimit == -MenuScreen.itemSpacing[m.fontIndex]);
        Phone.key(Phone.SOFT_RIGHT, () -> m.menuId == 0);
        assertEquals(0, m.scrollLimit);
    }

    @Test
    public void keysAndHelpOpenScrollAndGoBack() {
        Phone.start();
        Phone.toMenu();
        openScrollAndBack(4, 2);
        openScrollAndBack(5, 3);
    }
}
