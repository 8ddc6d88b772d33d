/*
 * Checks falling into a pit and sliding on a hazard, on one game started once for the class. The
 * pit test sets health to 1 and expects objTimer[0] near 20 just after the fall. It then expects a
 * respawn at startX, with lives down from 3 to 2, health back to 3 and the level still 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PitHazardRulesTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.newGame();
    }

    @Test
    public void aPitFallRespawnsAtTheStartWithALifeLess() {
        Phone.scene(60);
        Phone.freeze();
        GameLevel.health = 1;
        Phone.thaw();
        Phone.walkIntoPit(Phone.pit());
        assertEquals(20, GameLevel.objTimer[0], 2);
        Phone.waitFor("a respawn", 5000, () -> GameLevel.lives == 2);
        assertEquals(GameLevel.startX, GameLevel.playerX);
        assertEquals(3, GameLevel.health);
        assertEquals(1, GameScreen.level);
    }

    /** Walks right a little, lets go, and returns how far the player went on after stopping. */
    static int slideAfterWalk() {
        int x0 = GameLevel.playerX;
        Phone.key(Phone.RIGHT, () -> GameLevel.playerX >= x0 + 20);
        // Measuring starts only once objState[0] is back to 0, so the 800 ms window counts only
        // movement after the walk ends; off a hazard that distance must be 0.
        Phone.waitFor("the walk to end", 2000, () -> GameLevel.objState[0] == 0);
        int x1 = GameLevel.playerX;
        Phone.sleep(800);
        return GameLevel.playerX - x1;
    }

    @Test
    public void onAHazardThePlayerSlidesOn() {
        assertTrue("level 1 has a hazard", GameLevel.hazardCount > 0);
        Phone.scene(GameLevel.hazardLeft[0] - 150);
        assertEquals("off a hazard the player stops at once", 0, slideAfterWalk());
        Phone.scene(GameLevel.hazardLeft[0] + 10);
        assertTrue("on a hazard the player slides", slideAfterWalk() > 5);
    }
}
