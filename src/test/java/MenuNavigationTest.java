import static org.junit.Assert.*;

import org.junit.Test;

public class MenuNavigationTest {
    @Test
    public void cursorMovesWithinTheMainMenuAndBackReturns() {
        Phone.start();
        Phone.toMenu();
        MenuScreen m = GameScreen.menu;
        assertEquals(7, m.itemCount);
        assertEquals(0, m.selected);
        // UP at the top stays put; DOWN and '8' move down, UP and '2' move up
        Phone.menuKey(Phone.UP, () -> m.repeatDelay > 0);
        assertEquals(0, m.selected);
        Phone.menuKey(Phone.DOWN, () -> m.selected == 1);
        Phone.menuKey('8', () -> m.selected == 2);
        Phone.menuKey('2', () -> m.selected == 1);
        Phone.menuKey(Phone.UP, () -> m.selected == 0);
        for (int i = 1; i < 7; i++) {
            int next = i;
            Phone.menuKey(Phone.DOWN, () -> m.selected == next);
        }
        // the last entry is the bottom
        Phone.menuKey(Phone.DOWN, () -> m.repeatDelay > 0);
        assertEquals(6, m.selected);
        // back does nothing in the main menu
        Phone.hold(Phone.SOFT_RIGHT, 400);
        assertEquals(0, m.menuId);
        assertEquals(6, m.selected);
        // the options entry opens menu 1 and back returns to the main menu
        Phone.choose(3, () -> m.menuId == 1);
        assertEquals(1, m.menuType);
        Phone.key(Phone.SOFT_RIGHT, () -> m.menuId == 0);
        assertEquals(0, GameScreen.state);
        assertEquals(0, m.selected);
    }
}
