/*
 * Starts a game and checks the start values of level 1, then clears the other objects and drives
 * each player move by key. RIGHT and LEFT walk and turn, UP jumps, and DOWN drops from a ledge to
 * the ground. SELECT attacks through frames 5 and 6, and '0' throws the single jaw in the
 * direction the player faces.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void levelOneLoadsAndThePlayerWalksJumpsDropsAttacksAndThrows() {
        Phone.start();
        Phone.newGame();
        assertEquals(0, GameLevel.objType[0]);
        assertEquals(GameLevel.startX, GameLevel.objX[0]);
        assertEquals(3, GameLevel.lives);
        assertEquals(3, GameLevel.health);
        assertEquals(0, GameLevel.score);
        assertEquals(1, GameLevel.jaws);
        assertTrue("level 1 has objects", GameLevel.activeCount > 1);
        // The top of the last block is the ground line, as in Phone.ground.
        int ground = GameLevel.blockTop[GameLevel.blockCount - 1];
        Phone.waitFor("the player to stand", 3000, () -> GameLevel.objState[0] == 0 && Phone.feet() == ground);
        Phone.freeze();
        Phone.clearObjects();
        Phone.thaw();

        // RIGHT walks right and the player stops when it is let go
        int x0 = GameLevel.playerX;
        Phone.key(Phone.RIGHT, () -> GameLevel.playerX >= x0 + 40);
        // Letting go of RIGHT returns the player to state 0, standing.
        Phone.waitFor("a stop", 1000, () -> GameLevel.objState[0] == 0);
        int x1 = GameLevel.playerX;
        Phone.sleep(300);
        assertEquals(x1, GameLevel.playerX);
        assertFalse(GameLevel.objFlag[0]);
        // LEFT turns and walks left
        Phone.key(Phone.LEFT, () -> GameLevel.playerX <= x1 - 19 - 15);
        assertTrue("faces left", GameLevel.objFlag[0]);

        // UP jumps and the player comes down on the ground
        Phone.key(Phone.UP, () -> Phone.feet() < ground - 30);
        Phone.waitFor("a landing", 3000, () -> GameLevel.objState[0] == 0 && Phone.feet() == ground);

        // DOWN drops through a ledge (a block that is not a platform top)
        int ledge = -1;
        // A ledge is the first of the ground blocks with no platform overlapping it within 40 px
        // on either side. When a platform does overlap, ledge goes back to -1 and the loop tries
        // the next block.
        for (int i = 0; i < GameLevel.groundBlockCount && ledge < 0; i++) {
            ledge = i;
            for (int p = 0; p < GameLevel.platformCount; p++) {
                if (GameLevel.platformLeft[p] < GameLevel.blockRight[i] + 40 && GameLevel.platformRight[p] > GameLevel.blockLeft[i] - 40) {
                    ledge = -1;
                }
            }
        }
        assertTrue("level 1 has a ledge", ledge >= 0);
        int top = GameLevel.blockTop[ledge];
        Phone.freeze();
        // The feet start 10 px above the ledge top, so the player falls onto the ledge and stands
        // there.
        Phone.placePlayer((GameLevel.blockLeft[ledge] + GameLevel.blockRight[ledge]) / 2 - 16, top - 10);
        Phone.thaw();
        Phone.waitFor("the player on the ledge", 3000, () -> GameLevel.objState[0] == 0 && Phone.feet() == top);
        Phone.sleep(300);
        assertEquals("stays on the ledge", top, Phone.feet());
        // DOWN drops the player through the ledge: the feet pass below its top and then come to
        // rest on the ground.
        Phone.key(Phone.DOWN, () -> Phone.feet() > top);
        Phone.waitFor("the player on the ground", 3000, () -> GameLevel.objState[0] == 0 && Phone.feet() == ground);

        // fire attacks: frame 5, then the attack frame 6
        Phone.key(Phone.SELECT, () -> GameLevel.objFrame[0] == 5);
        Phone.waitFor("the attack frame", 2000, () -> GameLevel.objFrame[0] == 6);
        Phone.waitFor("the attack to end", 2000, () -> GameLevel.attackTimer == 0 && GameLevel.objFrame[0] == 0);

        // '0' throws a jaw the way the player faces, here left
        Phone.key(Phone.LEFT, () -> GameLevel.objFlag[0]);
        Phone.waitFor("a stop", 1000, () -> GameLevel.objState[0] == 0);
        Phone.key('0', () -> GameLevel.jaws == 0);
        int jaw = -1;
        for (int i = 0; i < GameLevel.activeCount; i++) {
            int o = GameLevel.activeList[i];
            if (GameLevel.objType[o] == 15 && GameLevel.objFlag[o]) {
                jaw = o;
            }
        }
        assertTrue("a thrown jaw", jaw > 0);
        // A jaw thrown while the player faces left gets an x velocity of -2.
        assertEquals(-2, GameLevel.objVelX[jaw]);
        // with none left, '0' throws nothing
        int count = GameLevel.activeCount;
        // With jaws at 0, holding '0' must spawn nothing. The active count may only stay the same
        // or fall as objects are released.
        Phone.hold('0', 300);
        assertEquals(0, GameLevel.jaws);
        assertTrue(GameLevel.activeCount <= count);
    }
}
