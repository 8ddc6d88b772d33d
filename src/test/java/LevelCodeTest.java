/*
 * Drives the level-code screen: three digits followed by SELECT either start a level or, when
 * wrong, return to the menu. The right soft key deletes the last digit. Code 947 starts level 1
 * with the bonus flag set, under which a retort burst does no harm. The three other codes, entered
 * from the pause menu, start levels 2 to 4 without the bonus and with 3 lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelCodeTest {
    static void enterCode(String digits) {
        for (char c : digits.toCharArray()) {
            Phone.screen.keyPressed(c);
            Phone.screen.keyReleased(c);
        }
    }

    /** From the main or pause menu, opens the level-code screen. */
    static void openCodeScreen() {
        Phone.choose(1, () -> GameScreen.state == 4);
        assertEquals("***", new String(GameScreen.codeInput));
    }

    @Test
    public void codesStartTheirLevelsAndWrongCodesReturnToTheMenu() {
        Phone.start();
        Phone.toMenu();

        // a wrong code goes back to the menu
        openCodeScreen();
        enterCode("123");
        Phone.key(Phone.SELECT, () -> GameScreen.state == 0);
        assertEquals(0, GameScreen.menu.menuId);

        // back deletes the last digit
        openCodeScreen();
        enterCode("94");
        // After "94", back leaves one digit, so inputIndex drops to 1 and the remaining places
        // show '*'.
        Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.inputIndex == 1);
        assertEquals("9**", new String(GameScreen.codeInput));
        enterCode("47");
        Phone.key(Phone.SELECT, () -> GameScreen.state == 1);
        Phone.waitLevel(1);
        assertTrue(GameScreen.bonusFlag);

        // with the bonus a hit does no harm
        Phone.freeze();
        Phone.clearObjects();
        int[] b = Phone.box(0, 0);
        int retort = Phone.spawnCentred(23, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
        GameLevel.objState[retort] = 8;
        Phone.thaw();
        Phone.waitFor("the retort to burst", 3000, () -> GameLevel.objState[retort] == 10);
        assertEquals(3, GameLevel.health);
        assertNotEquals(5, GameLevel.objState[0]);

        // the other codes, from the pause menu
        String[] codes = {"735", "148", "362"};
        for (int n = 0; n < 3; n++) {
            Phone.key(Phone.SOFT_RIGHT, () -> GameScreen.state == 0);
            assertEquals(4, GameScreen.menu.menuId);
            openCodeScreen();
            enterCode(codes[n]);
            // Codes 735, 148 and 362 start levels 2, 3 and 4, in that order.
            int level = n + 2;
            Phone.key(Phone.SELECT, () -> GameScreen.level == level);
            Phone.waitLevel(level);
            assertFalse(GameScreen.bonusFlag);
            assertEquals(3, GameLevel.lives);
        }
    }
}
