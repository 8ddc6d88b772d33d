/*
 * Checks what happens when the player lands on things. Each test starts with fresh counters and
 * the player alone on the ground at x 40. Stomping a boy bounces the player and scores 50. Two
 * hard landings crack trash, and the second releases the food inside. Landing on a cloud bounces
 * the player.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LandingRulesTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.newGame();
    }

    @Before
    public void scene() {
        Phone.scene(40);
    }

    /** Lets the player fall from h px above the top of an object's box, centred over it. */
    static void dropOnto(int idx, int h) {
        int[] b = Phone.box(idx, 0);
        // This is the offset from the player's x to its box centre. Using it centres the player's
        // box, not its x, over the object.
        int offset = Phone.centre(0, 0)[0] - GameLevel.objX[0];
        Phone.placePlayer((b[0] + b[2]) / 2 - offset, b[1] - h);
    }

    @Test
    public void stompingABoyBouncesAndScoresFifty() {
        Phone.freeze();
        int boy = Phone.spawnOnGround(3, 140);
        dropOnto(boy, 30);
        Phone.thaw();
        Phone.waitFor("a stomp", 3000, () -> GameLevel.objState[boy] == 5);
        assertTrue("bounced up", GameLevel.playerVelY16 < 0);
        Phone.waitFor("the boy to go", 3000, () -> !Phone.active(boy));
        assertEquals(50, GameLevel.score);
        assertEquals("no harm", 3, GameLevel.health);
    }

    @Test
    public void hardLandingsCrackTrashAndTheSecondReleasesItsItem() {
        Phone.freeze();
        int trash = Phone.spawnOnGround(2, 140);
        GameLevel.objState[trash] = 10;
        dropOnto(trash, 40);
        Phone.thaw();
        Phone.waitFor("a crack", 3000, () -> GameLevel.objFrame[trash] == 1 && GameLevel.objState[0] == 0);
        // This is the trash top after the first crack, where the player's feet should rest.
        int top = Phone.box(trash, 0)[1];
        Phone.sleep(300);
        assertEquals("stands on it", top, Phone.feet());
        // The jump rises more than 20 px above the trash, so the player falls back onto it a
        // second time.
        Phone.key(Phone.UP, () -> Phone.feet() < top - 20);
        Phone.waitFor("the second crack", 3000, () -> GameLevel.objFrame[trash] == 2);
        boolean food = false;
        for (int i = 0; i < GameLevel.activeCount; i++) {
            // Type 10 is the food that reachNameEntry spawns. Any active object of that type
            // counts.
            food |= GameLevel.objType[GameLevel.activeList[i]] == 10;
        }
        assertTrue("the food inside comes out", food);
    }

    @Test
    public void landingOnACloudBounces() {
        Phone.freeze();
        int cloud = Phone.spawnCentred(5, 140, Phone.ground() - 60);
        dropOnto(cloud, 30);
        Phone.thaw();
        Phone.waitFor("a bounce", 3000, () -> GameLevel.objFrame[cloud] == 1);
        assertTrue(GameLevel.playerVelY16 < 0);
        assertEquals(3, GameLevel.objState[0]);
    }
}
