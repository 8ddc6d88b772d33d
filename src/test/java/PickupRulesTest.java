/*
 * Checks how taking items changes score, lives, health and throws, on one game started once for
 * the class, with each test in a fresh scene at 80. pickUp spawns an item on the player between
 * Phone.freeze and Phone.thaw, then waits up to 3 s for it to go inactive. Score runs on within a
 * test, so the expected values are running sums.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PickupRulesTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.newGame();
    }

    @Before
    public void scene() {
        Phone.scene(80);
    }

    /** Puts a pickup on the player and waits until it is taken. */
    static void pickUp(int type) {
        Phone.freeze();
        int idx = Phone.spawnOnPlayer(type);
        Phone.thaw();
        Phone.waitFor("pickup " + type, 3000, () -> !Phone.active(idx));
    }

    @Test
    public void foodGlassAndBananaScore() {
        pickUp(10);
        assertEquals(125, GameLevel.score);
        pickUp(11);
        assertEquals(125 + 150, GameLevel.score);
        pickUp(13);
        assertEquals(125 + 150 + 110, GameLevel.score);
        assertEquals(3, GameLevel.lives);
    }

    @Test
    public void heartIsTakenOnlyBelowThreeHits() {
        Phone.freeze();
        int heart = Phone.spawnOnPlayer(1);
        Phone.thaw();
        Phone.sleep(600);
        assertTrue("left where it is at full health", Phone.active(heart));
        assertEquals(3, GameLevel.health);
        Phone.freeze();
        // Health is lowered to 2 so that the heart, left untaken at 3, is now taken; it brings
        // health back to 3 and adds no score.
        GameLevel.health = 2;
        Phone.thaw();
        Phone.waitFor("the heart", 3000, () -> !Phone.active(heart));
        assertEquals(3, GameLevel.health);
        assertEquals(0, GameLevel.score);
    }

    @Test
    public void jawAddsAThrowAndLifeAddsALife() {
        pickUp(15);
        assertEquals(2, GameLevel.jaws);
        pickUp(16);
        assertEquals(4, GameLevel.lives);
        assertEquals(0, GameLevel.score);
    }

    @Test
    public void everyFiveThousandPointsGiveOneLife() {
        Phone.freeze();
        GameLevel.score = 4900;
        GameLevel.scoreRemainder = 4900;
        Phone.thaw();
        // 4900 plus 150 gives 5050 and one extra life; the remainder passes 5000 and drops to 50,
        // and the next 150 leaves it at 200 with no new life.
        pickUp(11);
        assertEquals(5050, GameLevel.score);
        assertEquals(4, GameLevel.lives);
        pickUp(11);
        assertEquals("the count starts again", 4, GameLevel.lives);
        assertEquals(200, GameLevel.scoreRemainder);
    }
}
