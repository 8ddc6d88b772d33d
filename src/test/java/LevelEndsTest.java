/*
 * Plays through every level's end rule in one game. Level 1 ends at the right edge, level 2 in the
 * pit at its far right, and level 3 past x 1520. Level 4 ends when the player touches the safe,
 * which leads to the well-done screen (state 8) with level 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndsTest {
    @Test
    public void eachLevelsEndRuleLeadsToTheNextAndLevelFourToWellDone() {
        Phone.start();
        Phone.newGame();

        // level 1: walking into the right edge
        Phone.standAt(TileMap.pixelWidth - 60);
        Phone.key(Phone.RIGHT, () -> GameScreen.level == 2);
        Phone.waitLevel(2);

        // level 2: a fall into a pit elsewhere costs a life; the pit at the far right ends it
        int near = -1, far = -1;
        // A pit tile ending within 100 px of the map's right edge is the far pit. Any other pit
        // not starting at x 0 serves as the near one. In both cases the last match found wins.
        for (int i = 0; i < GameLevel.tileCount; i++) {
            if (TileMap.pixelWidth - GameLevel.tileRight[i] < 100) {
                far = i;
            } else if (GameLevel.tileLeft[i] > 0) {
                near = i;
            }
        }
        assertTrue("level 2 has a pit at its far right", far >= 0);
        if (near >= 0) {
            Phone.walkIntoPit(near);
            Phone.waitFor("a respawn", 5000, () -> GameLevel.lives == 2);
            assertEquals(2, GameScreen.level);
        }
        Phone.walkIntoPit(far);
        Phone.waitLevel(3);

        // level 3: past x 1520
        Phone.standAt(1460);
        // At x 1460 the level must not have ended yet.
        Phone.sleep(500);
        assertEquals(3, GameScreen.level);
        Phone.key(Phone.RIGHT, () -> GameScreen.level == 4);
        Phone.waitLevel(4);

        // level 4: touching the safe
        int safe = -1;
        for (int i = 0; i < GameLevel.activeCount; i++) {
            if (GameLevel.objType[GameLevel.activeList[i]] == 27) {
                safe = GameLevel.activeList[i];
            }
        }
        assertTrue("level 4 has a safe", safe >= 0);
        int s = safe;
        Phone.freeze();
        Phone.placePlayer(GameLevel.objX[s] - 60, Phone.ground() - 4);
        Phone.thaw();
        Phone.waitFor("the player to stand", 3000, () -> GameLevel.objState[0] == 0);
        // The key is held until the safe reaches state 11 or the level has already moved on.
        Phone.key(Phone.RIGHT, () -> GameLevel.objState[s] == 11 || GameScreen.level == 5);
        Phone.waitFor("the well-done screen", 5000, () -> GameScreen.state == 8);
        assertEquals(5, GameScreen.level);
        assertNotNull(GameScreen.topImage);
    }
}
