/*
 * Checks the hit rules in play. Before each test, Phone.scene resets the counters and leaves the
 * player alone on the ground at x 60. An attack knocks out a girl in reach, and only a thrown jaw
 * stuns a professor. A retort touching the player costs one health, the cooldown after it blocks
 * the next hit, and a hit at zero health costs a life.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HitRulesTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.newGame();
    }

    @Before
    public void scene() {
        Phone.scene(60);
    }

    /** Centre of the player's attack box, read from its attack frame. */
    static int[] attackCentre() {
        // Frame 6 is the attack frame, so its sprite data gives the attack box, read as rect 1.
        // The frame is put back to 0 before returning.
        GameLevel.objFrame[0] = 6;
        int[] c = Phone.centre(0, 1);
        GameLevel.objFrame[0] = 0;
        return c;
    }

    /** Spawns a retort flying at the player, which hurts on touch. */
    static int retort() {
        int r = Phone.spawnOnPlayer(23);
        GameLevel.objState[r] = 8;
        return r;
    }

    @Test
    public void attackKnocksOutAGirl() {
        Phone.freeze();
        int[] a = attackCentre();
        int girl = Phone.spawnCentred(6, a[0], a[1]);
        Phone.thaw();
        Phone.sleep(400);
        // The girl sits on the attack box, but she stays until SELECT attacks.
        assertTrue("no attack, no hit", Phone.active(girl));
        Phone.key(Phone.SELECT, () -> !Phone.active(girl));
        assertEquals(130, GameLevel.score);
    }

    @Test
    public void onlyAThrownJawStunsAProfessor() {
        Phone.freeze();
        int[] a = attackCentre();
        int prof = Phone.spawnOnGround(22, a[0]);
        GameScreen.bonusFlag = true;
        Phone.thaw();
        Phone.key(Phone.SELECT, () -> GameLevel.objFrame[0] == 6);
        Phone.sleep(300);
        // A melee attack neither stuns the professor nor scores any points.
        assertNotEquals(6, GameLevel.objState[prof]);
        assertEquals(0, GameLevel.score);
        Phone.key('0', () -> GameLevel.objState[prof] == 6);
        assertEquals(250, GameLevel.score);
        assertEquals(0, GameLevel.jaws);
    }

    @Test
    public void aHitCostsOneAndTheCooldownProtects() {
        Phone.freeze();
        retort();
        Phone.thaw();
        Phone.waitFor("a hit", 3000, () -> GameLevel.objState[0] == 5);
        // Health starts at 3, so one hit leaves 2 while lives stay at 3.
        assertEquals(2, GameLevel.health);
        assertEquals(3, GameLevel.lives);
        Phone.waitFor("the player up again", 6000, () -> GameLevel.objState[0] == 0);
        assertTrue(GameLevel.cooldown > 0);
        Phone.freeze();
        int r = retort();
        Phone.thaw();
        Phone.waitFor("the retort to burst", 3000, () -> GameLevel.objState[r] == 10 || !Phone.active(r));
        assertEquals(2, GameLevel.health);
        assertNotEquals(5, GameLevel.objState[0]);
    }

    @Test
    public void theFourthHitCostsALifeAndRespawnsAtTheStart() {
        Phone.scene(300);
        Phone.freeze();
        GameLevel.health = 0;
        retort();
        Phone.thaw();
        Phone.waitFor("a hit", 3000, () -> GameLevel.objState[0] == 5);
        // A hit at 0 health gives -1. That costs a life and respawns the player at startX with
        // health back at 3.
        assertEquals(-1, GameLevel.health);
        Phone.waitFor("a respawn", 6000, () -> GameLevel.lives == 2);
        assertEquals(3, GameLevel.health);
        assertEquals(GameLevel.startX, GameLevel.playerX);
        assertEquals(1, GameScreen.state);
    }
}
