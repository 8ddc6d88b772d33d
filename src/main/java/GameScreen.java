/*
 * Runs the game's one canvas: a worker thread started by startGame ticks a state machine about
 * every 120 ms, and paint draws the screen the static state selects (0 menu, 1 play, 3 plain fill,
 * 4 code entry, 5 name entry, 6 to 8 full-screen picture pairs; 2 ends the loop). Key callbacks
 * only set static flags and edit the entry buffers, which the loop and the drawing code then read,
 * so much of the state is shared through static fields that GameLevel, MenuScreen and TileMap also
 * use. Scores and two option flags are loaded from a record store in the constructor and written
 * back when a name is entered and when the loop exits. Short MIDI sounds play one at a time,
 * chosen by priority.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable, PlayerListener {
    /**
     * Text table filled by loadStrings from the /str resource; indices 6 and 8 to 11 supply the
     * labels drawn here.
     */
    public static String[] strings;
    /**
     * flags[0] gates playSound; flags[0] and flags[1] are saved in byte 0 of the record, one
     * nibble each, and flags[2] is not saved.
     */
    public static boolean[] flags = { true, true, true };
    /**
     * Written both by the worker thread and by key callbacks; run and paint each switch on it
     * every frame, and state 2 ends the loop.
     */
    public static int state;
    /**
     * Multi-purpose tick counter: it counts up during play and name entry, counts down from 80 on
     * picture screens 6 to 8, and is zeroed by each letter key in name entry.
     */
    public static int timer;
    public static TileMap background;
    public static GameLevel logic;
    public static MenuScreen menu;
    public static Image barImage;
    public static Image faceImage;
    public static Sprite digitFont;
    /**
     * Held-key flags, set by keyPressed and cleared by keyReleased; checkCode and updateGame also
     * reset enterPressed and clearPressed once they act on them.
     */
    public static boolean upPressed = false;
    public static boolean rightPressed = false;
    public static boolean leftPressed = false;
    public static boolean downPressed = false;
    public static boolean enterPressed = false;
    public static boolean clearPressed = false;
    public static boolean zeroPressed = false;
    /**
     * Sprite pool of parallel arrays, live at indices 0 to spriteCount - 1; addSprite appends and
     * updateSprites compacts. Positions are screen coordinates.
     */
    public static int spriteCount;
    public static int[] spriteX = new int[20];
    public static int[] spriteY = new int[20];
    public static int[] spriteSpeed = new int[20];
    public static int[] spriteVelocityY = new int[20];
    public static int[] spriteColor = new int[20];
    public static String[] spriteText = new String[20];
    public static Sprite[] spriteObjects = new Sprite[20];
    public static Image topImage;
    public static Image bottomImage;
    public static int level;
    /**
     * Three code digits, with '*' marking an empty place.
     */
    public static char[] codeInput = new char[3];
    public static char[] nameInput = new char[7];
    /**
     * Each row is a three-digit code matched by checkCode; row n starts level n + 1, and row 0
     * also sets bonusFlag.
     */
    public static char[][] codes = { { '9', '4', '7' }, { '7', '3', '5' }, { '1', '4', '8' }, { '3', '6', '2' } };
    /**
     * Cursor into codeInput in state 4 and into nameInput in state 5.
     */
    public static int inputIndex = 0;
    /**
     * Last digit key used in name entry; pressing a different one accepts the current letter and
     * moves on.
     */
    public static int lastKey = -1;
    /**
     * Position within the current key's letter cycle, wrapping at that key's letter count.
     */
    public static int letterStep = 0;
    /**
     * Letter counts for keys 2 to 9 in order; they add up to 26.
     */
    int[] letterOffsets = { 3, 3, 3, 3, 3, 4, 3, 4 };
    public static boolean bonusFlag = false;
    /**
     * True between hideNotify and showNotify; while set, the loop yields instead of ticking.
     */
    public static boolean hidden = false;
    static int soundCount = 10;
    /**
     * Priority of the sound now playing, or 0 when none is.
     */
    public static int soundPriority = 0;
    public static int lastSound = -1;
    int[] soundDurations = { 140, 183, 40, 20, 20, 19, 36, 28, 28, 13, 43 };
    byte[] soundPriorities = { 1, 8, 8, 2, 2, 2, 2, 2, 5, 3, 6 };
    /**
     * One realized Player per sound resource, indexed by sound number.
     */
    Player[] players = new Player[soundCount];
    /**
     * Sound number of the last player started; playerUpdate compares against it.
     */
    int currentPlayer = 0;

    /**
     * Sets the back-reference GameLevel uses, loads sounds, strings and saved data, then shows the
     * title pictures as state 6 for 80 ticks with sound 0; state 3 holds until then, so any paint
     * fills the screen.
     */
    public GameScreen() {
        GameLevel.gameCanvas = this;
        GameScreen.state = 3;
        this.loadSounds();
        this.loadStrings();
        this.persistScores(true);
        try {
            GameScreen.topImage = Image.createImage("/title1.png");
            // Collecting between the two large images frees memory before the second is decoded.
            System.gc();
            GameScreen.bottomImage = Image.createImage("/title2.png");
            System.gc();
            GameScreen.state = 6;
            // 80 ticks at about 120 ms each is roughly 9.6 s; keyPressed can cut this short.
            GameScreen.timer = 80;
            this.playSound(0);
        }
        catch (Exception ex) {}
    }

    /**
     * If the canvas is hidden during play, drops every held key so none stays set, turns the
     * current frame into a darkened menu backdrop and switches to menu 4 in state 0.
     */
    public void hideNotify() {
        if (GameScreen.state == 1) {
            System.gc();
            GameScreen.upPressed = false;
            GameScreen.rightPressed = false;
            GameScreen.downPressed = false;
            GameScreen.leftPressed = false;
            GameScreen.enterPressed = false;
            GameScreen.zeroPressed = false;
            GameScreen.clearPressed = false;
            // Cleared before the game frame is painted into MenuScreen's buffer; updateGame runs
            // the same sequence on the clear key.
            MenuScreen.backdropReady = false;
            this.paint(MenuScreen.bufferGraphics);
            MenuScreen.bufferGraphics.setColor(0);
            // Black lines on every second row, 0 to 180, dim the copied frame.
            for (int y = 0; y < 182; y += 2) {
                MenuScreen.bufferGraphics.drawLine(0, y, 176, y);
            }
            GameScreen.menu.setMenu(4);
            GameScreen.state = 0;
        }
        GameScreen.hidden = true;
    }

    protected void showNotify() {
        GameScreen.hidden = false;
        System.gc();
    }

    /**
     * Each call starts another thread running run, which builds the game objects with initGame
     * before its loop.
     */
    public void startGame() {
        new Thread(this).start();
        super.repaint();
        System.gc();
    }

    /**
     * Reads a one-byte count, then that many strings in DataInput.readUTF format; any read error
     * is swallowed, leaving strings null or only partly filled.
     */
    private void loadStrings() {
        try {
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/str"));
            final byte count = stream.readByte();
            GameScreen.strings = new String[count];
            int i = 0;
            do {
                GameScreen.strings[i] = stream.readUTF();
            } while (++i < count);
            stream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Builds the play field, level logic, menu and digit font, loads the HUD pictures and opens
     * menu 0; it runs on the worker thread, so these fields are null until the thread has started.
     */
    public void initGame() {
        GameScreen.upPressed = false;
        GameScreen.rightPressed = false;
        GameScreen.leftPressed = false;
        GameScreen.downPressed = false;
        GameScreen.enterPressed = false;
        GameScreen.clearPressed = false;
        GameScreen.zeroPressed = false;
        GameScreen.spriteCount = 0;
        GameScreen.background = new TileMap();
        GameScreen.logic = new GameLevel();
        GameScreen.menu = new MenuScreen(this);
        GameScreen.digitFont = new Sprite("font");
        try {
            GameScreen.barImage = Image.createImage("/bar.png");
            GameScreen.faceImage = Image.createImage("/face.png");
        }
        catch (Exception ex) {}
        // Starting a game from the menu sets level to 0 before nextLevel, so this value is only
        // the initial one.
        GameScreen.level = 1;
        GameScreen.menu.setMenu(0);
    }

    // Record layout: byte 0 holds two option flags, then 5 entries of 10 bytes (int score + 6-byte name) from offset 2.
    private boolean persistScores(final boolean load) {
        // Loads when load is true, otherwise saves, the one 70-byte record. Returns false only
        // when loading finds no record, which leaves the defaults; every other path, a caught
        // exception included, returns true.
        try {
            final RecordStore store = RecordStore.openRecordStore("Billy", true);
            System.gc();
            if (load) {
                if (store.getNumRecords() == 0) {
                    store.closeRecordStore();
                    return false;
                }
                final byte[] data = new byte[70];
                store.getRecord(1, data, 0);
                // Low nibble holds flags[0] and high nibble flags[1]; any non-zero nibble counts
                // as true.
                GameScreen.flags[0] = ((data[0] & 0xF) != 0x0);
                GameScreen.flags[1] = (data[0] >> 4 & 0xF) != 0x0;
                for (int n = 0; n < 5; ++n) {
                    // Scores are little-endian, least significant byte first: bytes 01 02 00 00
                    // give 0x0201, which is 513.
                    MenuScreen.highScores[n] = ((data[2 + n * 10] & 0xFF) | (data[2 + n * 10 + 1] & 0xFF) << 8 | (data[2 + n * 10 + 2] & 0xFF) << 16 | (data[2 + n * 10 + 3] & 0xFF) << 24);
                    // Each name is rebuilt from its six bytes in the platform default encoding.
                    MenuScreen.highScoreNames[n] = new String(data, 2 + n * 10 + 4, 6);
                    System.gc();
                }
                System.gc();
            }
            else {
                final byte[] data = new byte[70];
                data[0] = (byte)(GameScreen.flags[0] ? 1 : 0);
                // flags[1] goes to the high nibble, matching the load path above.
                data[0] |= (byte)((GameScreen.flags[1] ? 1 : 0) << 4);
                for (int n = 0; n < 5; ++n) {
                    // Mask then shift writes the same little-endian order the load path reads.
                    data[2 + n * 10] = (byte)(MenuScreen.highScores[n] & 0xFF);
                    data[2 + n * 10 + 1] = (byte)((MenuScreen.highScores[n] & 0xFF00) >> 8);
                    data[2 + n * 10 + 2] = (byte)((MenuScreen.highScores[n] & 0xFF0000) >> 16);
                    data[2 + n * 10 + 3] = (byte)((MenuScreen.highScores[n] & 0xFF000000) >> 24);
                    // Only the first six bytes of each name's encoding are written.
                    final byte[] bytes = MenuScreen.highScoreNames[n].getBytes();
                    for (int i = 0; i < 6; ++i) {
                        data[2 + n * 10 + 4 + i] = bytes[i];
                    }
                    System.gc();
                }
                // Record 1 is overwritten if it exists, otherwise created; record ids in a new
                // store start at 1, so later loads find it there.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, 70);
                }
                else {
                    store.addRecord(data, 0, 70);
                }
                System.gc();
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        System.gc();
        return true;
    }

    /**
     * Runs when a game-over or well-done screen's countdown ends. A score above the fifth entry
     * opens name entry with every place empty; an equal or lower score opens menu 5 in state 0.
     */
    public void checkHighScore() {
        if (GameLevel.score > MenuScreen.highScores[4]) {
            for (int i = 0; i < 7; ++i) {
                GameScreen.nameInput[i] = '\uffff';
            }
            GameScreen.state = 5;
            GameScreen.inputIndex = 0;
            GameScreen.letterStep = 0;
            GameScreen.timer = 0;
        }
        else {
            GameScreen.menu.menuType = 0;
            GameScreen.menu.setMenu(5);
            GameScreen.menu.previousMenuId = 0;
            GameScreen.state = 0;
        }
    }

    public void updateGame() {
        // Clear key during play: the same darkened backdrop and menu 4 switch as hideNotify, and
        // the rest of the tick is skipped.
        if (GameScreen.clearPressed) {
            GameScreen.clearPressed = false;
            MenuScreen.backdropReady = false;
            this.paint(MenuScreen.bufferGraphics);
            MenuScreen.bufferGraphics.setColor(0);
            for (int y = 0; y < 182; y += 2) {
                MenuScreen.bufferGraphics.drawLine(0, y, 176, y);
            }
            GameScreen.menu.setMenu(4);
            GameScreen.state = 0;
            return;
        }
        ++GameScreen.timer;
        // Objects update twice per tick, the first pass with GameLevel.firstUpdate set and the
        // second with it cleared, so the flag is false between ticks.
        GameLevel.firstUpdate = true;
        GameScreen.logic.updateObjects();
        GameLevel.firstUpdate = false;
        GameScreen.logic.updateObjects();
        // Floating labels advance once per tick, after the objects.
        this.updateSprites();
    }

    /**
     * Acts on what menu.update returns each tick in state 0: 10 starts a new game at level 1, 11
     * returns to play with everything as it was, 20 opens code entry with three empty places, and
     * 999 ends the loop; any other value keeps the menu.
     */
    public void handleMenuChoice() {
        switch (GameScreen.menu.update()) {
            case 10: {
                this.prepareGame();
                // State 3 while the level loads makes a paint fill the screen rather than draw a
                // part-built level.
                GameScreen.state = 3;
                // Level 0 plus the increment in nextLevel loads level 1.
                GameScreen.level = 0;
                this.nextLevel();
                GameScreen.logic.resetCounters();
                GameScreen.bonusFlag = false;
                GameScreen.state = 1;
                break;
            }
            case 11: {
                GameScreen.state = 1;
                break;
            }
            case 20: {
                GameScreen.inputIndex = 0;
                GameScreen.codeInput[2] = '*';
                GameScreen.codeInput[1] = (GameScreen.codeInput[0] = '*');
                GameScreen.state = 4;
                GameScreen.timer = 0;
                break;
            }
            case 999: {
                GameScreen.state = 2;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs in state 4 once a confirm key has set enterPressed, comparing all three places with
     * each row of codes. Row n sets level to n and nextLevel loads n + 1, so 947 (row 0) starts
     * level 1 with bonusFlag set and 362 (row 3) starts level 4; a place still holding '*' matches
     * no row.
     */
    public void checkCode() {
        if (GameScreen.enterPressed) {
            GameScreen.enterPressed = false;
            int n = 0;
        nextCode:
            while (n < GameScreen.codes.length) {
                for (int i = 0; i < 3; ++i) {
                    if (GameScreen.codes[n][i] != GameScreen.codeInput[i]) {
                        ++n;
                        continue nextCode;
                    }
                }
                if (n == 0) {
                    GameScreen.bonusFlag = true;
                    GameScreen.logic.resetCounters();
                }
                else {
                    GameScreen.bonusFlag = false;
                }
                GameScreen.level = n;
                GameScreen.logic.resetCounters();
                this.nextLevel();
                return;
            }
            // With no match, state 0 brings the menu back as it was.
            GameScreen.state = 0;
        }
    }

    /**
     * Auto-advance: after 20 ticks (about 2.4 s) with no key, a filled place is accepted and the
     * cursor moves on, stopping at index 6.
     */
    public void tickNameInput() {
        ++GameScreen.timer;
        if (GameScreen.timer >= 20 && GameScreen.nameInput[GameScreen.inputIndex] != '\uffff' && GameScreen.inputIndex < 6) {
            ++GameScreen.inputIndex;
            GameScreen.letterStep = 0;
            GameScreen.timer = 0;
        }
    }

    /**
     * Map first, then objects, then floating labels, so labels end up on top.
     */
    public void drawGame(final Graphics graphics) {
        GameScreen.background.drawMap(graphics);
        GameScreen.logic.drawObjects(graphics);
        this.drawSprites(graphics);
    }

    /**
     * Draws the bottom corner labels strings[6] and strings[8], the title strings[9] with a
     * two-step shadow, and the three code places centred at x 68, 88 and 108 inside a rounded box.
     */
    public void drawCodeScreen(final Graphics graphics) {
        GameScreen.menu.drawBackdrop(graphics);
        graphics.setColor(0xFFFF00);
        graphics.setFont(MenuScreen.mediumFont);
        graphics.setColor(0);
        // Each label is drawn black 1 px down-right, then yellow, for a drop shadow.
        graphics.drawString(GameScreen.strings[6], 2, 162, 0);
        graphics.setColor(0xFFFF00);
        graphics.drawString(GameScreen.strings[6], 1, 161, 0);
        graphics.setColor(0);
        graphics.drawString(GameScreen.strings[8], 176, 162, Graphics.RIGHT | Graphics.TOP);
        graphics.setColor(0xFFFF00);
        graphics.drawString(GameScreen.strings[8], 175, 161, Graphics.RIGHT | Graphics.TOP);
        graphics.setFont(MenuScreen.largeFont);
        graphics.setColor(0);
        graphics.drawString(GameScreen.strings[9], 90, 20 - MenuScreen.itemOffsets[0] + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xAAAA00);
        graphics.drawString(GameScreen.strings[9], 89, 20 - MenuScreen.itemOffsets[0] + 1, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xFFFF00);
        graphics.drawString(GameScreen.strings[9], 88, 20 - MenuScreen.itemOffsets[0], Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0x000088);
        graphics.fillRoundRect(20, 50, 136, 30, 30, 20);
        graphics.setColor(0xFFFF00);
        graphics.drawRoundRect(20, 50, 136, 30, 30, 20);
        for (int n = 0; n < 3; ++n) {
            graphics.setColor(0);
            graphics.drawChar(GameScreen.codeInput[n], 68 + n * 20 + 1, 61, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0xFFFF00);
            graphics.drawChar(GameScreen.codeInput[n], 68 + n * 20, 60, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void drawNameScreen(final Graphics graphics) {
        GameScreen.menu.drawBackdrop(graphics);
        graphics.setFont(MenuScreen.smallFont);
        graphics.setFont(MenuScreen.largeFont);
        graphics.setColor(0xFFFF00);
        graphics.drawString(GameScreen.strings[10], 88, 20 - MenuScreen.itemOffsets[0], Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(MenuScreen.mediumFont);
        graphics.setColor(0xFFFF00);
        graphics.drawString(GameScreen.strings[8], 176 - MenuScreen.mediumFont.stringWidth(GameScreen.strings[8]) - 5, 162, 0);
        graphics.drawString(GameScreen.strings[6], 5, 162, 0);
        graphics.setColor(0x00FF00);
        graphics.setFont(MenuScreen.smallFont);
        graphics.drawString(GameScreen.strings[11], 10, 60, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.fillRoundRect(10, 80, 150, 20, 30, 20);
        graphics.setColor(0x00FF00);
        graphics.drawRoundRect(10, 80, 150, 20, 30, 20);
        int x = 20;
        // Places after the cursor are never drawn, so the row ends at the cursor.
        for (int i = 0; i <= GameScreen.inputIndex; ++i) {
            if (GameScreen.nameInput[i] == '\uffff') {
                // blinking cursor
                if ((GameScreen.timer >> 1 & 0x1) == 0x0) {
                    // timer >> 1 & 1 flips every two ticks, so the cursor shows for two frames and
                    // then hides for two.
                    graphics.fillRect(x, 82, 1, 16);
                }
            }
            else {
                // The letter under the cursor, which the same key can still change, is drawn black
                // on a dark green box one pixel wider on each side.
                if (i == GameScreen.inputIndex) {
                    graphics.setColor(0x008800);
                    graphics.fillRect(x - 1, 82, MenuScreen.smallFont.charWidth(GameScreen.nameInput[i]) + 2, 16);
                    graphics.setColor(0);
                }
                graphics.drawChar(GameScreen.nameInput[i], x, 82, Graphics.LEFT | Graphics.TOP);
                // Advances by each character's own width, since the small font can be
                // proportional.
                x += MenuScreen.smallFont.charWidth(GameScreen.nameInput[i]);
            }
        }
    }

    /**
     * Adds a floating label or image at screen position (x, y). The colour is used only when
     * sprite is null. Callers must keep fewer than 20 live entries.
     */
    public void addSprite(final int x, final int y, final String text, final int color, final Sprite sprite) {
        GameScreen.spriteX[GameScreen.spriteCount] = x;
        GameScreen.spriteY[GameScreen.spriteCount] = y;
        // Starts rising 1 px per tick; updateSprites makes this more negative every tick, so the
        // rise speeds up.
        GameScreen.spriteVelocityY[GameScreen.spriteCount] = -1;
        // Sets where in the sideways sway cycle the entry begins.
        GameScreen.spriteSpeed[GameScreen.spriteCount] = GameLevel.randomInt(5) - 2;
        GameScreen.spriteColor[GameScreen.spriteCount] = color;
        GameScreen.spriteText[GameScreen.spriteCount] = text;
        GameScreen.spriteObjects[GameScreen.spriteCount] = sprite;
        ++GameScreen.spriteCount;
    }

    public void updateSprites() {
        int i = 0;
        while (i < GameScreen.spriteCount) {
            // An entry is dropped once it has risen above the top edge.
            if (GameScreen.spriteY[i] < 0) {
                // remove by moving the last entry into this slot
                GameScreen.spriteY[i] = GameScreen.spriteY[GameScreen.spriteCount - 1];
                GameScreen.spriteX[i] = GameScreen.spriteX[GameScreen.spriteCount - 1];
                GameScreen.spriteText[i] = GameScreen.spriteText[GameScreen.spriteCount - 1];
                GameScreen.spriteSpeed[i] = GameScreen.spriteSpeed[GameScreen.spriteCount - 1];
                GameScreen.spriteVelocityY[i] = GameScreen.spriteVelocityY[GameScreen.spriteCount - 1];
                GameScreen.spriteColor[i] = GameScreen.spriteColor[GameScreen.spriteCount - 1];
                GameScreen.spriteObjects[i] = GameScreen.spriteObjects[GameScreen.spriteCount - 1];
                --GameScreen.spriteCount;
            }
            else {
                // The rise speeds up: from y 50 the entry goes to 49, then 47, 44, 40 and so on.
                GameScreen.spriteY[i] += GameScreen.spriteVelocityY[i];
                --GameScreen.spriteVelocityY[i];
                // spriteSpeed cycles -2, -1, 0, 1, 2; negative values step left and the rest step
                // right, so every five ticks the entry moves two left and three right, a net 1 px
                // right.
                ++GameScreen.spriteSpeed[i];
                if (GameScreen.spriteSpeed[i] > 2) {
                    GameScreen.spriteSpeed[i] = -2;
                }
                if (GameScreen.spriteSpeed[i] < 0) {
                    --GameScreen.spriteX[i];
                }
                else {
                    ++GameScreen.spriteX[i];
                }
                if (GameLevel.randomInt(100) > 60) {
                    // Adding TileMap's scroll turns the screen position into map coordinates; the
                    // particle takes half the entry's current vertical speed.
                    GameLevel.spawnParticle(GameScreen.spriteX[i] + TileMap.scrollX, GameScreen.spriteY[i] + TileMap.scrollY, GameLevel.randomInt(3) - 1, GameScreen.spriteVelocityY[i] >> 1, 0);
                }
            }
            // i still advances after a removal, so the entry moved into slot i is first moved on
            // the next call.
            ++i;
        }
    }

    public void drawSprites(final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        for (int i = 0; i < GameScreen.spriteCount; ++i) {
            if (GameScreen.spriteObjects[i] != null) {
                // Image entries are anchored at bottom centre: x minus half the first frame's
                // width, y minus its height.
                GameScreen.spriteObjects[i].setPosition(GameScreen.spriteX[i] - (GameScreen.spriteObjects[i].width[0] >> 1), GameScreen.spriteY[i] - GameScreen.spriteObjects[i].height[0]);
                GameScreen.spriteObjects[i].setFrame(0);
                GameScreen.spriteObjects[i].draw(graphics);
            }
            else {
                graphics.setColor(0);
                // The black copy 1 px down-right is the shadow.
                graphics.drawString(GameScreen.spriteText[i], GameScreen.spriteX[i] + 1, GameScreen.spriteY[i] + 1, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(GameScreen.spriteColor[i]);
                graphics.drawString(GameScreen.spriteText[i], GameScreen.spriteX[i], GameScreen.spriteY[i], Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Advances the level. Past 4 it loads the well_done pictures for state 8, whose countdown ends
     * in checkHighScore; otherwise it loads the map and objects for the new level and resumes play
     * at timer 0.
     */
    public void nextLevel() {
        ++GameScreen.level;
        System.gc();
        if (GameScreen.level > 4) {
            try {
                // Dropping the tiles and old pictures before collecting makes room for the two
                // full-screen images.
                GameScreen.background.tiles = null;
                GameScreen.topImage = null;
                GameScreen.bottomImage = null;
                System.gc();
                GameScreen.topImage = Image.createImage("/well_done1.png");
                System.gc();
                GameScreen.bottomImage = Image.createImage("/well_done2.png");
                System.gc();
            }
            catch (Exception ex) {}
            this.playSound(2);
            GameScreen.timer = 80;
            GameScreen.state = 8;
        }
        else {
            GameScreen.background.loadLevel();
            GameScreen.logic.loadLevel();
            GameScreen.timer = 0;
            GameScreen.state = 1;
            System.gc();
        }
    }

    /**
     * Shows the game_over pictures as state 7 for 80 ticks with sound 1, after which
     * checkHighScore chooses name entry or the menu; if a picture fails to load, state and timer
     * stay as they were.
     */
    public void gameOver() {
        try {
            GameScreen.background.tiles = null;
            GameScreen.topImage = null;
            GameScreen.bottomImage = null;
            System.gc();
            GameScreen.topImage = Image.createImage("/game_over1.png");
            System.gc();
            GameScreen.bottomImage = Image.createImage("/game_over2.png");
            System.gc();
            GameScreen.timer = 80;
            GameScreen.state = 7;
            this.playSound(1);
        }
        catch (Exception ex) {}
    }

    /**
     * Worker-thread body: builds the game objects, ticks the current state until state 2, then
     * saves the scores and options and calls Billy.shutdown.
     */
    @Override
    public void run() {
        this.initGame();
        GameScreen.logic.resetCounters();
        System.gc();
        // In this class, only menu result 999 in handleMenuChoice sets state 2.
        while (GameScreen.state != 2) {
            try {
                // While hidden, no ticks run and timers stand still; the thread only yields.
                if (!GameScreen.hidden) {
                    final long frameStart = System.currentTimeMillis();
                    System.gc();
                    switch (GameScreen.state) {
                        case 0: {
                            this.handleMenuChoice();
                            break;
                        }
                        case 1: {
                            this.updateGame();
                            break;
                        }
                        case 4: {
                            this.checkCode();
                            break;
                        }
                        case 5: {
                            this.tickNameInput();
                            break;
                        }
                        case 6:
                        case 7:
                        case 8: {
                            // Picture screens count down: the title (6) returns to the menu and
                            // releases its pictures, while game over (7) and well done (8) go on
                            // to checkHighScore.
                            --GameScreen.timer;
                            if (GameScreen.timer <= 0) {
                                if (GameScreen.state != 6) {
                                    this.checkHighScore();
                                    break;
                                }
                                GameScreen.state = 0;
                                GameScreen.topImage = null;
                                GameScreen.bottomImage = null;
                                System.gc();
                                GameScreen.timer = 0;
                                break;
                            }
                            break;
                        }
                    }
                    // serviceRepaints waits until paint has run, so drawing time is inside the
                    // measured frame.
                    this.repaint();
                    this.serviceRepaints();
                    // keep each frame at about 120 ms
                    final int wait = 120 - (int)(System.currentTimeMillis() - frameStart);
                    // A tick that took 120 ms or longer goes on with no sleep, so slow frames slow
                    // the game down.
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
                else {
                    Thread.yield();
                }
            }
            catch (Exception ex) {
                // An exception in one tick is printed, and the loop carries on with the next.
                ex.printStackTrace();
            }
        }
        // Writes the scores and both option flags once the loop has ended.
        this.persistScores(false);
        Billy.shutdown();
    }

    @Override
    protected void paint(final Graphics graphics) {
        try {
            // Drawing is clipped to a 176 x 182 area; any exception below is swallowed, leaving
            // that frame partly drawn.
            graphics.setClip(0, 0, 176, 182);
            switch (GameScreen.state) {
                case 0: {
                    GameScreen.menu.paint(graphics);
                    break;
                }
                case 1: {
                    this.drawGame(graphics);
                    this.drawHud(graphics);
                    break;
                }
                case 3: {
                    // While loading, the whole area is filled with the Graphics object's current
                    // colour.
                    graphics.fillRect(0, 0, 176, 182);
                    break;
                }
                case 4: {
                    this.drawCodeScreen(graphics);
                    break;
                }
                case 5: {
                    this.drawNameScreen(graphics);
                    break;
                }
                case 6:
                case 7:
                case 8: {
                    graphics.drawImage(GameScreen.topImage, 0, 0, 0);
                    // Each picture pair is a top half and a bottom half, drawn at y 0 and y 90.
                    graphics.drawImage(GameScreen.bottomImage, 0, 90, 0);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    public void drawHud(final Graphics graphics) {
        // The bar at y = 150 holds lives, health, score and jaws.
        graphics.drawImage(GameScreen.barImage, 0, 150, 0);
        // The face shows only while lives remain.
        if (GameLevel.lives > 0) {
            graphics.drawImage(GameScreen.faceImage, 4, 155, 0);
        }
        // Lives are drawn right to left from x 28, 6 px per digit, always at least one digit: 12
        // draws 2 at x 28 and 1 at x 22, and 0 draws a single 0.
        int lives = GameLevel.lives;
        int x = 28;
        do {
            GameScreen.digitFont.setFrame(lives % 10);
            GameScreen.digitFont.setPosition(x, 174);
            x -= 6;
            GameScreen.digitFont.draw(graphics);
            lives /= 10;
        } while (lives > 0);
        // One heart per hit point, 12 px apart from x = 44.
        for (int i = 0; i < GameLevel.health; ++i) {
            GameLevel.sprites[1].setFrame(1);
            GameLevel.sprites[1].setPosition(44 + 12 * i, 168);
            GameLevel.sprites[1].draw(graphics);
        }
        // The score always shows five zero-padded digits, units first at x 153, each next digit 6
        // px left and 2 px lower. Score 345 puts 5 at (153,166), 4 at (147,168), 3 at (141,170)
        // and zeros at (135,172) and (129,174); from 100000 up only the low five digits show.
        int drop = 14;
        int scoreX = 159;
        int score = GameLevel.score;
        int digits = 0;
        while (digits < 5) {
            GameScreen.digitFont.setFrame(score % 10);
            score /= 10;
            drop += 2;
            scoreX -= 6;
            GameScreen.digitFont.setPosition(scoreX, 150 + drop);
            GameScreen.digitFont.draw(graphics);
            ++digits;
        }
        // The jaws count is drawn only when non-zero: the icon at (44,150), then the digits right
        // to left from x 65 at y 160.
        if (GameLevel.jaws > 0) {
            GameLevel.sprites[15].setPosition(44, 150);
            GameLevel.sprites[15].setFrame(0);
            GameLevel.sprites[15].draw(graphics);
            int jawsX = 65;
            int jaws = GameLevel.jaws;
            do {
                GameScreen.digitFont.setFrame(jaws % 10);
                jaws /= 10;
                GameScreen.digitFont.setPosition(jawsX, 160);
                jawsX -= 6;
                GameScreen.digitFont.draw(graphics);
            } while (jaws > 0);
        }
    }

    /**
     * Routes keys by state: a skip on the title (6), multi-tap name editing (5), code digits (4),
     * and held-key flags in every other state. KEY_NUM0 to KEY_NUM9 equal the character codes '0'
     * to '9'.
     */
    @Override
    public void keyPressed(final int keyCode) {
        // A key on the title once timer is below 75, after at least six ticks, sets timer to 2, so
        // the title ends two ticks later.
        if (GameScreen.state == 6 && GameScreen.timer < 75) {
            GameScreen.timer = 2;
            return;
        }
        if (GameScreen.state == 5) {
            // multi-tap letter entry on keys 2..9
            if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9 && GameScreen.inputIndex < 6) {
                // key runs from 0 for '2' to 7 for '9' and indexes letterOffsets.
                final int key = keyCode - KEY_NUM2;
                // A different key while the current place holds a letter accepts that letter and
                // moves on; the same key, or an empty place, edits in place. Reaching place 6
                // stores nothing.
                if (GameScreen.lastKey != keyCode && GameScreen.nameInput[GameScreen.inputIndex] != '\uffff') {
                    GameScreen.letterStep = 0;
                    ++GameScreen.inputIndex;
                    if (GameScreen.inputIndex == 6) {
                        return;
                    }
                }
                GameScreen.nameInput[GameScreen.inputIndex] = 'a';
                // The first place starts uppercase, the rest lowercase.
                if (GameScreen.inputIndex == 0) {
                    GameScreen.nameInput[GameScreen.inputIndex] = 'A';
                }
                // Adding the earlier keys' letter counts gives this key's first letter. For key
                // '9' (key = 7): 3 * 5 + 4 + 3 = 22, and 'a' + 22 = 'w'.
                for (int i = 0; i < key; ++i) {
                    GameScreen.nameInput[GameScreen.inputIndex] += this.letterOffsets[i];
                }
                // letterStep picks within the key: four presses of '7' (key 5, base 'a' + 15 =
                // 'p') give p, q, r, s, and a fifth wraps to p, since letterOffsets[5] is 4.
                GameScreen.nameInput[GameScreen.inputIndex] += GameScreen.letterStep;
                ++GameScreen.letterStep;
                if (GameScreen.letterStep >= this.letterOffsets[key]) {
                    GameScreen.letterStep = 0;
                }
                // Zeroing timer restarts the 20-tick auto-advance in tickNameInput.
                GameScreen.timer = 0;
                GameScreen.lastKey = keyCode;
                return;
            }
            // Key 22 deletes: on an empty place it first steps back, then empties the place it is
            // on, so with 'Ab' and the cursor on the empty third place, the 'b' goes.
            if (keyCode == 22) {
                if (GameScreen.inputIndex > 0 && GameScreen.nameInput[GameScreen.inputIndex] == '\uffff') {
                    --GameScreen.inputIndex;
                }
                GameScreen.nameInput[GameScreen.inputIndex] = '\uffff';
                GameScreen.letterStep = 0;
                return;
            }
            // Confirm pads every empty place from the cursor up to index 5 with '.', so a short
            // name is saved as six characters: 'Al' becomes 'Al....'.
            if (keyCode == 21 || keyCode == 20) {
                for (int j = GameScreen.inputIndex; j < 6; ++j) {
                    if (GameScreen.nameInput[j] == '\uffff') {
                        GameScreen.nameInput[j] = '.';
                    }
                }
                final String name = new String(GameScreen.nameInput, 0, 6);
                int place = 4;
                // Scans from the bottom, moving each beaten entry down one; place ends at the
                // highest beaten slot. With 500, 400, 300, 200, 100 and a score of 350, the last
                // three move down and 350 lands at index 2. When k is 4, the old fifth entry goes to
                // slot 5, beyond the five saved.
                for (int k = 4; k >= 0; --k) {
                    if (GameLevel.score > MenuScreen.highScores[k]) {
                        place = k;
                        MenuScreen.highScores[k + 1] = MenuScreen.highScores[k];
                        MenuScreen.highScoreNames[k + 1] = MenuScreen.highScoreNames[k];
                    }
                }
                // The new entry takes the slot left free by the shifts, and is saved at once
                // before the menu opens.
                MenuScreen.highScores[place] = GameLevel.score;
                MenuScreen.highScoreNames[place] = name;
                this.persistScores(false);
                System.gc();
                GameScreen.menu.menuType = 0;
                GameScreen.menu.setMenu(5);
                GameScreen.menu.previousMenuId = 0;
                GameScreen.state = 0;
            }
            return;
        }
        if (GameScreen.state == 4) {
            // Any key clears the confirm flag, so only the confirm keys below leave it set for
            // checkCode.
            GameScreen.enterPressed = false;
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                // A fourth digit resets all three places to '*' and is itself dropped.
                if (GameScreen.inputIndex == 3) {
                    GameScreen.inputIndex = 0;
                    GameScreen.codeInput[2] = '*';
                    GameScreen.codeInput[1] = (GameScreen.codeInput[0] = '*');
                }
                else {
                    // The key code is stored as its digit character.
                    GameScreen.codeInput[GameScreen.inputIndex++] = (char)keyCode;
                }
                return;
            }
            if (keyCode == 21 || keyCode == 20) {
                GameScreen.enterPressed = true;
                return;
            }
            if (keyCode == 22) {
                // Back steps the cursor, then blanks that place: '94' with the cursor on the third
                // place becomes '9**'.
                if (GameScreen.inputIndex > 0) {
                    --GameScreen.inputIndex;
                }
                GameScreen.codeInput[GameScreen.inputIndex] = '*';
                return;
            }
        }
        else {
            // Digit keys act as a pad: '1', '2', '3' up; '3', '6', '9' right; '1', '4', '7' left;
            // '7', '8', '9' down; '5' enter. Corner keys set two directions. Codes 1, 2, 5, 6,
            // 20, 21 and 22 are raw key codes.
            if (keyCode == 1 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
                // A corner key sets two flags at once, so '1' moves up and left together.
                GameScreen.upPressed = true;
            }
            if (keyCode == 5 || keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9) {
                GameScreen.rightPressed = true;
            }
            if (keyCode == 2 || keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == KEY_NUM7) {
                GameScreen.leftPressed = true;
            }
            if (keyCode == 6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
                GameScreen.downPressed = true;
            }
            if (keyCode == 21 || keyCode == KEY_NUM5 || keyCode == 20) {
                GameScreen.enterPressed = true;
            }
            if (keyCode == 22) {
                GameScreen.clearPressed = true;
            }
            if (keyCode == KEY_NUM0) {
                GameScreen.zeroPressed = true;
            }
        }
    }

    /**
     * Uses the same key mapping as keyPressed in every state, so releasing a key clears each flag
     * it set; a corner key clears both of its directions.
     */
    @Override
    public void keyReleased(final int keyCode) {
        if (keyCode == 1 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
            GameScreen.upPressed = false;
        }
        if (keyCode == 5 || keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9) {
            GameScreen.rightPressed = false;
        }
        if (keyCode == 2 || keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == KEY_NUM7) {
            GameScreen.leftPressed = false;
        }
        if (keyCode == 6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
            GameScreen.downPressed = false;
        }
        if (keyCode == 21 || keyCode == KEY_NUM5 || keyCode == 20) {
            GameScreen.enterPressed = false;
        }
        if (keyCode == 22) {
            GameScreen.clearPressed = false;
        }
        if (keyCode == KEY_NUM0) {
            GameScreen.zeroPressed = false;
        }
    }

    public void playerUpdate(final Player player, final String event, final Object eventData) {
        // When a player ends or stops, it is released; if it is the current one, soundPriority is
        // cleared, so any sound may start next.
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
            player.deallocate();
            // A stop from a sound that has already been replaced does not clear the newer sound's
            // priority, because currentPlayer has moved on.
            if (player == this.players[this.currentPlayer]) {
                GameScreen.soundPriority = 0;
            }
        }
    }

    void prepareGame() {
    }

    public void playSound(final int sound) {
        // flags[0] is the sound option. soundPriority holds the priority of the sound playing (0 if
        // none), so a sound starts only if its own is at least that. While sound 1
        // (8) plays, sound 0 (1) is refused and sound 2 (8) cuts in.
        if (!GameScreen.flags[0] || GameScreen.soundPriority > this.soundPriorities[sound]) {
            return;
        }
        try {
            // A non-zero priority means a sound is playing, so its player is released before the
            // new one starts; currentPlayer and soundPriority change only once start has
            // succeeded.
            if (GameScreen.soundPriority != 0) {
                this.players[this.currentPlayer].deallocate();
            }
            this.players[sound].prefetch();
            this.players[sound].start();
            this.currentPlayer = sound;
            GameScreen.soundPriority = this.soundPriorities[sound];
        }
        catch (Exception ex) {
            System.out.println("Playing error:  " + ex);
            // After a failure, priority drops to 0 so later sounds are not blocked.
            GameScreen.soundPriority = 0;
        }
    }

    /**
     * Creates one MIDI player per resource named /0 to /9, realizes each up front, registers this
     * canvas as its listener and sets volume 40 on the 0 to 100 scale. Loading stops at the first
     * failure, leaving the later players unset.
     */
    public void loadSounds() {
        int i = 0;
        try {
            while (i < GameScreen.soundCount) {
                final InputStream stream = this.getClass().getResourceAsStream("/" + i);
                this.players[i] = Manager.createPlayer(stream, "audio/midi");
                this.players[i].realize();
                this.players[i].addPlayerListener(this);
                ((VolumeControl)this.players[i].getControl("VolumeControl")).setLevel(40);
                ++i;
            }
        }
        catch (Exception ex) {
            System.out.println("Err in load sound " + ex + " " + i);
            ex.printStackTrace();
        }
    }
}
