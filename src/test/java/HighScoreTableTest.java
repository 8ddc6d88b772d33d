/*
 * Opens the high-score table from main-menu entry 2. It checks that the table is a text screen
 * with a title line and five entries carrying the stored names, that DOWN does not scroll it, and
 * that back returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreTableTest {
    @Test
    public void tableOpensFromTheMenuAndGoesBack() {
        Phone.start();
        Phone.toMenu();
        MenuScreen m = GameScreen.menu;
        Phone.choose(2, () -> m.menuId == 5);
        assertEquals(2, m.menuType);
        assertEquals(5, m.itemCount);
        assertEquals(GameScreen.strings[10], m.lines[0]);
        String[] names = {"Funky.", "Jinn..", "Ars...", "Yulia.", "Max..."};
        for (int i = 0; i < 5; i++) {
            assertTrue(m.lines[i + 1], m.lines[i + 1].startsWith(names[i] + "."));
        }
        // five entries fit, so DOWN does not scroll
        Phone.hold(Phone.DOWN, 300);
        assertEquals(0, m.scrollLimit);
        Phone.key(Phone.SOFT_RIGHT, () -> m.menuId == 0);
        assertEquals(0, GameScreen.state);
    }
}
