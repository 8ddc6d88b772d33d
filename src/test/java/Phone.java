import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

/**
 * Starts the Billy MIDlet in headless MicroEmulator with the project's device profile and drives
 * it through the canvas key handlers. Each test class runs in its own JVM (see pom.xml), so each
 * gets a fresh MIDlet.
 */
class Phone {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;
    static GameScreen screen;

    static void start() {
        start("memory");
    }

    /** Starts the MIDlet and waits until the game thread has built the menu behind the title. */
    static void start(String rms) {
        final String[] args = {"--device", "org/microemu/device/default/billy.xml", "--rms", rms,
                "--appclassloader", "system", "Billy"};
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args), "headless");
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet to start", 30000, () -> GameScreen.menu != null && GameScreen.menu.menuId == 0
                && GameScreen.digitFont != null);
        screen = GameLevel.gameCanvas;
    }

    /** Skips the title with a key and waits for the main menu. */
    static void toMenu() {
        waitFor("the title to accept a key", 5000, () -> GameScreen.state == 6 && GameScreen.timer < 75);
        screen.keyPressed(SELECT);
        screen.keyReleased(SELECT);
        waitFor("the main menu", 3000, () -> GameScreen.state == 0);
    }

    /** Starts a new game from the main menu and waits for play on level 1. */
    static void newGame() {
        toMenu();
        key(SELECT, () -> GameScreen.state == 1 && GameScreen.level == 1);
    }

    /** Waits until level n is loaded and its player placed at the start. */
    static void waitLevel(int n) {
        waitFor("level " + n, 10000, () -> GameScreen.level == n && GameScreen.state == 1
                && GameLevel.playerX == GameLevel.startX && GameLevel.objType[0] == 0);
        sleep(200);
    }

    /** Holds a key until the condition holds, then releases it. */
    static void key(int code, BooleanSupplier until) {
        screen.keyPressed(code);
        try {
            waitFor("key " + code + " to take effect", 5000, until);
        } finally {
            screen.keyReleased(code);
        }
        if (GameScreen.state == 0) {
            // a menu is painted after its frame's update, so once the angle moves, setMenu is done
            int a = MenuScreen.angle;
            waitFor("a menu frame", 2000, () -> MenuScreen.angle != a);
        }
    }

    /** Holds a key for a while; for presses that should change nothing. */
    static void hold(int code, long ms) {
        screen.keyPressed(code);
        sleep(ms);
        screen.keyReleased(code);
    }

    /** A menu step: waits for the key repeat delay to run out first, so the press counts. */
    static void menuKey(int code, BooleanSupplier until) {
        waitFor("the menu key delay", 3000, () -> GameScreen.menu.repeatDelay == 0);
        key(code, until);
    }

    /** Moves the main or pause menu cursor to an entry and chooses it. */
    static void choose(int entry, BooleanSupplier until) {
        while (GameScreen.menu.selected < entry) {
            int s = GameScreen.menu.selected;
            menuKey(DOWN, () -> GameScreen.menu.selected == s + 1);
        }
        while (GameScreen.menu.selected > entry) {
            int s = GameScreen.menu.selected;
            menuKey(UP, () -> GameScreen.menu.selected == s - 1);
        }
        key(SELECT, until);
    }

    /**
     * Stops the game loop between frames (run() only yields while hidden), so the test can place
     * things without racing the game thread.
     */
    static void freeze() {
        GameScreen.hidden = true;
        sleep(300);
        // a slow frame may still be running; wait until nothing a frame moves changes
        for (int i = 0; i < 20; i++) {
            int f = GameLevel.frameCounter, t = GameScreen.timer;
            sleep(100);
            if (f == GameLevel.frameCounter && t == GameScreen.timer) {
                return;
            }
        }
        fail("the game loop did not stop; " + dump());
    }

    static void thaw() {
        GameScreen.hidden = false;
    }

    /** Puts the player at x with its feet at feetY, falling, and centres the camera on it. */
    static void placePlayer(int x, int feetY) {
        GameLevel.playerX = x;
        GameLevel.playerY16 = (feetY - 33) << 4;
        GameLevel.playerVelY16 = 0;
        GameLevel.playerVelX = 0;
        GameLevel.objX[0] = x;
        GameLevel.objY[0] = feetY - 33;
        GameLevel.objState[0] = 3;
        GameLevel.objFlag[0] = false;
        for (int i = 0; i < 400; i++) {
            GameScreen.logic.adjustCamera();
        }
    }

    /** Releases every object but the player, through the game's own release. */
    static void clearObjects() {
        for (int i = GameLevel.activeCount - 1; i >= 0; i--) {
            if (GameLevel.activeList[i] != 0) {
                GameScreen.logic.releaseObject(i);
            }
        }
    }

    /** An object's box, {x0, y0, x1, y1}; rect 1 is the player's attack box. */
    static int[] box(int idx, int rect) {
        int t = GameLevel.objType[idx];
        int o = GameLevel.spriteData[t][GameScreen.logic.getFrameIndex(idx)] + 1 + rect * 4;
        byte[] d = GameLevel.spriteData[t];
        int x = GameLevel.objX[idx] + d[o], y = GameLevel.objY[idx] + d[o + 1];
        return new int[] {x, y, x + d[o + 2], y + d[o + 3]};
    }

    /** Spawns an object with the game's spawn method and moves it so its box centre is at (cx, cy). */
    static int spawnCentred(int type, int cx, int cy) {
        int idx = GameScreen.logic.spawnObject(type, 0, 0);
        int[] b = box(idx, 0);
        GameLevel.objX[idx] = cx - (b[0] + b[2]) / 2;
        GameLevel.objY[idx] = cy - (b[1] + b[3]) / 2;
        return idx;
    }

    static boolean active(int idx) {
        for (int i = 0; i < GameLevel.activeCount; i++) {
            if (GameLevel.activeList[i] == idx) {
                return true;
            }
        }
        return false;
    }

    static int ground() {
        return GameLevel.blockTop[GameLevel.blockCount - 1];
    }

    /** Puts the player on the ground at x with nothing else left on the level. */
    static void standAt(int x) {
        freeze();
        clearObjects();
        placePlayer(x, ground() - 4);
        thaw();
        waitFor("the player to stand", 3000, () -> GameLevel.objState[0] == 0 && feet() == ground());
    }

    /** A clean scene for a rule: fresh counters and the player alone on the ground at x. */
    static void scene(int x) {
        freeze();
        GameScreen.logic.resetCounters();
        GameScreen.bonusFlag = false;
        thaw();
        standAt(x);
    }

    /** Centre of an object's box. */
    static int[] centre(int idx, int rect) {
        int[] b = box(idx, rect);
        return new int[] {(b[0] + b[2]) / 2, (b[1] + b[3]) / 2};
    }

    /** Spawns an object on the player's box centre. */
    static int spawnOnPlayer(int type) {
        int[] c = centre(0, 0);
        return spawnCentred(type, c[0], c[1]);
    }

    /** Spawns an object standing on the ground with its box centred on x. */
    static int spawnOnGround(int type, int x) {
        int idx = spawnCentred(type, x, 0);
        GameLevel.objY[idx] += ground() - box(idx, 0)[3];
        return idx;
    }

    /** Scores 125 with a food pickup, then loses the last life in a pit and waits for name entry. */
    static void reachNameEntry() {
        freeze();
        clearObjects();
        spawnOnPlayer(10);
        GameLevel.lives = 0;
        thaw();
        waitFor("the food", 3000, () -> GameLevel.score == 125);
        walkIntoPit(pit());
        waitFor("name entry", 20000, () -> GameScreen.state == 5);
    }

    /** The first pit tile inside the level. */
    static int pit() {
        for (int i = 0; i < GameLevel.tileCount; i++) {
            if (GameLevel.tileLeft[i] > 100 && GameLevel.tileRight[i] < TileMap.pixelWidth) {
                return i;
            }
        }
        fail("level " + GameScreen.level + " has no pit");
        return -1;
    }

    /** Walks the player right into pit tile t. */
    static void walkIntoPit(int t) {
        standAt(GameLevel.tileLeft[t] - 60);
        key(RIGHT, () -> GameLevel.objState[0] == 8);
    }

    /** Feet line of the player: the y the game compares with block tops. */
    static int feet() {
        return (GameLevel.playerY16 >> 4) + 33;
    }

    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; " + dump());
            }
            sleep(10);
        }
    }

    static String dump() {
        return "state=" + GameScreen.state + " level=" + GameScreen.level + " timer=" + GameScreen.timer
                + (GameScreen.menu == null ? "" : " menu=" + GameScreen.menu.menuId + " sel=" + GameScreen.menu.selected)
                + " player x=" + GameLevel.objX[0] + " y=" + GameLevel.objY[0] + " st=" + GameLevel.objState[0]
                + " lives=" + GameLevel.lives + " health=" + GameLevel.health + " score=" + GameLevel.score;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Record 1 of the game's record store, as the emulator keeps it. */
    static byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Billy", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
