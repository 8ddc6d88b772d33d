/*
 * Runs one level of a side-scrolling platform game. It loads sprites and a level file, keeps every
 * game object in parallel static arrays indexed by a pooled slot number, and updates and draws
 * those objects each frame. loadLevel fills the object pool and the collision tables: blocks,
 * platforms, pit tiles and hazard spans. updateObjects is called once per frame: it moves the
 * player through updatePlayer and moves the particles, runs a per-type state machine for each
 * active object, and then moves the camera. drawObjects records which objects are on screen in
 * objVisible, and the next updateObjects uses that flag to skip most off-screen objects, so
 * updates depend on the latest draw. Code throughout treats object index 0 as the player, and
 * collisions read per-frame rectangles out of spriteData.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the sprites, tables and pool loaded by any instance are shared.
 * gameCanvas must be set before updateObjects, addScore or showPopup run, because they call it.
 */
public class GameLevel {
    public static GameScreen gameCanvas;
    public static Random random = new Random();
    /**
     * Incremented once per updateObjects call in play state. Animations test its bits: for
     * example, (frameCounter >> 2) & 1 flips every 4 frames and (frameCounter >> 3) & 1 flips
     * every 8.
     */
    public static int frameCounter = 0;
    public static Image eyeImage;
    public static Image profFaceImage;
    /**
     * Indexed by particle type, in the order the constructor loads them (star, feather, hit,
     * bstar). drawObjects also draws slot 3 over the player in state 5.
     */
    public static Sprite[] effectSprites = new Sprite[4];
    public static Sprite explosionSprite;
    public static Sprite babaHandSprite;
    /**
     * Indexed by object type. Slot 17 is never loaded: type 17 objects are drawn as characters
     * from texts and must not reach sprites[17].
     */
    public static Sprite[] sprites = new Sprite[28];
    /**
     * Whole-image width and height from bytes 2 and 3 of each .bin header. Used to centre effects,
     * such as the explosion over type 23 and the feathers of type 8.
     */
    public static byte[] spriteWidths = new byte[28];
    public static byte[] spriteHeights = new byte[28];
    /**
     * Frame data of each type's .bin file after its 7-byte header. Collision code treats
     * spriteData[type][frame] as an offset and reads the frame's first rectangle (x, y, width,
     * height) at offset + 1 to offset + 4; overlapsPlayer reads a second rectangle at offset + 5.
     * All coordinates are relative to objX and objY.
     */
    public static byte[][] spriteData = new byte[28][];
    /**
     * Pool capacity: a slot number from 0 to 199 names one object across all the obj arrays.
     */
    public static final int MAX_OBJECTS = 200;
    public static int[] objType = new int[MAX_OBJECTS];
    public static int[] objX = new int[MAX_OBJECTS];
    public static int[] objY = new int[MAX_OBJECTS];
    public static int[] objVelX = new int[MAX_OBJECTS];
    public static int[] objVelY = new int[MAX_OBJECTS];
    public static int[] objFrame = new int[MAX_OBJECTS];
    /**
     * The meaning depends on the type, and some types keep other data here. Type 2 keeps the type
     * of the object it releases. A type 17 character keeps the slot of its controlling type 12, or
     * -1 once it may be drawn.
     */
    public static int[] objState = new int[MAX_OBJECTS];
    /**
     * A countdown or counter for most types, but it also holds data: a type 17 character's rest y,
     * and, for a hidden type 21, the slot of the type 21 it waits on.
     */
    public static int[] objTimer = new int[MAX_OBJECTS];
    /**
     * Written by drawObjects. updateObjects skips objects whose flag is false, except types 3, 8
     * and 9.
     */
    public static boolean[] objVisible = new boolean[MAX_OBJECTS];
    /**
     * For the player, true means facing left; for type 15, true marks a thrown jaw rather than a
     * pickup.
     */
    public static boolean[] objFlag = new boolean[MAX_OBJECTS];
    // Aliases sharing storage with the per-object arrays above
    public static int[] objMinX = objVelX;
    public static int[] objMaxX = objVelY;
    /**
     * objTextIndex is objFrame: a type 17 character keeps the index of its text in its frame
     * slot. This is why drawObjects handles type 17 before any sprite frame is used.
     */
    public static int[] objTextIndex = objFrame;
    public static int[] objCharIndex = objVelX;
    /**
     * Slots of live objects in positions 0 to activeCount - 1. releaseObject fills a gap with the
     * last entry, so the order from loadLevel's sort is not kept as objects come and go.
     */
    public static int[] activeList = new int[MAX_OBJECTS];
    /**
     * Stack of unused slots, with freeTop pointing at the top. It is filled in descending order,
     * so the first spawn after a reset pops slot 0, the next slot 1, and so on; the player is slot
     * 0 when it is the first object spawned.
     */
    public static int[] freeList = new int[MAX_OBJECTS];
    public static int freeTop;
    public static int activeCount;
    /**
     * The player's own position and speed, copied into objX[0] and the other slot 0 fields each
     * frame. The y axis is in sixteenths of a pixel, so the jump speed of -116 is about -7.25 px
     * per frame.
     */
    public static int playerX;
    public static int playerY16;
    public static int playerVelX;
    public static int playerVelY16;
    /**
     * Caches of the last block, platform and pit tile the player touched. findBlock, findPlatform
     * and findTile test the cached entry first. inHazard also reads lastBlockIndex to tell whether
     * the player is on the floor block.
     */
    public static int lastBlockIndex = 0;
    public static int lastPlatformIndex = 0;
    public static int lastTileIndex = 0;
    public static int noneIndex = -1;
    /**
     * -1 means no pit. Otherwise it holds the bottom of the pit tile the player is falling into.
     */
    public static int pitBottom = -1;
    /**
     * Frames left after a hit during which killPlayer returns at once and the player blinks. It is
     * set to 40 when state 5 ends without losing a life.
     */
    public static int cooldown = 0;
    public static int lives;
    public static int health;
    public static int score;
    /**
     * Points since the last extra life. addScore takes 5000 off it for each life it grants.
     */
    public static int scoreRemainder;
    public static int jaws;
    public static int startX;
    public static int startY;
    /**
     * Remaining frames of the player's attack. updatePlayer derives the attack frames 5 and 6 from
     * it.
     */
    public static int attackTimer;
    /**
     * Set when the player lands on a block and cleared by a first bounce off a type 4. Type 4 uses
     * it to tell two bounces in a row off itself from a bounce after touching ground.
     */
    public static boolean landedFlag = false;
    /**
     * Up to 100 short-lived effects in parallel arrays, live in positions 0 to particleCount - 1.
     */
    public static int[] particleX = new int[100];
    public static int[] particleY = new int[100];
    public static int[] particleVelX = new int[100];
    public static int[] particleVelY = new int[100];
    public static int[] particleAge = new int[100];
    public static int[] particleType = new int[100];
    public static int particleCount;
    /**
     * One-way ledges that are landed on from above. After loadLevel they hold the file's blocks,
     * then one copy of each platform top, then as the last entry a floor spanning the whole level.
     */
    public static short[] blockLeft;
    public static short[] blockRight;
    public static short[] blockTop;
    public static int blockCount = 0;
    /**
     * Number of block records read from the file, so platform tops and the floor sit at this index
     * and above. Type 7 falls through the entries below it, except in level 4.
     */
    public static int groundBlockCount = 0;
    /**
     * Solid rectangles. They stop horizontal movement of the player and of types 3 and 9, and they
     * stop the player's head from below.
     */
    public static short[] platformLeft;
    public static short[] platformTop;
    public static short[] platformRight;
    public static short[] platformBottom;
    public static int platformCount = 0;
    /**
     * Pit rectangles; touching one sends the player into the falling state 8.
     */
    public static short[] tileLeft;
    public static short[] tileTop;
    public static short[] tileRight;
    public static short[] tileBottom;
    public static int tileCount = 0;
    /**
     * Horizontal spans of the floor where the player slides instead of stopping at once. inHazard
     * checks them only while the player stands on the floor.
     */
    public static short[] hazardLeft;
    public static short[] hazardRight;
    public static int hazardCount = 0;
    public static boolean levelDone = false;
    /**
     * Draw order key per type for loadLevel's sort. Smaller values end up earlier in activeList,
     * and because drawObjects walks the list backwards they are drawn later, on top. Types 7 and
     * 17 have 0.
     */
    public static int[] typePriority = {1, 10, 35, 5, 7, 50, 40, 0, 30, 6, 10, 10, 10, 10, 9, 11, 11, 0, 60, 5, 4, 20, 20, 2, 60, 2, 9, 50};
    /**
     * Types that an ordinary type 12 can act as when the player takes it.
     */
    public static int[] transformTypes = {13, 1, 10, 11};
    /**
     * Strings from the level file, one byte per character; each type 17 object draws one character
     * of one string.
     */
    public static byte[][] texts;
    public static boolean firstUpdate;
    Random randomGen = new Random();

    /**
     * Loads every image, sprite and collision file into the static tables and resets the object
     * pool. Slot 17 gets neither a sprite nor data. An exception ends loading silently, leaving
     * the remaining slots null.
     */
    public GameLevel() {
        try {
            eyeImage = Image.createImage("/eye.png");
            profFaceImage = Image.createImage("/prof_face.png");
            explosionSprite = new Sprite("expl");
            babaHandSprite = new Sprite("baba_hand");
            effectSprites[0] = new Sprite("star");
            effectSprites[1] = new Sprite("feather");
            effectSprites[2] = new Sprite("hit");
            effectSprites[3] = new Sprite("bstar");
            sprites[0] = new Sprite("billy");
            sprites[1] = new Sprite("heart");
            sprites[2] = new Sprite("trash");
            sprites[3] = new Sprite("boy");
            sprites[4] = new Sprite("worker");
            sprites[5] = new Sprite("cloud");
            sprites[6] = new Sprite("girl");
            sprites[7] = new Sprite("pot");
            sprites[8] = new Sprite("crow");
            sprites[9] = new Sprite("men");
            sprites[13] = new Sprite("banan");
            sprites[11] = new Sprite("glass");
            sprites[10] = new Sprite("food");
            sprites[12] = new Sprite("quest");
            sprites[14] = new Sprite("trener");
            sprites[15] = new Sprite("jaw");
            sprites[16] = new Sprite("life");
            sprites[18] = new Sprite("brick");
            sprites[19] = new Sprite("drops");
            sprites[20] = new Sprite("smoke");
            sprites[21] = new Sprite("rat");
            sprites[22] = new Sprite("prof");
            sprites[23] = new Sprite("retort");
            sprites[24] = new Sprite("door");
            sprites[25] = new Sprite("book");
            sprites[26] = new Sprite("baba");
            sprites[27] = new Sprite("safe");
            loadSpriteData(0, "billy.bin");
            loadSpriteData(1, "heart.bin");
            loadSpriteData(2, "trash.bin");
            loadSpriteData(3, "boy.bin");
            loadSpriteData(4, "worker.bin");
            loadSpriteData(5, "cloud.bin");
            loadSpriteData(6, "girl.bin");
            loadSpriteData(7, "pot.bin");
            loadSpriteData(8, "crow.bin");
            loadSpriteData(9, "men.bin");
            loadSpriteData(13, "banan.bin");
            loadSpriteData(11, "glass.bin");
            loadSpriteData(10, "food.bin");
            loadSpriteData(12, "quest.bin");
            loadSpriteData(14, "trener.bin");
            loadSpriteData(15, "jaw.bin");
            loadSpriteData(16, "life.bin");
            loadSpriteData(18, "brick.bin");
            loadSpriteData(19, "drops.bin");
            loadSpriteData(20, "smoke.bin");
            loadSpriteData(21, "rat.bin");
            loadSpriteData(22, "prof.bin");
            loadSpriteData(23, "retort.bin");
            loadSpriteData(24, "door.bin");
            loadSpriteData(25, "book.bin");
            loadSpriteData(26, "baba.bin");
            loadSpriteData(27, "safe.bin");
            // Same pool reset as loadLevel: the next object spawned takes slot 0.
            for (int i = 0; i < MAX_OBJECTS; i++) {
                freeList[i] = MAX_OBJECTS - 1 - i;
            }
            freeTop = MAX_OBJECTS - 1;
            activeCount = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Pops a free slot, appends it to activeList and clears its motion, frame, state, timer and
     * flag. objVisible keeps its old value until the next drawObjects. Spawning type 0 also resets
     * the player's own fields, converting y to sixteenths: y << 4 turns 100 into 1600.
     */
    public int spawnObject(int type, int x, int y) {
        int idx = freeList[freeTop--];
        activeList[activeCount++] = idx;
        objType[idx] = type;
        objX[idx] = x;
        objY[idx] = y;
        objVelX[idx] = 0;
        objVelY[idx] = 0;
        objFrame[idx] = 0;
        objState[idx] = 0;
        objTimer[idx] = 0;
        objFlag[idx] = false;
        if (type == 0) {
            playerX = x;
            playerY16 = y << 4;
            playerVelX = 0;
            playerVelY16 = 0;
        }
        return idx;
    }

    /**
     * Takes a position in activeList, not an object index. The freed slot goes back on the free
     * stack and the last active entry moves into the gap. updateObjects walks activeList from the
     * end, so the moved entry has already been updated that frame and is not run twice. The
     * object's array data is left in place.
     */
    public int releaseObject(int slot) {
        int idx = activeList[slot];
        activeList[slot] = activeList[--activeCount];
        freeList[++freeTop] = idx;
        return slot;
    }

    /**
     * Linear search for an object index. Returns that index when it was active and is now
     * released, and -1 when it is not found.
     */
    public int releaseIfActive(int idx) {
        for (int i = 0; i < activeCount; i++) {
            if (activeList[i] == idx) {
                releaseObject(i);
                return idx;
            }
        }
        return -1;
    }

    /**
     * Reads a .bin resource: one ignored byte, the width, the height, a 32-bit little-endian
     * length, then that many bytes of frame data. For example, length bytes 0x10 0x01 0x00 0x00
     * give 272 bytes. Any exception leaves the slot's data unset.
     */
    public void loadSpriteData(int idx, String file) {
        try {
            InputStream is = getClass().getResourceAsStream("/" + file);
            is.read();
            spriteWidths[idx] = (byte) is.read();
            spriteHeights[idx] = (byte) is.read();
            int len = is.read() | (is.read() << 8) | (is.read() << 16) | (is.read() << 24);
            spriteData[idx] = new byte[len];
            is.read(spriteData[idx]);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Puts the game-wide counters back to their start values. Of these, loadLevel resets only
     * pitBottom, so lives, health, score and jaws carry over from level to level.
     */
    public void resetCounters() {
        frameCounter = 0;
        attackTimer = 0;
        cooldown = 0;
        pitBottom = -1;
        // jaws at 1 allows one throw; health is the hit count that killPlayer and respawnPlayer
        // use.
        lives = 3;
        health = 3;
        score = 0;
        scoreRemainder = 0;
        jaws = 1;
    }

    /**
     * Rebuilds the object pool and all collision tables from a level resource made of
     * little-endian 16-bit values. The file order is: block count, platform count, floor y,
     * blocks, platforms, texts, objects, pit tiles, hazard spans. A read failure stops loading at
     * that point with whatever was built so far, and the priority sort still runs.
     */
    public void loadLevel() {
        pitBottom = -1;
        // Clears popups and particles and frees every slot, so the level's first object takes slot
        // 0.
        GameScreen.spriteCount = 0;
        particleCount = 0;
        for (int i = 0; i < MAX_OBJECTS; i++) {
            freeList[i] = MAX_OBJECTS - 1 - i;
        }
        freeTop = MAX_OBJECTS - 1;
        activeCount = 0;
        try {
            blockLeft = null;
            blockRight = null;
            blockTop = null;
            platformLeft = null;
            platformTop = null;
            platformRight = null;
            platformBottom = null;
            hazardLeft = null;
            hazardRight = null;
            System.gc();
            // The resource name is built from the level number: level 2 reads /l2.blv.
            InputStream is = getClass().getResourceAsStream("/l" + GameScreen.level + ".blv");
            blockCount = readShort(is);
            // The count in the file includes the floor, which has no record of its own, so only
            // blockCount - 1 block records follow.
            groundBlockCount = blockCount - 1;
            platformCount = readShort(is);
            // Room for the file blocks, one top per platform and the floor. For example, a block
            // count of 4 and 2 platforms give 6 entries: blocks 0 to 2, platform tops 3 and 4, and
            // the floor at 5.
            blockLeft = new short[blockCount + platformCount];
            blockRight = new short[blockCount + platformCount];
            blockTop = new short[blockCount + platformCount];
            short bottomY = readShort(is);
            for (int i = 0; i < blockCount - 1; i++) {
                blockLeft[i] = readShort(is);
                blockRight[i] = readShort(is);
                blockTop[i] = readShort(is);
            }
            platformLeft = new short[platformCount];
            platformTop = new short[platformCount];
            platformRight = new short[platformCount];
            platformBottom = new short[platformCount];
            for (int i = 0; i < platformCount; i++) {
                platformLeft[i] = readShort(is);
                platformTop[i] = readShort(is);
                platformRight[i] = readShort(is);
                platformBottom[i] = readShort(is);
            }
            // Platform tops also act as blocks to stand on
            for (int i = 0; i < platformCount; i++) {
                blockTop[(i + blockCount) - 1] = platformTop[i];
                blockLeft[(i + blockCount) - 1] = platformLeft[i];
                blockRight[(i + blockCount) - 1] = platformRight[i];
            }
            blockCount += platformCount;
            // The floor goes last, at the file's floor y, and reaches 100 px beyond both ends of
            // the level.
            blockTop[blockCount - 1] = bottomY;
            blockLeft[blockCount - 1] = -100;
            blockRight[blockCount - 1] = (short) (TileMap.pixelWidth + 100);
            // The player's block cache starts on the floor.
            lastBlockIndex = blockCount - 1;
            short textCount = readShort(is);
            // Each text is a length followed by that many raw bytes.
            texts = new byte[textCount][];
            for (int i = 0; i < textCount; i++) {
                short strLen = readShort(is);
                texts[i] = new byte[strLen];
                is.read(texts[i], 0, strLen);
            }
            System.gc();
            short objCount = readShort(is);
            // Each record is x, y and type. Some types carry extra values that are read in the
            // branches below, so every branch must read exactly its type's extras or all later
            // records are misaligned.
            for (int i = 0; i < objCount; i++) {
                short ox = readShort(is);
                short oy = readShort(is);
                short otype = readShort(is);
                // A text record becomes one type 17 object per character, 10 px apart. With mode
                // 0, a type 12 in state 6 is spawned first and each character stores its slot in
                // objState, which keeps the text hidden until that type 12 is taken. Any other
                // mode stores -1, and the text shows at once.
                if (otype == 17) {
                    short textIdx = readShort(is);
                    short textMode = readShort(is);
                    int controlIdx = -1;
                    if (textMode == 0) {
                        controlIdx = spawnObject(12, ox, oy);
                        objState[controlIdx] = 6;
                    }
                    // Each character keeps its rest y in objTimer. Even characters start up to 4
                    // px above it moving down, odd ones below it moving up, so neighbouring
                    // characters bob out of step around the baseline.
                    for (int j = 0; j < texts[textIdx].length; j++) {
                        int ci = spawnObject(otype, ox + (j * 10), oy);
                        objTextIndex[ci] = textIdx;
                        objCharIndex[ci] = j;
                        objTimer[ci] = oy;
                        objState[ci] = controlIdx;
                        if ((j & 1) == 0) {
                            objY[ci] = objTimer[ci] - randomInt(5);
                            objVelY[ci] = randomInt(3);
                        } else {
                            objY[ci] = objTimer[ci] + randomInt(5);
                            objVelY[ci] = -randomInt(3);
                        }
                    }
                } else {
                    int idx = spawnObject(otype, ox, oy);
                    // The player starts airborne (state 3), and its start point is kept for
                    // respawnPlayer.
                    if (otype == 0) {
                        objState[idx] = 3;
                        startX = ox;
                        startY = oy;
                    } else if (otype == 3) {
                        objState[idx] = 2;
                    } else if (otype == 24) {
                        // A type 24 starts idle, with 20 to 29 frames before it first opens.
                        objState[idx] = 6;
                        objTimer[idx] = 20 + randomInt(10);
                    } else if (otype == 8) {
                        // Patrols between its start x (objMinX) and the extra value (objMaxX),
                        // starting to the right. Both share storage with the velocity arrays.
                        objMaxX[idx] = readShort(is);
                        objMinX[idx] = ox;
                        objState[idx] = 2;
                    } else if (otype == 20) {
                        // The extra value picks the direction: nonzero moves left (state 1), zero
                        // moves right (state 2). objVelX keeps the start x to return to after each
                        // pass.
                        objState[idx] = readShort(is) != 0 ? 1 : 2;
                        objVelX[idx] = objX[idx];
                    } else if (otype == 21) {
                        // Outside level 4, a second type 21 is spawned hidden at the same point,
                        // with objTimer holding the first one's slot; it becomes active once the
                        // first is knocked out.
                        if (GameScreen.level != 4) {
                            int rat = spawnObject(otype, ox, oy);
                            objState[rat] = 6;
                            objTimer[rat] = idx;
                        }
                    } else if (otype == 2) {
                        // The extra value is the type of the object this type 2 releases.
                        objState[idx] = readShort(is);
                    } else if (otype == 4) {
                        // objVelX counts the bounces the player may still take off this type 4: 2
                        // when ready, 1 after one bounce, 0 after it has given out a jaw.
                        objVelX[idx] = 2;
                    } else if (otype == 6) {
                        if (GameScreen.level == 2) {
                            objFrame[idx] = 1;
                        } else {
                            objFrame[idx] = 0;
                        }
                    } else if (otype == 9) {
                        // Spawns two more at +10 and +20 px. The three link into a ring through
                        // objVelY (first to second, second to third, third to first), and each
                        // starts with a hit count of 3 in objVelX.
                        objState[idx] = 1;
                        int idx2 = spawnObject(otype, ox + 10, oy);
                        int idx3 = spawnObject(otype, ox + 20, oy);
                        objState[idx2] = 1;
                        objState[idx3] = 1;
                        objVelY[idx] = idx2;
                        objVelY[idx2] = idx3;
                        objVelY[idx3] = idx;
                        objVelX[idx] = 3;
                        objVelX[idx2] = 3;
                        objVelX[idx3] = 3;
                    } else if (otype == 18) {
                        // A nonzero extra value makes it a shaking block in state 9; zero leaves
                        // it still.
                        objState[idx] = readShort(is) == 0 ? 0 : 9;
                    }
                }
            }
            tileCount = readShort(is);
            // Tile and platform caches restart at the first entry for the new tables.
            lastTileIndex = 0;
            lastPlatformIndex = 0;
            tileLeft = new short[tileCount];
            tileTop = new short[tileCount];
            tileRight = new short[tileCount];
            tileBottom = new short[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileLeft[i] = readShort(is);
                tileTop[i] = readShort(is);
                tileRight[i] = readShort(is);
                tileBottom[i] = readShort(is);
            }
            hazardCount = readShort(is);
            hazardLeft = new short[hazardCount];
            hazardRight = new short[hazardCount];
            for (int i = 0; i < hazardCount; i++) {
                hazardLeft[i] = readShort(is);
                hazardRight[i] = readShort(is);
            }
            is.close();
            is = null;
            System.gc();
        } catch (Exception e2) {
        }
        // Sort active objects by draw priority
        for (int i = 0; i < activeCount; i++) {
            for (int j = i + 1; j < activeCount; j++) {
                // Exchange sort by typePriority; objects spawned later are appended unsorted.
                // Example: a type 0 (priority 1) ahead of a type 17 (priority 0) is swapped behind
                // it, so the character draws after the player.
                if (typePriority[objType[activeList[i]]] > typePriority[objType[activeList[j]]]) {
                    int tmp = activeList[i];
                    activeList[i] = activeList[j];
                    activeList[j] = tmp;
                }
            }
        }
    }

    /**
     * Draws objects from the end of activeList to the front, and records in objVisible which ones
     * are inside the 176 by 182 view. Off-screen objects are skipped, except the player, which
     * always counts as visible, and an exploding type 23. Particles are drawn last, over all
     * objects.
     */
    public void drawObjects(Graphics g) {
        int sx = TileMap.scrollX;
        int sy = TileMap.scrollY;
        g.setColor(0x00FF00);
        for (int i = activeCount - 1; i >= 0; i--) {
            int idx = activeList[i];
            int type = objType[idx];
            if (type == 17) {
                // A character is treated as an 8 by 8 box. It is shown only when it is on screen
                // and its objState is -1, meaning it has no controller or its type 12 has been
                // taken.
                if (objX[idx] + 8 <= sx || objX[idx] >= 176 + sx || objY[idx] + 8 <= sy || objY[idx] >= sy + 182 || objState[idx] != -1) {
                    objVisible[idx] = false;
                    continue;
                } else {
                    objVisible[idx] = true;
                }
            } else if (type == 23 && objState[idx] == 10) {
                objVisible[idx] = true;
            } else if ((objX[idx] + sprites[type].width[getFrameIndex(idx)] > sx && objX[idx] < 176 + sx && objY[idx] + sprites[type].height[getFrameIndex(idx)] > sy && objY[idx] < sy + 182) || type == 0) {
                objVisible[idx] = true;
            } else {
                objVisible[idx] = false;
                continue;
            }
            if (type == 23 && objState[idx] == 10) {
                // Centres the explosion on the type 23 image, using explosion frame 4's size.
                // Example: an image width of 16 and a frame 4 width of 32 put the explosion at
                // objX + 8 - 16 - sx.
                explosionSprite.setPosition((objX[idx] + (spriteWidths[23] >> 1)) - (explosionSprite.width[4] >> 1) - sx, (objY[idx] + (spriteHeights[23] >> 1)) - (explosionSprite.height[4] >> 1) - sy);
                explosionSprite.setFrame(objFrame[idx]);
                explosionSprite.draw(g);
            } else if ((type != 20 || objTimer[idx] <= 0) && (type != 21 || objState[idx] != 6)) {
                if (type == 17) {
                    // Each character is drawn twice: black, then yellow one pixel up and to the
                    // left.
                    char ch = (char) texts[objTextIndex[idx]][objCharIndex[idx]];
                    g.setFont(MenuScreen.largeFont);
                    g.setColor(0);
                    g.drawChar(ch, objX[idx] - sx, objY[idx] - sy, 0);
                    g.setColor(0xFFFF00);
                    g.drawChar(ch, (objX[idx] - sx) - 1, (objY[idx] - sy) - 1, 0);
                } else {
                    sprites[type].setFrame(getFrameIndex(idx));
                    // A type 24 in state 6 is not drawn at all, and neither are the extras below
                    // for it.
                    if (type != 24 || objState[idx] != 6) {
                        // A shaking type 18 always uses frame 0. Its shift grows with |objTimer|:
                        // 1 up to 15, then |objTimer| - 15 up to 5 at 20, then 6. Example:
                        // objTimer -18 gives 3.
                        if (type == 18 && objState[idx] == 9) {
                            sprites[type].setPosition(objX[idx] - sx, objY[idx] - sy);
                            sprites[type].setFrame(0);
                            int numShifts = Math.abs(objTimer[idx]);
                            if (numShifts > 20) {
                                numShifts = 6;
                            } else if (numShifts <= 15) {
                                numShifts = 1;
                            } else {
                                numShifts -= 15;
                            }
                            sprites[type].drawShifted(g, -numShifts);
                        } else if (type == 4 || type == 6) {
                            if (objState[idx] != 6) {
                                int dropOffset = Math.abs(objVelY[idx]);
                                if (type == 4) {
                                    if (dropOffset < 40) {
                                        dropOffset = 0;
                                    } else {
                                        dropOffset -= 40;
                                    }
                                    sprites[type].setPosition(objX[idx] - sx, (objY[idx] - sy) + dropOffset);
                                    sprites[type].drawShifted(g, (objY[idx] + sprites[type].height[0]) - sy);
                                } else {
                                    if (dropOffset < 10) {
                                        dropOffset = 0;
                                    } else {
                                        dropOffset -= 10;
                                    }
                                    sprites[type].setPosition(objX[idx] - sx, (objY[idx] - sy) + dropOffset);
                                    sprites[type].drawShifted(g, (objY[idx] + sprites[type].height[1]) - sy);
                                }
                            }
                        } else {
                            sprites[type].setPosition(objX[idx] - sx, objY[idx] - sy);
                            // Blink the player while invulnerable
                            if (type == 0 && cooldown > 0 && ((frameCounter >> 2) & 1) == 0) {
                                continue;
                            }
                            // While pitBottom is set, the player is drawn through drawShifted with
                            // the pit bottom's screen y.
                            if (type == 0 && pitBottom != -1) {
                                sprites[type].drawShifted(g, pitBottom - sy);
                            } else {
                                sprites[type].draw(g);
                            }
                            // In state 5, effect sprite 3 is drawn 8 px below the player's top at
                            // the frame's x offset, and its frame changes every 4 timer ticks.
                            if (type == 0 && objState[idx] == 5) {
                                effectSprites[3].setPosition((objX[idx] - sx) + sprites[0].posX[getFrameIndex(0)], (objY[idx] - sy) + 8);
                                effectSprites[3].setFrame((objTimer[idx] >> 2) & 1);
                                effectSprites[3].draw(g);
                            }
                        }
                        if (type == 14) {
                            // State 7 draws one arc for each i from objTimer to 9, 20 px wide with
                            // height (10 - i) * 8, starting further left as i falls. Example:
                            // objTimer 7 gives arcs of height 24, 16 and 8 whose left edges are
                            // 24, 16 and 8 px left of the object.
                            if (objState[idx] == 7) {
                                g.setColor(0xFFFFFF);
                                for (int i2 = objTimer[idx]; i2 < 10; i2++) {
                                    int arcHeight = (10 - i2) << 3;
                                    g.drawArc((objX[idx] - ((10 - i2) << 3)) - sx, ((objY[idx] + 6) - (arcHeight >> 1)) - sy, 20, arcHeight, 135, 90);
                                }
                            } else if (objState[idx] == 6 && objFrame[idx] == 3 && ((frameCounter >> 2) & 7) == 0) {
                                g.drawImage(eyeImage, (objX[idx] - sx) + 11, (objY[idx] - sy) + 12, 0);
                            }
                        } else if (type == 22 && objState[idx] == 6 && objFrame[idx] == 3 && ((frameCounter >> 2) & 7) == 0) {
                            g.drawImage(profFaceImage, (objX[idx] - sx) + 8, (objY[idx] - sy) + 13, 0);
                        } else if (type == 26 && objState[idx] == 6 && objFrame[idx] == 4) {
                            babaHandSprite.setPosition((objX[idx] + 7) - sx, (objY[idx] + 14) - sy);
                            if (((frameCounter >> 2) & 1) == 0) {
                                babaHandSprite.setFrame(0);
                            } else {
                                babaHandSprite.setFrame(1);
                            }
                            babaHandSprite.draw(g);
                        } else if (type == 24) {
                            if (objState[idx] == 0) {
                                sprites[3].setFrame(((objTimer[idx] >> 1) & 3) + 4);
                                int x = 23 - (((10 - objTimer[idx]) * 23) / 10);
                                int y = 10 + (((10 - objTimer[idx]) * 14) / 10);
                                sprites[3].drawWithin(g, (objX[idx] + x) - sx, (objY[idx] + y) - sy, (objX[idx] - sx) + 23);
                            } else {
                                sprites[3].setFrame((objTimer[idx] >> 1) & 3);
                                int x = 23 - ((objTimer[idx] * 23) / 10);
                                int y = 10 + ((objTimer[idx] * 14) / 10);
                                sprites[3].drawWithin(g, (objX[idx] + x) - sx, (objY[idx] + y) - sy, (objX[idx] - sx) + 23);
                            }
                        }
                    }
                }
            }
        }
        drawParticles(g);
    }

    /**
     * Adds points, grants a life when scoreRemainder reaches 5000, shows the number as a screen
     * popup at the given level position and can add 5 sparkles. Example: a remainder of 4900 plus
     * 130 leaves 30 and gives one extra life.
     */
    public void addScore(int ax, int ay, int points, boolean burst) {
        score += points;
        scoreRemainder += points;
        // Extra life every 5000 points
        if (scoreRemainder >= 5000) {
            scoreRemainder -= 5000;
            lives++;
            // The life popup is placed 10 px below slot 0's top.
            showPopup(objX[0], objY[0] + 10, "", sprites[16]);
            gameCanvas.playSound(4);
        }
        gameCanvas.addSprite(ax - TileMap.scrollX, ay - TileMap.scrollY, Integer.toString(points), 0x0AFA09, null);
        if (burst) {
            spawnSparkles(ax, ay);
        }
    }

    /**
     * Converts level coordinates to screen coordinates for the canvas popup, then adds sparkles at
     * the level position.
     */
    public void showPopup(int x, int y, String str, Sprite img) {
        gameCanvas.addSprite(x - TileMap.scrollX, y - TileMap.scrollY, str, 0x00FFFF, img);
        spawnSparkles(x, y);
    }

    /**
     * Moves each particle, applies its type's rule and removes it once its age passes 6. Ages
     * start at or below zero, so the lifetime comes from spawnParticle: type 0 lives 13 updates,
     * type 2 lives 7 and the others 37 to 56.
     */
    public static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            particleX[i] = particleX[i] + particleVelX[i];
            particleY[i] = particleY[i] + particleVelY[i];
            if (particleType[i] == 1) {
                // Type 1 falls, gaining 1 px per frame of speed up to at most 4.
                if (particleVelY[i] < 4) {
                    particleVelY[i] = particleVelY[i] + 1;
                }
            } else if (particleType[i] == 0) {
                // Type 0 jitters by -1, 0 or 1 px on each axis on top of its speed.
                particleX[i] = particleX[i] + (randomInt(3) - 1);
                particleY[i] = particleY[i] + (randomInt(3) - 1);
            }
            particleAge[i] = particleAge[i] + 1;
            if (particleAge[i] > 6) {
                // The last particle is copied into slot i and the count drops. The loop then moves
                // on, so the copied particle skips its update this frame.
                particleX[i] = particleX[particleCount - 1];
                particleY[i] = particleY[particleCount - 1];
                particleVelX[i] = particleVelX[particleCount - 1];
                particleVelY[i] = particleVelY[particleCount - 1];
                particleAge[i] = particleAge[particleCount - 1];
                particleType[i] = particleType[particleCount - 1];
                particleCount--;
            }
        }
    }

    /**
     * Draws each particle with the effect sprite of its type, converting level coordinates to
     * screen coordinates.
     */
    public static void drawParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++) {
            effectSprites[particleType[i]].setPosition(particleX[i] - TileMap.scrollX, particleY[i] - TileMap.scrollY);
            switch (particleType[i]) {
                case 0:
                    // Frame = min(|age| / 3, last frame): frame 2 at age -6, falling to 0 around
                    // age 0, then rising again as the age climbs to 6. Type 1 shows frame 0 while
                    // moving left and frame 1 otherwise.
                    effectSprites[particleType[i]].setFrame(Math.min(Math.abs(particleAge[i]) / 3, effectSprites[particleType[i]].frameCount - 1));
                    break;
                case 1:
                    if (particleVelX[i] < 0) {
                        effectSprites[particleType[i]].setFrame(0);
                        break;
                    } else {
                        effectSprites[particleType[i]].setFrame(1);
                        break;
                    }
                default:
                    effectSprites[particleType[i]].setFrame(0);
                    break;
            }
            effectSprites[particleType[i]].draw(g);
        }
    }

    /**
     * Appends a particle; its type sets the starting age and therefore the lifetime worked out in
     * updateParticles.
     */
    public static void spawnParticle(int px, int py, int vx, int vy, int type) {
        particleX[particleCount] = px;
        particleY[particleCount] = py;
        particleVelX[particleCount] = vx;
        particleVelY[particleCount] = vy;
        if (type == 0) {
            particleAge[particleCount] = -6;
        } else if (type == 2) {
            particleAge[particleCount] = 0;
        } else {
            particleAge[particleCount] = -30 - randomInt(20);
        }
        particleType[particleCount] = type;
        particleCount++;
    }

    /**
     * Five type 0 particles within 1 px of the point, each with a speed of -1, 0 or 1 on each
     * axis.
     */
    public void spawnSparkles(int cx, int cy) {
        for (int i = 0; i < 5; i++) {
            spawnParticle(cx + (randomInt(3) - 1), cy + (randomInt(3) - 1), (randomInt(3) - 1), (randomInt(3) - 1), 0);
        }
    }

    /**
     * Runs one game frame while GameScreen.state is 1. It advances frameCounter, the player and
     * the particles, then each active object from the end of activeList, and last the camera.
     * Objects that the latest drawObjects did not mark visible are skipped, except types 3, 8 and
     * 9; a skipped type 4 gets its bounce count reset to 2. A type 27 that finishes its countdown
     * calls nextLevel and returns before the camera moves.
     */
    public void updateObjects() {
        if (GameScreen.state != 1) {
            return;
        }
        frameCounter++;
        updatePlayer();
        updateParticles();
        for (int i = activeCount - 1; i >= 0; i--) {
            int idx = activeList[i];
            int type = objType[idx];
            if (objVisible[idx] || type == 9 || type == 3 || type == 8) {
                // Shared knocked-out countdown for every type except 21. When objTimer reaches 0,
                // a type 3 pays 50 points and any object other than the player is released. For
                // the player, updatePlayer also decrements objTimer in state 5, so it drops by 2
                // per frame.
                if (objState[idx] == 5 && type != 21) {
                    if (objTimer[idx] > 0) {
                        objTimer[idx] = objTimer[idx] - 1;
                    } else if (type == 0) {
                        objState[idx] = 0;
                    } else {
                        if (type == 3) {
                            addScore(objX[idx], objY[idx], 50, false);
                        }
                        releaseObject(i);
                    }
                } else {
                    switch (type) {
                        case 0:
                            // Copies the player's own fields into slot 0, converting y and
                            // vertical speed from sixteenths. Example: playerY16 1605 gives objY
                            // 100.
                            objX[idx] = playerX;
                            objY[idx] = playerY16 >> 4;
                            objVelX[idx] = playerVelX;
                            objVelY[idx] = playerVelY16 / 16;
                            // zeroPressed is cleared here, so one press throws one jaw.
                            if (GameScreen.zeroPressed && jaws > 0) {
                                jaws--;
                                GameScreen.zeroPressed = false;
                                // Each throw uses one jaw. The thrown type 15 starts at
                                // the front of the player on the side it faces, moves 2 px per
                                // frame, and is marked as thrown by objFlag in state 8.
                                int jaw = !objFlag[0] ? spawnObject(15, (objX[idx] + sprites[0].posX[getFrameIndex(0)]) + sprites[0].width[getFrameIndex(0)], objY[idx]) : spawnObject(15, (objX[idx] + sprites[0].posX[getFrameIndex(0)]) - sprites[15].width[0], objY[idx]);
                                // A thrown jaw spins through frames 0 and 1 when thrown right and
                                // frames 2 and 3 when thrown left.
                                objFrame[jaw] = objFlag[0] ? 2 : 0;
                                objVelX[jaw] = objFlag[0] ? -2 : 2;
                                objVelY[jaw] = 0;
                                objFlag[jaw] = true;
                                objState[jaw] = 8;
                                break;
                            } else {
                                break;
                            }
                        case 1:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 16:
                            // Types 1, 10 to 13, 15 and 16 share this branch: a thrown type 15
                            // (objFlag set and state not 0) flies as a projectile, and everything
                            // else is a pickup.
                            if (type == 15 && objState[idx] != 0 && objFlag[idx]) {
                                // Thrown jaw in flight
                                objX[idx] = objX[idx] + objVelX[idx];
                                objY[idx] = objY[idx] + objVelY[idx];
                                objVelY[idx] = objVelY[idx] + 1;
                                // Spin frames advance on 2 of every 4 frames.
                                if (((frameCounter >> 1) & 1) == 0) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                    if (objFrame[idx] == 2) {
                                        objFrame[idx] = 0;
                                    } else if (objFrame[idx] == 4) {
                                        objFrame[idx] = 2;
                                    }
                                }
                                // Checks every visible target of the listed types each frame. One
                                // throw can affect several targets, and the jaw keeps flying after
                                // a hit.
                                for (int j = 0; j < activeCount; j++) {
                                    int n = activeList[j];
                                    if (objVisible[n] && ((objType[n] == 14 || objType[n] == 3 || objType[n] == 6 || objType[n] == 9 || objType[n] == 8 || objType[n] == 22 || objType[n] == 26 || objType[n] == 21) && collides(idx, n))) {
                                        // A type 21 is knocked away in the jaw's direction at 3 px
                                        // per frame sideways and 3 up, with the matching tumble
                                        // frame.
                                        if (objType[n] == 21 && objState[n] != 5) {
                                            objState[n] = 5;
                                            if (objVelX[idx] > 0) {
                                                objVelX[n] = 3;
                                                objFrame[n] = 7;
                                            } else {
                                                objFrame[n] = 14;
                                                objVelX[n] = -3;
                                            }
                                            objVelY[n] = -3;
                                        } else if ((objType[n] == 22 || objType[n] == 14 || objType[n] == 26) && objState[n] != 6) {
                                            addScore(objX[n], objY[n], 250, false);
                                            objState[n] = 6;
                                            objTimer[n] = 7;
                                            objFrame[n] = 2;
                                            if (objType[n] == 26) {
                                                objFrame[n] = 3;
                                            }
                                        } else if (objType[n] == 6) {
                                            int frameNum = getFrameIndex(n);
                                            // ti points at the frame's first rectangle. The hit
                                            // particle is placed at the rectangle's centre, moved
                                            // 6 px left and 8 px up.
                                            int ti = spriteData[objType[n]][frameNum] + 1;
                                            spawnParticle(objX[n] + ((spriteData[objType[n]][ti + 0] + spriteData[objType[n]][ti + 2]) >> 1) - 6, objY[n] + ((spriteData[objType[n]][ti + 1] + spriteData[objType[n]][ti + 3]) >> 1) - 8, 0, 0, 2);
                                            addScore(objX[n], objY[n], 130, true);
                                            releaseObject(j);
                                        } else if (objType[n] == 9 && objTimer[n] == 0) {
                                            objTimer[n] = 20;
                                            int t0 = objVelX[n];
                                            for (int k = 0; k < 2; k++) {
                                                n = objVelY[n];
                                                objTimer[n] = 20;
                                                objVelX[n] = t0;
                                            }
                                        } else if (objType[n] == 3) {
                                            // Type 3 enters the shared state 5 countdown, and its
                                            // 50 points are paid when the countdown ends.
                                            objState[n] = 5;
                                            objTimer[n] = 5;
                                            objFrame[n] = 8;
                                            int frameNum2 = getFrameIndex(n);
                                            int spriteRectStart = spriteData[objType[n]][frameNum2] + 1;
                                            spawnParticle(objX[n] + ((spriteData[objType[n]][spriteRectStart + 0] + spriteData[objType[n]][spriteRectStart + 2]) >> 1) - 6, objY[n] + ((spriteData[objType[n]][spriteRectStart + 1] + spriteData[objType[n]][spriteRectStart + 3]) >> 1) - 8, 0, 0, 2);
                                        } else if (objType[n] == 8 && objState[n] != 3) {
                                            // Knocked down: frame 2 when patrolling left (state
                                            // 1), frame 6 otherwise, with a 10-frame timer that
                                            // drives the fall sequence.
                                            objFrame[n] = (objState[n] & 15) == 1 ? 2 : 6;
                                            objState[n] = 3;
                                            objTimer[n] = 10;
                                        }
                                    }
                                }
                                // objTimer counts block contacts. The first two contacts always
                                // bounce the jaw up at 4 px per frame. At the third, it becomes a
                                // state 0 pickup if it is falling at 1 px per frame. Otherwise it
                                // stops testing blocks and is released once below the level's
                                // pixel height.
                                if (objTimer[idx] > 2) {
                                    if (objY[idx] <= TileMap.pixelHeight) {
                                        break;
                                    } else {
                                        releaseObject(i);
                                        break;
                                    }
                                } else {
                                    if (objVelY[idx] > 0 && findBlock(idx) != -1) {
                                        if (objTimer[idx] < 2) {
                                            objVelY[idx] = -4;
                                        }
                                        objTimer[idx] = objTimer[idx] + 1;
                                        if (Math.abs(objVelY[idx]) < 2) {
                                            objState[idx] = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            } else {
                                // A pickup is taken only when objTimer is 0, which delays items
                                // thrown out by types 2 and 4 for 10 frames.
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                }
                                if (objTimer[idx] == 0 && collides(0, idx)) {
                                    // An ordinary type 12 takes a random type from transformTypes
                                    // for this touch only; objType is unchanged. If it draws type
                                    // 1 while health is 3, nothing happens, and the next touch
                                    // draws again.
                                    if (type == 12 && objState[idx] != 6) {
                                        type = transformTypes[randomInt(transformTypes.length)];
                                    }
                                    // A type 12 that controls a text reveals its characters by
                                    // setting their objState to -1, which drawObjects needs before
                                    // it draws them.
                                    if (type == 12) {
                                        gameCanvas.playSound(4);
                                        for (int k2 = 0; k2 < activeCount; k2++) {
                                            if (objType[activeList[k2]] == 17 && idx == objState[activeList[k2]]) {
                                                objState[activeList[k2]] = -1;
                                                spawnSparkles(objX[activeList[k2]], objY[activeList[k2]]);
                                            }
                                        }
                                        spawnSparkles(objX[idx], objY[idx]);
                                        releaseObject(i);
                                    } else {
                                        switch (type) {
                                            case 1:
                                                // A type 1 is only taken while health is below 3;
                                                // otherwise it stays where it is.
                                                if (health < 3) {
                                                    gameCanvas.playSound(4);
                                                    health++;
                                                    releaseObject(i);
                                                    showPopup(objX[idx], objY[idx], "", sprites[1]);
                                                    break;
                                                }
                                                break;
                                            // Rewards: 125 points for type 10, 150 for type 11 and
                                            // 110 for type 13; type 15 adds one jaw and type 16
                                            // one life.
                                            case 10:
                                                gameCanvas.playSound(4);
                                                addScore(objX[idx], objY[idx], 125, true);
                                                releaseObject(i);
                                                break;
                                            case 11:
                                                gameCanvas.playSound(4);
                                                addScore(objX[idx], objY[idx], 150, true);
                                                releaseObject(i);
                                                break;
                                            case 13:
                                                gameCanvas.playSound(4);
                                                addScore(objX[idx], objY[idx], 110, true);
                                                releaseObject(i);
                                                break;
                                            case 15:
                                                gameCanvas.playSound(4);
                                                jaws++;
                                                releaseObject(i);
                                                showPopup(objX[idx], objY[idx], "", sprites[15]);
                                                break;
                                            case 16:
                                                showPopup(objX[idx], objY[idx], "", sprites[16]);
                                                gameCanvas.playSound(4);
                                                lives++;
                                                releaseObject(i);
                                                break;
                                        }
                                    }
                                } else if (((frameCounter >> 3) & 1) == 0 && (objState[idx] == 0 || objState[idx] == 6) && type != 15) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                    if (objFrame[idx] >= Math.min(sprites[type].frameCount, 2)) {
                                        objFrame[idx] = 0;
                                    }
                                }
                                // Items in states 0 and 6 rest in place. In any other state (3 for
                                // thrown-out items) they move with gravity and bounce off block
                                // tops at half speed until slower than 2 px per frame. Example:
                                // landing at 7 bounces at -3, and a later landing at 3 gives -1,
                                // so the item settles.
                                if (objState[idx] == 0 || objState[idx] == 6) {
                                    break;
                                } else {
                                    objX[idx] = objX[idx] + objVelX[idx];
                                    objY[idx] = objY[idx] + objVelY[idx];
                                    objVelY[idx] = objVelY[idx] + 1;
                                    if (objVelY[idx] > 0 && findBlock(idx) != -1) {
                                        objVelY[idx] = -(objVelY[idx] >> 1);
                                        if (Math.abs(objVelY[idx]) < 2) {
                                            objState[idx] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Acts as a solid top while the player is airborne and falling onto
                            // it. A landing faster than 58 sixteenths per frame (about 3.6 px)
                            // dents it by one frame. The dent that reaches frame 2 throws out the
                            // object type stored in objState, centred on this one.
                            if (objState[0] == 3 && playerVelY16 > 0 && isLandingOn(idx)) {
                                if (objFrame[idx] < 2 && playerVelY16 > 58) {
                                    gameCanvas.playSound(9);
                                    objFrame[idx] = objFrame[idx] + 1;
                                    if (objFrame[idx] == 2) {
                                        int item = spawnObject(objState[idx], (objX[idx] + (sprites[type].width[objFrame[idx]] / 2)) - (sprites[objState[idx]].width[0] / 2), objY[idx]);
                                        objTimer[item] = 10;
                                        objVelX[item] = randomInt(5) - 2;
                                        objVelY[item] = -randomInt(6) - 3;
                                        objState[item] = 3;
                                    }
                                }
                                // Puts the player's feet (33 px below objY) on the top of the
                                // frame's first rectangle and stops the fall.
                                int ti2 = spriteData[type][objFrame[idx]] + 1;
                                playerY16 = ((objY[idx] + spriteData[type][ti2 + 1]) - 33) << 4;
                                playerVelY16 = 0;
                                objY[0] = playerY16 >> 4;
                                objVelY[0] = 0;
                                if (attackTimer == 0 && objState[0] != 1 && objState[0] != 2) {
                                    objState[0] = 0;
                                    objFrame[0] = 0;
                                }
                                // Up jumps off it only while its frame is below 2, at the usual
                                // -116, with walking speed cut from 5 to 2.
                                if (objFrame[idx] < 2 && GameScreen.upPressed) {
                                    objState[0] = 3;
                                    objFrame[0] = 8;
                                    playerVelY16 = -116;
                                    objVelY[0] = (playerVelY16 >> 4) + 1;
                                    if (playerVelX == -5) {
                                        playerVelX = -2;
                                    }
                                    if (playerVelX == 5) {
                                        playerVelX = 2;
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Moves 5 px on 2 of every 4 frames and stands still on the others:
                            // frames 4 to 7 walking left in state 1, frames 0 to 3 walking right
                            // in state 2.
                            objVelX[idx] = 0;
                            switch (objState[idx]) {
                                case 1:
                                    if (objFrame[idx] < 4) {
                                        objFrame[idx] = 4;
                                    }
                                    if (((frameCounter >> 1) & 1) == 0) {
                                        objFrame[idx] = objFrame[idx] + 1;
                                        if (objFrame[idx] > 7) {
                                            objFrame[idx] = 4;
                                        }
                                        objVelX[idx] = -5;
                                        break;
                                    }
                                    break;
                                case 2:
                                    if (((frameCounter >> 1) & 1) == 0) {
                                        objFrame[idx] = objFrame[idx] + 1;
                                        if (objFrame[idx] > 3) {
                                            objFrame[idx] = 0;
                                        }
                                        objVelX[idx] = 5;
                                        break;
                                    }
                                    break;
                            }
                            objX[idx] = objX[idx] + objVelX[idx];
                            int idx2 = findPlatform(idx);
                            // Turns at x 50, at the right edge of the level or on meeting a
                            // platform. It steps back twice its move, ending one step behind where
                            // it started, and flips direction. Example: at x 52 moving -5 it
                            // reaches 47, goes back to 57 and then walks right.
                            if (objX[idx] < 50 || objX[idx] + sprites[type].width[objFrame[idx]] > TileMap.pixelWidth || idx2 != -1) {
                                objX[idx] = objX[idx] - (objVelX[idx] * 2);
                                if (objState[idx] == 1) {
                                    objState[idx] = 2;
                                } else {
                                    objState[idx] = 1;
                                }
                            }
                            boolean hitActor = false;
                            // Walking right into an idle type 24 (state 6) within 5 px puts that
                            // object into state 11 and removes this one.
                            if (objState[idx] == 2) {
                                for (int j2 = 0; j2 < activeCount; j2++) {
                                    int n2 = activeList[j2];
                                    if (objVisible[n2] && objType[n2] == 24 && objState[n2] == 6 && Math.abs(objX[idx] - objX[n2]) < 5 && collides(idx, n2)) {
                                        objState[n2] = 11;
                                        objTimer[n2] = 10;
                                        releaseObject(i);
                                        hitActor = true;
                                        break;
                                    }
                                }
                            }
                            if (hitActor) {
                                break;
                            }
                            // A stomp bounces the player from 1 px above the contact height,
                            // knocks this object into state 5 for 5 frames and shows a hit
                            // particle. On odd frames the bounce start is also moved 116
                            // sixteenths (about 7 px) lower.
                            if (isLandingOn(idx)) {
                                int spriteRectStart2 = spriteData[type][objFrame[idx]] + 1;
                                playerY16 = (((objY[idx] + spriteData[type][spriteRectStart2 + 1]) - 33) - 1) << 4;
                                objY[0] = playerY16 >> 4;
                                objState[0] = 3;
                                objFrame[0] = 8;
                                playerVelY16 = -116;
                                if ((frameCounter & 1) == 1) {
                                    playerY16 -= playerVelY16;
                                }
                                if (playerVelX == -5) {
                                    playerVelX = -2;
                                }
                                if (playerVelX == 5) {
                                    playerVelX = 2;
                                }
                                objState[idx] = 5;
                                objTimer[idx] = 5;
                                objFrame[idx] = 8;
                                int firstRectStart = spriteData[objType[idx]][getFrameIndex(idx)] + 1;
                                spawnParticle((objX[idx] + ((spriteData[objType[idx]][firstRectStart + 0] + spriteData[objType[idx]][firstRectStart + 2]) >> 1)) - 6, (objY[idx] + ((spriteData[objType[idx]][firstRectStart + 1] + spriteData[objType[idx]][firstRectStart + 3]) >> 1)) - 8, 0, 0, 2);
                                break;
                            } else if (objFrame[0] == 6 && overlapsPlayer(idx)) {
                                objState[idx] = 5;
                                objTimer[idx] = 5;
                                objFrame[idx] = 8;
                                int firstRectStart2 = spriteData[objType[idx]][getFrameIndex(idx)] + 1;
                                spawnParticle((objX[idx] + ((spriteData[objType[idx]][firstRectStart2 + 0] + spriteData[objType[idx]][firstRectStart2 + 2]) >> 1)) - 6, (objY[idx] + ((spriteData[objType[idx]][firstRectStart2 + 1] + spriteData[objType[idx]][firstRectStart2 + 3]) >> 1)) - 8, 0, 0, 2);
                                break;
                            } else {
                                // Otherwise any touch hurts the player.
                                if (collides(0, idx)) {
                                    killPlayer();
                                }
                            }
                            break;
                        case 4:
                            // For this type objVelY is a phase counter, not a speed: it runs from
                            // -70 to 70 and then wraps to -70, a 141-frame cycle. The drop offset
                            // is |phase| - 40 above 40 and 0 otherwise, so the object sinks up to
                            // 30 px near the wrap and counts as hidden (state 6) while sunk more
                            // than 10 px.
                            objVelY[idx] = objVelY[idx] + 1;
                            if (objVelY[idx] > 70) {
                                objVelY[idx] = -70;
                            }
                            // Frame 1 shows for 3 frames after a bounce.
                            if (objTimer[idx] > 0) {
                                objTimer[idx] = objTimer[idx] - 1;
                            } else {
                                objFrame[idx] = 0;
                            }
                            int dropOffset2 = Math.abs(objVelY[idx]);
                            if (dropOffset2 < 40) {
                                dropOffset2 = 0;
                            } else {
                                dropOffset2 -= 40;
                            }
                            if (dropOffset2 > 10) {
                                objState[idx] = 6;
                            } else {
                                objState[idx] = 0;
                            }
                            // Sinking, or the player landing on a block, resets the bounce count
                            // to 2, so only two bounces in a row with no ground in between give
                            // out the jaw.
                            if ((objState[idx] == 6 || landedFlag) && objVelX[idx] > 0) {
                                objVelX[idx] = 2;
                            }
                            // objY is lowered by the drop offset only for the landing test and is
                            // restored afterwards, so the stored position never moves.
                            objY[idx] = objY[idx] + dropOffset2;
                            if (objState[idx] != 6 && playerVelY16 > 0 && isLandingOn(idx)) {
                                objFrame[idx] = 1;
                                objTimer[idx] = 3;
                                // The second bounce in a row throws out a type 15 to the left at
                                // (-3, -9), with frame 2 and a 10-frame delay. objFlag stays
                                // false, so it is a pickup, not a thrown jaw.
                                if (objVelX[idx] == 1) {
                                    int splat = spawnObject(15, (objX[idx] + (sprites[type].width[objFrame[idx]] / 2)) - (sprites[15].width[0] / 2), objY[idx]);
                                    objTimer[splat] = 10;
                                    objFrame[splat] = 2;
                                    objVelX[splat] = -3;
                                    objVelY[splat] = -9;
                                    objState[splat] = 3;
                                    objVelX[idx] = 0;
                                } else if (objVelX[idx] == 2) {
                                    objVelX[idx] = objVelX[idx] - 1;
                                    landedFlag = false;
                                }
                                objFrame[0] = 8;
                                objState[0] = 3;
                                int frameNum4 = getFrameIndex(idx);
                                int ti4 = spriteData[type][frameNum4] + 1;
                                playerY16 = ((objY[idx] + spriteData[type][ti4 + 1]) - 33) << 4;
                                gameCanvas.playSound(9);
                                playerVelY16 = -116;
                                // With firstUpdate set, the bounce starts 116 sixteenths (about 7
                                // px) lower.
                                if (firstUpdate) {
                                    playerY16 -= playerVelY16;
                                }
                                objY[0] = playerY16 >> 4;
                                objVelY[0] = (playerVelY16 >> 4) + 1;
                            }
                            objY[idx] = objY[idx] - dropOffset2;
                            break;
                        case 5:
                            // Bounces the player on any landing, with no minimum speed; frame 1
                            // shows for 3 frames.
                            if (objTimer[idx] > 0) {
                                objTimer[idx] = objTimer[idx] - 1;
                            } else {
                                objFrame[idx] = 0;
                            }
                            if (isLandingOn(idx)) {
                                objFrame[idx] = 1;
                                objTimer[idx] = 3;
                                objFrame[0] = 8;
                                objState[0] = 3;
                                int frameNum6 = getFrameIndex(idx);
                                int ti6 = spriteData[5][frameNum6] + 1;
                                playerY16 = ((objY[idx] + spriteData[5][ti6 + 1]) - 33) << 4;
                                playerVelY16 = -116;
                                if (firstUpdate) {
                                    playerY16 -= playerVelY16;
                                }
                                objY[0] = playerY16 >> 4;
                                objVelY[0] = (playerVelY16 >> 4) + 1;
                                gameCanvas.playSound(3);
                                break;
                            } else {
                                break;
                            }
                        case 6:
                            // Same phase scheme as type 4, with a range of -40 to 40 and a
                            // threshold of 10: it sinks up to 30 px and counts as hidden beyond
                            // 10.
                            objVelY[idx] = objVelY[idx] + 1;
                            if (objVelY[idx] > 40) {
                                objVelY[idx] = -40;
                            }
                            int dropOffset3 = Math.abs(objVelY[idx]);
                            if (dropOffset3 < 10) {
                                dropOffset3 = 0;
                            } else {
                                dropOffset3 -= 10;
                            }
                            if (dropOffset3 > 10) {
                                objState[idx] = 6;
                            } else {
                                objState[idx] = 0;
                            }
                            // Drops a type 7 each time the phase passes 0, which is once per
                            // 81-frame cycle, 1 px to the left and 2 px above itself.
                            if (objVelY[idx] == 0) {
                                int pot = spawnObject(7, objX[idx] - 1, objY[idx] - 2);
                                objVelY[pot] = 1;
                            }
                            // An attack frame removes it for 130 points, but only while it is not
                            // sunk.
                            if (objState[idx] != 6 && objFrame[0] == 6 && overlapsPlayer(idx)) {
                                int spriteRectStart3 = spriteData[objType[idx]][getFrameIndex(idx)] + 1;
                                spawnParticle(objX[idx] + ((spriteData[objType[idx]][spriteRectStart3 + 0] + spriteData[objType[idx]][spriteRectStart3 + 2]) >> 1) - 6, objY[idx] + ((spriteData[objType[idx]][spriteRectStart3 + 1] + spriteData[objType[idx]][spriteRectStart3 + 3]) >> 1) - 8, 0, 0, 2);
                                addScore(objX[idx], objY[idx], 130, true);
                                releaseObject(i);
                                break;
                            }
                            break;
                        case 7:
                            // Waits 3 frames, then falls with gravity in frame 1.
                            if (objTimer[idx] < 3) {
                                objTimer[idx] = objTimer[idx] + 1;
                            } else if (objFrame[idx] < 2) {
                                objTimer[idx] = objTimer[idx] + 1;
                                objFrame[idx] = 1;
                                objY[idx] = objY[idx] + objVelY[idx];
                                objVelY[idx] = objVelY[idx] + 1;
                                int frameNum8 = getFrameIndex(idx);
                                int ti8 = spriteData[type][frameNum8] + 1;
                                boolean hitPlayer = collides(0, idx);
                                int idx3 = findBlock(idx);
                                // Stops on the player, on the floor or a platform top, or, in
                                // level 4, on any block; other file blocks are fallen through. On
                                // a surface, the bottom of its first rectangle is placed on the
                                // block top, using the rectangle read before the frame change.
                                if (hitPlayer || idx3 == blockCount - 1 || idx3 >= groundBlockCount || (idx3 != -1 && GameScreen.level == 4)) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                    if (hitPlayer) {
                                        killPlayer();
                                    } else {
                                        objY[idx] = (blockTop[idx3] - spriteData[type][ti8 + 1]) - spriteData[type][ti8 + 3];
                                    }
                                    objVelY[idx] = 0;
                                }
                            } else {
                                // Frames 2 and 3 play at half speed, and the object is removed
                                // after frame 3.
                                if ((frameCounter & 1) == 1) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                }
                                if (objFrame[idx] > 3) {
                                    releaseObject(i);
                                }
                            }
                            break;
                        case 8:
                            // The low 4 bits of objState give the direction: 1 is left, 2 is
                            // right. Each step pauses 4 frames in one frame (5 going left), then
                            // switches to the other (4), jumps 9 px and moves 2 px per frame for
                            // the following 11 frames.
                            if ((objState[idx] & 15) == 1) {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                } else if (objFrame[idx] == 5) {
                                    objFrame[idx] = 4;
                                    objX[idx] = objX[idx] - 9;
                                    objTimer[idx] = 10;
                                } else {
                                    objFrame[idx] = 5;
                                    objTimer[idx] = 4;
                                }
                                if (objFrame[idx] == 4) {
                                    objX[idx] = objX[idx] - 2;
                                }
                                if (objX[idx] < objMinX[idx]) {
                                    objState[idx] = 2;
                                }
                            } else if ((objState[idx] & 15) == 2) {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                } else if (objFrame[idx] == 1) {
                                    objFrame[idx] = 0;
                                    objX[idx] = objX[idx] + 9;
                                    objTimer[idx] = 10;
                                } else {
                                    objFrame[idx] = 1;
                                    objTimer[idx] = 4;
                                }
                                if (objFrame[idx] == 0) {
                                    objX[idx] = objX[idx] + 2;
                                }
                                if (objX[idx] > objMaxX[idx]) {
                                    objState[idx] = 1;
                                }
                            } else if (objState[idx] == 3) {
                                // Knocked down: frozen for 4 frames of the 10-frame timer. On the
                                // next frame it takes its next frame, pays 75 points and throws 6
                                // feather particles, then falls with gravity, drifting 2 px per
                                // frame (right for frames below 4, left otherwise), and is removed
                                // below y 150.
                                int prevTimer = objTimer[idx];
                                objTimer[idx] = prevTimer - 1;
                                if (prevTimer == 6) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                    objVelY[idx] = 0;
                                    addScore(objX[idx], objY[idx], 75, false);
                                    for (int j3 = 0; j3 < 6; j3++) {
                                        spawnParticle((objX[idx] + (spriteWidths[type] / 2)) + (randomInt(21) - 10), (objY[idx] + (spriteHeights[type] / 2)) - randomInt(10), randomInt(7) - 3, -randomInt(5), 1);
                                    }
                                }
                                if (objTimer[idx] < 6) {
                                    objY[idx] = objY[idx] + objVelY[idx];
                                    if (objFrame[idx] < 4) {
                                        objX[idx] = objX[idx] + 2;
                                    } else {
                                        objX[idx] = objX[idx] - 2;
                                    }
                                    objVelY[idx] = objVelY[idx] + 1;
                                    if (objY[idx] > 150) {
                                        releaseObject(i);
                                    }
                                }
                            }
                            // A stomp bounces the player and shows frame 2 or 6 for 3 frames, but
                            // does not knock it out.
                            if (objState[idx] != 3 && isLandingOn(idx) && playerVelY16 > 0) {
                                if ((objState[idx] & 15) == 2) {
                                    objFrame[idx] = 2;
                                } else if ((objState[idx] & 15) == 1) {
                                    objFrame[idx] = 6;
                                }
                                objTimer[idx] = 3;
                                objFrame[0] = 8;
                                objState[0] = 3;
                                int frameNum9 = getFrameIndex(idx);
                                int ti9 = spriteData[type][frameNum9] + 1;
                                playerY16 = ((objY[idx] + spriteData[type][ti9 + 1]) - 33) << 4;
                                playerVelY16 = -116;
                                if (firstUpdate) {
                                    playerY16 -= playerVelY16;
                                }
                                objY[0] = playerY16 >> 4;
                                objVelY[0] = (playerVelY16 >> 4) + 1;
                                gameCanvas.playSound(3);
                            }
                            // The attack only knocks it out while attackTimer runs.
                            if (objState[idx] != 3 && attackTimer > 0 && objFrame[0] == 6 && overlapsPlayer(idx)) {
                                objFrame[idx] = (objState[idx] & 15) == 1 ? 2 : 6;
                                objState[idx] = 3;
                                objTimer[idx] = 10;
                                break;
                            }
                            break;
                        case 9:
                            // The movement and hit block runs on 2 of every 4 frames. frameBase
                            // keeps the frame, so a hit member stays frozen on it.
                            int frameBase = objFrame[idx];
                            if (((frameCounter >> 1) & 1) == 0) {
                                int dx = 0;
                                switch (objState[idx]) {
                                    case 1:
                                        if (objFrame[idx] < 4) {
                                            objFrame[idx] = 4;
                                        }
                                        if (((frameCounter >> 1) & 1) == 0) {
                                            objFrame[idx] = objFrame[idx] + 1;
                                            if (objFrame[idx] > 7) {
                                                objFrame[idx] = 4;
                                            }
                                            dx = -5;
                                            break;
                                        }
                                        break;
                                    case 2:
                                        if (((frameCounter >> 1) & 1) == 0) {
                                            objFrame[idx] = objFrame[idx] + 1;
                                            if (objFrame[idx] > 3) {
                                                objFrame[idx] = 0;
                                            }
                                            dx = 5;
                                            break;
                                        }
                                        break;
                                }
                                // While objTimer runs, the member stands still and gives off
                                // smoke; a timer of 19 or more takes one off its hit count. When a
                                // count reaches 0, that member pays 100 points and sets the other
                                // two counts to -1, so their next decrement goes below 0 and
                                // removes them without further points.
                                if (objTimer[idx] > 0) {
                                    if (objTimer[idx] >= 19) {
                                        objVelX[idx] = objVelX[idx] - 1;
                                        if (objVelX[idx] <= 0) {
                                            if (objVelX[idx] == 0) {
                                                addScore(objX[idx], objY[idx], 100, false);
                                                int member = idx;
                                                for (int k4 = 0; k4 < 2; k4++) {
                                                    member = objVelY[member];
                                                    objVelX[member] = -1;
                                                }
                                            }
                                            releaseObject(i);
                                            spawnSparkles(objX[idx] + (spriteWidths[type] >> 1), objY[idx] + (spriteHeights[type] >> 1));
                                            break;
                                        }
                                    }
                                    objFrame[idx] = frameBase;
                                    if (randomInt(100) > 70) {
                                        spawnParticle(objX[idx] + randomInt(spriteWidths[9]), objY[idx] + randomInt(5), 0, 0, 0);
                                    }
                                    objTimer[idx] = objTimer[idx] - 1;
                                } else {
                                    // Moves only while not hit.
                                    objX[idx] = objX[idx] + dx;
                                }
                                int idx4 = findPlatform(idx);
                                // Turns at the level edges or at a platform, stepping back twice
                                // its move as type 3 does.
                                if (objX[idx] < 0 || objX[idx] + sprites[type].width[objFrame[idx]] > TileMap.pixelWidth || idx4 != -1) {
                                    objX[idx] = objX[idx] - (dx * 2);
                                    if (objState[idx] == 1) {
                                        objState[idx] = 2;
                                    } else {
                                        objState[idx] = 1;
                                    }
                                }
                            }
                            // A stomp places the player 1 px above the contact height and then
                            // lifts it by -116 >> 1 = 58 sixteenths (about 3.6 px); with
                            // firstUpdate set, the lift is 29 sixteenths less. The members are not
                            // harmed.
                            if (isLandingOn(idx)) {
                                int ti12 = spriteData[type][objFrame[idx]] + 1;
                                playerY16 = (((objY[idx] + spriteData[type][ti12 + 1]) - 33) - 1) << 4;
                                gameCanvas.playSound(9);
                                objY[0] = playerY16 >> 4;
                                objState[0] = 3;
                                objFrame[0] = 8;
                                playerVelY16 = -116;
                                if (firstUpdate) {
                                    playerY16 -= playerVelY16 >> 2;
                                }
                                playerY16 += playerVelY16 >> 1;
                                objY[0] = playerY16 >> 4;
                                objVelY[0] = (playerVelY16 >> 4) + 1;
                                if (playerVelX == -5) {
                                    playerVelX = -2;
                                }
                                if (playerVelX == 5) {
                                    playerVelX = 2;
                                }
                            } else if (objFrame[0] == 6 && objTimer[idx] == 0 && overlapsPlayer(idx)) {
                                objTimer[idx] = 19;
                                int member = idx;
                                for (int k5 = 0; k5 < 2; k5++) {
                                    member = objVelY[member];
                                    objTimer[member] = 19;
                                }
                            } else if (objTimer[idx] == 0 && collides(0, idx)) {
                                killPlayer();
                            }
                            break;
                        case 14:
                            // States 6 (knocked out by a jaw) and 7 (pushing) come first. After a
                            // push ends, it waits 5 frames in state 0 before it can push again.
                            if (objState[idx] == 6 || objState[idx] == 7) {
                                if (objState[idx] == 7) {
                                    if (objTimer[idx] > 0) {
                                        objTimer[idx] = objTimer[idx] - 1;
                                    }
                                    if (objTimer[idx] == 0) {
                                        objState[idx] = 0;
                                        objTimer[idx] = 5;
                                        objFrame[idx] = 0;
                                    } else {
                                        // Push the player back
                                        playerX = playerX - 5;
                                        // The push is 5 px per frame, or 10 px while playerVelX is
                                        // positive, so a player moving right still goes back.
                                        if (playerVelX > 0) {
                                            playerX = playerX - 5;
                                        }
                                    }
                                } else if (objState[idx] == 6) {
                                    if (objTimer[idx] > 0) {
                                        objTimer[idx] = objTimer[idx] - 1;
                                    } else {
                                        objFrame[idx] = 3;
                                    }
                                }
                            } else {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                }
                                // Starts a 7-frame push when the player is within 50 px
                                // horizontally and the wait is over.
                                if (objTimer[idx] == 0 && Math.abs(playerX - objX[idx]) < 50) {
                                    objState[idx] = 7;
                                    objFrame[idx] = 1;
                                    objTimer[idx] = 7;
                                }
                            }
                            break;
                        case 17:
                            // A spring toward the rest y kept in objTimer: the speed grows by 1
                            // while above the rest y and shrinks by 1 while below it, so the
                            // character keeps swinging across the baseline.
                            objY[idx] = objY[idx] + objVelY[idx];
                            if (objY[idx] > objTimer[idx]) {
                                objVelY[idx] = objVelY[idx] - 1;
                            } else {
                                objVelY[idx] = objVelY[idx] + 1;
                            }
                            break;
                        case 18:
                            // While shaking hard (shift above 2), it tips a standing player into
                            // the air. With a shift of 2 or less, or when not shaking, it catches
                            // an airborne player falling onto it as type 2 does, playing a sound
                            // above 58 sixteenths per frame.
                            int numShifts2 = Math.abs(objTimer[idx]);
                            if (numShifts2 > 20) {
                                numShifts2 = 6;
                            } else if (numShifts2 <= 15) {
                                numShifts2 = 1;
                            } else {
                                numShifts2 -= 15;
                            }
                            if (objState[idx] == 9 && isLandingOn(idx) && objState[0] == 0 && numShifts2 > 2) {
                                objState[0] = 3;
                            } else if ((objState[idx] != 9 || numShifts2 <= 2) && objState[0] == 3 && playerVelY16 >= 0 && isLandingOn(idx)) {
                                int ti13 = spriteData[type][objFrame[idx]] + 1;
                                playerY16 = ((objY[idx] + spriteData[type][ti13 + 1]) - 33) << 4;
                                if (playerVelY16 > 58) {
                                    gameCanvas.playSound(9);
                                }
                                playerVelY16 = 0;
                                objY[0] = playerY16 >> 4;
                                objVelY[0] = 0;
                                if (attackTimer == 0 && objState[0] != 1 && objState[0] != 2) {
                                    objState[0] = 0;
                                    objFrame[0] = 0;
                                }
                                if (GameScreen.upPressed) {
                                    objState[0] = 3;
                                    objFrame[0] = 8;
                                    playerVelY16 = -116;
                                    objVelY[0] = (playerVelY16 >> 4) + 1;
                                    if (playerVelX == -5) {
                                        playerVelX = -2;
                                    }
                                    if (playerVelX == 5) {
                                        playerVelX = 2;
                                    }
                                }
                            }
                            // objTimer runs from -30 up to 30 and wraps to -30, a 61-frame shake
                            // cycle. The shift is above 2 only when |objTimer| is 18 or more.
                            if (objState[idx] == 9) {
                                objTimer[idx] = objTimer[idx] + 1;
                                if (objTimer[idx] > 30) {
                                    objTimer[idx] = -30;
                                    break;
                                }
                            }
                            break;
                        case 19:
                            // A type 19 in state 0 is a source. It shows frames 0, 1 and 2 from
                            // ticks 0, 5 and 10, and at tick 15 spawns a drop (state 9, frame 3, 4
                            // px per frame down). The timer then restarts at -30, so after the
                            // first drip at 15 the next come every 45 frames.
                            if (objState[idx] == 0) {
                                objTimer[idx] = objTimer[idx] + 1;
                                if (objTimer[idx] == 5) {
                                    objFrame[idx] = 1;
                                } else if (objTimer[idx] == 10) {
                                    objFrame[idx] = 2;
                                } else if (objTimer[idx] == 15) {
                                    int dropIdx = spawnObject(19, objX[idx], objY[idx]);
                                    objFrame[dropIdx] = 3;
                                    objVelY[dropIdx] = 4;
                                    objState[dropIdx] = 9;
                                    objTimer[idx] = -30;
                                    objFrame[idx] = 0;
                                }
                            } else if (objState[idx] == 9) {
                                // A falling drop that hits the player or a block switches to
                                // splash frame 4 and moves 4 px down. Splash frames 4 and 5
                                // advance every other tick, and the drop is removed after frame 5.
                                if (objFrame[idx] == 3) {
                                    if (collides(0, idx)) {
                                        killPlayer();
                                        objFrame[idx] = 4;
                                        objY[idx] = objY[idx] + 4;
                                    }
                                    if (findBlock(idx) != -1) {
                                        objFrame[idx] = 4;
                                        objY[idx] = objY[idx] + 4;
                                    }
                                    objY[idx] = objY[idx] + objVelY[idx];
                                } else {
                                    int nextTimer = objTimer[idx] + 1;
                                    objTimer[idx] = nextTimer;
                                    if ((nextTimer & 1) == 0) {
                                        objFrame[idx] = objFrame[idx] + 1;
                                        if (objFrame[idx] > 5) {
                                            releaseObject(i);
                                        }
                                    }
                                }
                            }
                            break;
                        case 20:
                            // While objTimer runs it waits at its start x from objVelX, hidden by
                            // drawObjects and harmless. Moving left (state 1), it steps every 4
                            // frames through frames 1 to 3, moving 6, 3 and 3 px, then wraps to
                            // frame 0 with a 30-frame wait. Moving right mirrors this, with frames
                            // 4 to 7 after the first pass.
                            if (objTimer[idx] > 0) {
                                objTimer[idx] = objTimer[idx] - 1;
                                objX[idx] = objVelX[idx];
                            } else if (objState[idx] == 1) {
                                if ((frameCounter & 3) == 0) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                    if (objFrame[idx] > 3) {
                                        objFrame[idx] = 0;
                                        objTimer[idx] = 30;
                                    }
                                    if (objFrame[idx] == 1) {
                                        objX[idx] = objX[idx] - 3;
                                    }
                                    if (objFrame[idx] > 0) {
                                        objX[idx] = objX[idx] - 3;
                                    }
                                }
                            } else if (objState[idx] == 2 && (frameCounter & 3) == 0) {
                                objFrame[idx] = objFrame[idx] + 1;
                                if (objFrame[idx] > 7) {
                                    objFrame[idx] = 4;
                                    objTimer[idx] = 30;
                                }
                                if (objFrame[idx] == 1) {
                                    objX[idx] = objX[idx] + 3;
                                }
                                if (objFrame[idx] > 0) {
                                    objX[idx] = objX[idx] + 3;
                                }
                            }
                            // It harms the player only while not waiting.
                            if (objTimer[idx] == 0 && collides(0, idx)) {
                                killPlayer();
                                break;
                            }
                            break;
                        case 21:
                            // Positions compare the horizontal centres of the player's first
                            // rectangle and this object's first rectangle.
                            int frameNum11 = getFrameIndex(0);
                            int ti14 = spriteData[0][frameNum11] + 1;
                            int frameNum12 = getFrameIndex(idx);
                            int ti15 = spriteData[type][frameNum12] + 1;
                            int playerPosX = objX[0] + spriteData[0][ti14] + (spriteData[0][ti14 + 2] >> 1);
                            int ratPosX = objX[idx] + spriteData[type][ti15] + (spriteData[type][ti15 + 2] >> 1);
                            if (objState[idx] == 6) {
                                // Hidden until the linked object is knocked out
                                if (objState[objTimer[idx]] == 5) {
                                    objState[idx] = 0;
                                    objTimer[idx] = 0;
                                }
                                break;
                            } else if (objState[idx] == 0) {
                                // Sits 20 frames in frame 0, then steps up to frame 3 (or from 9
                                // to 10) every other frame. At frame 3 or 10, with the player
                                // within 70 px horizontally and the player's feet within 20 px of
                                // its bottom, it leaps toward the player at 2 px sideways and 3
                                // up.
                                if (objTimer[idx] < 20 && objFrame[idx] == 0) {
                                    objTimer[idx] = objTimer[idx] + 1;
                                } else if ((objFrame[idx] < 3 || objFrame[idx] == 9) && (frameCounter & 1) == 0) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                }
                                if (objFrame[idx] != 3 && objFrame[idx] != 10 || Math.abs(playerPosX - ratPosX) >= 70 || Math.abs((objY[0] + 33) - objY[idx] - spriteHeights[type]) >= 20) {
                                    // When out of reach but at the same height, it turns toward
                                    // the player and shifts 21 px: frame 9 faces right, frame 2
                                    // faces left.
                                    if (objFrame[idx] == 3 && playerPosX > ratPosX && Math.abs((objY[0] + 33) - objY[idx] - spriteHeights[type]) < 20) {
                                        objFrame[idx] = 9;
                                        objX[idx] = objX[idx] + 21;
                                    } else if (objFrame[idx] == 10 && playerPosX < ratPosX && Math.abs((objY[0] + 33) - objY[idx] - spriteHeights[type]) < 20) {
                                        objFrame[idx] = 2;
                                        objX[idx] = objX[idx] - 21;
                                    }
                                } else {
                                    if (playerPosX < ratPosX) {
                                        objFrame[idx] = 4;
                                        objState[idx] = 1;
                                        objVelX[idx] = -2;
                                    } else {
                                        objFrame[idx] = 11;
                                        objState[idx] = 2;
                                        objVelX[idx] = 2;
                                    }
                                    objVelY[idx] = -3;
                                }
                            } else if (objState[idx] == 1) {
                                // During a leap, gravity adds 1 every other frame. Its frames show
                                // rising, apex and falling, and landing on a block returns it to
                                // state 0 in frame 3.
                                objX[idx] = objX[idx] + objVelX[idx];
                                objY[idx] = objY[idx] + objVelY[idx];
                                if ((frameCounter & 1) == 0) {
                                    objVelY[idx] = objVelY[idx] + 1;
                                }
                                if (objVelY[idx] < 0) {
                                    objFrame[idx] = 4;
                                } else if (objVelY[idx] == 0) {
                                    objFrame[idx] = 5;
                                } else {
                                    objFrame[idx] = 6;
                                }
                                if (objVelY[idx] > 0 && findBlock(idx) != -1) {
                                    objState[idx] = 0;
                                    objFrame[idx] = 3;
                                }
                            } else if (objState[idx] == 2) {
                                // The rightward leap mirrors the one to the left and ends in frame
                                // 10.
                                objX[idx] = objX[idx] + objVelX[idx];
                                objY[idx] = objY[idx] + objVelY[idx];
                                if ((frameCounter & 1) == 0) {
                                    objVelY[idx] = objVelY[idx] + 1;
                                }
                                if (objVelY[idx] < 0) {
                                    objFrame[idx] = 11;
                                } else if (objVelY[idx] == 0) {
                                    objFrame[idx] = 12;
                                } else {
                                    objFrame[idx] = 13;
                                }
                                if (objVelY[idx] > 0 && findBlock(idx) != -1) {
                                    objState[idx] = 0;
                                    objFrame[idx] = 10;
                                }
                            } else if (objState[idx] == 5) {
                                // Knocked away: it flies in an arc and gives 25 points when it
                                // lands on a block.
                                objX[idx] = objX[idx] + objVelX[idx];
                                objY[idx] = objY[idx] + objVelY[idx];
                                if ((frameCounter & 1) == 0) {
                                    objVelY[idx] = objVelY[idx] + 1;
                                }
                                if (objVelY[idx] > 0 && findBlock(idx) != -1) {
                                    addScore(objX[idx], objY[idx], 25, true);
                                    releaseObject(i);
                                    break;
                                } else if (objVelY[idx] > 0) {
                                    if (objVelX[idx] > 0) {
                                        objFrame[idx] = 8;
                                    } else {
                                        objFrame[idx] = 15;
                                    }
                                }
                            }
                            // In any state but 5, an attack frame knocks it away from the player;
                            // otherwise touching it hurts the player.
                            if (objState[idx] != 5) {
                                if (objFrame[0] == 6 && overlapsPlayer(idx)) {
                                    objState[idx] = 5;
                                    if (playerPosX < ratPosX) {
                                        objVelX[idx] = 3;
                                        objFrame[idx] = 7;
                                    } else {
                                        objFrame[idx] = 14;
                                        objVelX[idx] = -3;
                                    }
                                    objVelY[idx] = -3;
                                    break;
                                } else if (collides(0, idx)) {
                                    killPlayer();
                                    break;
                                }
                            }
                            break;
                        case 22:
                            // Cycles 11 frames in state 0 (frame 0) and 6 frames in state 10
                            // (frame 1), spawning a type 23 moving left at 3 px per frame on the
                            // third tick of state 10.
                            if (objState[idx] == 6) {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                } else {
                                    objFrame[idx] = 3;
                                }
                            } else if (objState[idx] == 0) {
                                if (objTimer[idx] >= 10) {
                                    objTimer[idx] = 0;
                                    objState[idx] = 10;
                                    objFrame[idx] = 1;
                                } else {
                                    objTimer[idx] = objTimer[idx] + 1;
                                    objFrame[idx] = 0;
                                }
                            } else if (objState[idx] == 10) {
                                if (objTimer[idx] >= 5) {
                                    objTimer[idx] = 0;
                                    objState[idx] = 0;
                                } else {
                                    objTimer[idx] = objTimer[idx] + 1;
                                    if (objTimer[idx] == 3) {
                                        int flask = spawnObject(23, objX[idx] - 4, objY[idx] + 7);
                                        objVelX[flask] = -3;
                                        objState[flask] = 8;
                                    }
                                }
                            }
                            break;
                        case 23:
                            // Flies for 21 frames, cycling frames 0 to 3 at half speed, then
                            // explodes (state 10). Touching the player explodes it at once.
                            if (objState[idx] == 8) {
                                objX[idx] = objX[idx] + objVelX[idx];
                                if ((frameCounter & 1) == 0) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                }
                                if (objFrame[idx] > 3) {
                                    objFrame[idx] = 0;
                                }
                                objTimer[idx] = objTimer[idx] + 1;
                                if (objTimer[idx] > 20) {
                                    objState[idx] = 10;
                                    objTimer[idx] = 0;
                                    objFrame[idx] = 0;
                                }
                                if (collides(0, idx)) {
                                    killPlayer();
                                    objState[idx] = 10;
                                    objTimer[idx] = 0;
                                    objFrame[idx] = 0;
                                    break;
                                }
                            } else if (objState[idx] == 10) {
                                // The explosion advances on odd frames, and the object is removed
                                // after explosionSprite's last frame.
                                if ((frameCounter & 1) == 1) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                }
                                if (objFrame[idx] >= explosionSprite.frameCount) {
                                    releaseObject(i);
                                    break;
                                }
                            }
                            break;
                        case 24:
                            // Idle (state 6) counts down, then opens for 10 frames (state 0), then
                            // spawns a type 3 walking left from its lower left and goes idle again
                            // for 50 to 99 frames. Any other state (11, set by an arriving type 3)
                            // lasts 10 frames and is followed by 40 to 69 idle frames.
                            if (objState[idx] == 6) {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                }
                                if (objTimer[idx] == 0) {
                                    objState[idx] = 0;
                                    objTimer[idx] = 10;
                                }
                            } else if (objState[idx] == 0) {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                }
                                if (objTimer[idx] == 0) {
                                    objState[idx] = 6;
                                    objTimer[idx] = 50 + randomInt(50);
                                    int boy = spawnObject(3, objX[idx] + 2, objY[idx] + 24);
                                    objState[boy] = 1;
                                    objFrame[boy] = 4;
                                }
                            } else {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                }
                                if (objTimer[idx] == 0) {
                                    objState[idx] = 6;
                                    objTimer[idx] = 40 + randomInt(30);
                                }
                            }
                            break;
                        case 25:
                            // Travels out with objVelX -1 for 21 frames, moving 4 px per frame in
                            // frames 0 and 1 and 2 px in frame 2, then turns (objVelX 1) and comes
                            // back for 20 frames. objVelY holds the thrower's slot: when the book
                            // returns, the thrower goes back to state 0 unless it is knocked out
                            // (state 6).
                            if (objState[idx] == 8) {
                                if ((frameCounter & 1) == 0) {
                                    objFrame[idx] = objFrame[idx] + 1;
                                }
                                if (objFrame[idx] == 2) {
                                    objX[idx] = objX[idx] + (objVelX[idx] << 1);
                                } else {
                                    objX[idx] = objX[idx] + (objVelX[idx] << 2);
                                }
                                if (objFrame[idx] > 2) {
                                    objFrame[idx] = 0;
                                }
                                objTimer[idx] = objTimer[idx] + 1;
                                if (objTimer[idx] == 0) {
                                    int ty = objVelY[idx];
                                    if (objState[ty] != 6) {
                                        objTimer[ty] = 0;
                                        objState[ty] = 0;
                                    }
                                    releaseObject(i);
                                    break;
                                } else {
                                    if (objTimer[idx] > 20) {
                                        objVelX[idx] = 1;
                                        objTimer[idx] = -20;
                                        objFrame[idx] = 0;
                                    }
                                    if (collides(0, idx)) {
                                        killPlayer();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 26:
                            // Waits in state 0 (frame 0 while the count is below 5, then frame 1),
                            // moves to state 10 on the frame after the count reaches 10, throws
                            // one type 25 on its first tick there, and stays in state 10 until the
                            // book returns.
                            if (objState[idx] == 6) {
                                if (objTimer[idx] > 0) {
                                    objTimer[idx] = objTimer[idx] - 1;
                                } else {
                                    objFrame[idx] = 4;
                                }
                            } else if (objState[idx] == 0) {
                                if (objTimer[idx] >= 10) {
                                    objTimer[idx] = 0;
                                    objState[idx] = 10;
                                    objFrame[idx] = 2;
                                } else {
                                    objTimer[idx] = objTimer[idx] + 1;
                                    if (objTimer[idx] < 5) {
                                        objFrame[idx] = 0;
                                    } else {
                                        objFrame[idx] = 1;
                                    }
                                }
                            } else if (objState[idx] == 10) {
                                objTimer[idx] = objTimer[idx] + 1;
                                if (objTimer[idx] == 1) {
                                    int book = spawnObject(25, objX[idx] - 4, objY[idx] + 7);
                                    objVelX[book] = -1;
                                    objState[book] = 8;
                                    objVelY[book] = idx;
                                    break;
                                }
                            }
                            break;
                        case 27:
                            // Touching it opens it (frame 1), and 10 frames later the next level
                            // starts. updateObjects then returns at once, skipping the remaining
                            // objects and the camera.
                            if (objState[idx] == 0) {
                                if (collides(0, idx)) {
                                    objFrame[idx] = 1;
                                    objTimer[idx] = 10;
                                    objState[idx] = 11;
                                    break;
                                }
                            } else if (objState[idx] == 11) {
                                objTimer[idx] = objTimer[idx] - 1;
                                if (objTimer[idx] == 0) {
                                    gameCanvas.nextLevel();
                                    return;
                                }
                            }
                            break;
                    }
                }
            } else if (type == 4) {
                // An off-screen type 4 has its bounce count reset.
                objVelX[idx] = 2;
            }
        }
        adjustCamera();
    }

    /**
     * Starts the hurt sequence: state 5 with a 30-frame timer and sound 5, with the player dropped
     * 2 px at a time until a block top is crossed or the feet reach the floor's y. Does nothing
     * during bonusFlag, during the post-hit cooldown, or while already in state 5.
     */
    public void killPlayer() {
        if (GameScreen.bonusFlag) {
            return;
        }
        if (cooldown > 0 || objState[0] == 5) {
            return;
        }
        objTimer[0] = 30;
        objState[0] = 5;
        objVelX[0] = 0;
        objVelY[0] = 2;
        gameCanvas.playSound(5);
        // Drop the player onto the ground below
        while (findBlock(0) == -1 && objY[0] + 33 < blockTop[blockCount - 1]) {
            objY[0] = objY[0] + objVelY[0];
        }
        objVelY[0] = 0;
        playerY16 = objY[0] << 4;
        playerVelY16 = 0;
        objFrame[0] = 10;
        // From 3, the fourth hit (health -1) costs a life at the end of state 5; otherwise play
        // resumes with 40 frames of cooldown.
        health--;
    }

    /**
     * Costs a life and puts the player back at the level's start point, standing and with full
     * health. The camera steps left until scrollX is no longer past the start x. With 3 lives,
     * gameOver is called on the fourth loss, when lives becomes -1.
     */
    public void respawnPlayer() {
        lives--;
        playerX = startX;
        playerY16 = startY << 4;
        objX[0] = startX;
        objY[0] = startY;
        playerVelY16 = 0;
        playerVelX = 0;
        objVelY[0] = 0;
        objState[0] = 0;
        cooldown = 0;
        health = 3;
        pitBottom = -1;
        while (TileMap.scrollX > playerX) {
            adjustCamera();
        }
        if (lives < 0) {
            gameCanvas.gameOver();
        }
    }

    /**
     * Per-frame player logic, with vertical values in sixteenths of a pixel. The switch handles
     * input by state: 0 standing, 1 and 2 walking left and right at 5 px, 3 airborne at 2 px with
     * gravity, 5 hurt and 8 falling into a pit; states 5 and 8 return early. After it come edges,
     * movement, pit tiles, block landing, head bumps, platform side pushes and the attack timer,
     * in that order, with the results copied into slot 0.
     */
    public void updatePlayer() {
        if (GameScreen.state != 1) {
            return;
        }
        int frameNum;
        int ti;
        int tileIdx;
        if (cooldown > 0) {
            cooldown = cooldown - 1;
        }
        switch (objState[0]) {
            case 0:
                // On a hazard span the player keeps sliding, losing 1 px per frame of speed every
                // other frame; elsewhere standing stops the player at once.
                if (!inHazard(0)) {
                    playerVelX = 0;
                } else {
                    if (playerVelX > 0 && (frameCounter & 1) == 0) {
                        playerVelX = playerVelX - 1;
                    }
                    if (playerVelX < 0 && (frameCounter & 1) == 0) {
                        playerVelX = playerVelX + 1;
                    }
                }
                objFrame[0] = 0;
                // While Enter is held, the player cannot start walking, jumping or dropping.
                if (!GameScreen.enterPressed) {
                    if (GameScreen.leftPressed) {
                        objState[0] = 1;
                        if (!objFlag[0]) {
                            objFlag[0] = true;
                            // Turning moves playerX by 19 px; the edge clamps below use the
                            // same 19.
                            playerX = playerX - 19;
                        }
                        playerVelX = -5;
                    }
                    if (GameScreen.rightPressed) {
                        objState[0] = 2;
                        if (objFlag[0]) {
                            objFlag[0] = false;
                            playerX = playerX + 19;
                        }
                        playerVelX = 5;
                    }
                    if (GameScreen.upPressed) {
                        objState[0] = 3;
                        objFrame[0] = 8;
                        playerVelY16 = -116;
                        // Unless firstUpdate is set, subtracting the negative jump speed here
                        // cancels the -116 added at the end of this update. The rise therefore
                        // starts on the next frame.
                        if (!firstUpdate) {
                            playerY16 -= playerVelY16;
                        }
                        if (playerVelX == -5) {
                            playerVelX = -2;
                        }
                        if (playerVelX == 5) {
                            playerVelX = 2;
                        }
                    }
                    // Down drops the player 1 px and makes it airborne. This is not allowed on the
                    // floor or while overlapping a platform.
                    if (GameScreen.downPressed && findPlatform(0) == -1 && findBlock(0) != blockCount - 1) {
                        playerY16 += 16;
                        objState[0] = 3;
                        break;
                    }
                }
                break;
            case 1:
                // Walking cycles frames 1 to 3 every other frame, and releasing the key returns to
                // standing. A jump from walking keeps 2 px of air speed in the walking direction.
                playerVelX = -5;
                if (!GameScreen.leftPressed) {
                    objState[0] = 0;
                } else if ((frameCounter & 1) == 0) {
                    objFrame[0] = objFrame[0] + 1;
                    if (objFrame[0] > 3) {
                        objFrame[0] = 1;
                    }
                }
                if (GameScreen.upPressed) {
                    objState[0] = 3;
                    objFrame[0] = 8;
                    playerVelY16 = -116;
                    playerVelX = -2;
                    break;
                }
                break;
            case 2:
                playerVelX = 5;
                if (!GameScreen.rightPressed) {
                    objState[0] = 0;
                } else if ((frameCounter & 1) == 0) {
                    objFrame[0] = objFrame[0] + 1;
                    if (objFrame[0] > 3) {
                        objFrame[0] = 1;
                    }
                }
                if (GameScreen.upPressed) {
                    objState[0] = 3;
                    objFrame[0] = 8;
                    playerVelY16 = -116;
                    playerVelX = 2;
                    break;
                }
                break;
            case 3:
                // In the air, pressing a direction turns the player with the 19 px shift and sets
                // a 2 px drift.
                if (GameScreen.leftPressed) {
                    if (!objFlag[0]) {
                        objFlag[0] = true;
                        playerX = playerX - 19;
                    }
                    playerVelX = -2;
                } else if (GameScreen.rightPressed) {
                    if (objFlag[0]) {
                        objFlag[0] = false;
                        playerX = playerX + 19;
                    }
                    playerVelX = 2;
                }
                // Gravity adds 10 sixteenths per frame. From a -116 jump the player rises for 11
                // frames, about 38 px, before falling. Frame 9 shows while rising and frame 8
                // while falling.
                playerVelY16 += 10;
                if (playerVelY16 > 0) {
                    objFrame[0] = 8;
                    break;
                } else {
                    objFrame[0] = 9;
                    break;
                }
            case 5:
                // Shows frame 10, then frame 11 once the timer is below 25. When the timer reaches
                // 1 or less, negative health calls respawnPlayer; otherwise the player stands
                // again with 40 frames of cooldown.
                objFrame[0] = 10;
                playerVelX = 0;
                playerVelY16 = 0;
                objVelX[0] = 0;
                objVelY[0] = 0;
                if (objTimer[0] < 25) {
                    objFrame[0] = 11;
                }
                if (objTimer[0] == 25) {
                    gameCanvas.playSound(8);
                }
                if (objTimer[0] > 0) {
                    objTimer[0] = objTimer[0] - 1;
                    if (objTimer[0] <= 1) {
                        if (health < 0) {
                            respawnPlayer();
                            return;
                        } else {
                            objState[0] = 0;
                            cooldown = 40;
                        }
                    }
                }
                return;
            case 8:
                // Falling into a pit: steer towards the pit's centre
                if (playerVelY16 < 0) {
                    playerVelY16 = 1;
                }
                // A rising speed becomes 1, so the player only falls. The centre of the first
                // rectangle is pulled 2 px per frame toward the pit tile's centre until it is
                // within 4 px of it.
                objVelY[0] = (playerVelY16 >> 4) + 1;
                frameNum = getFrameIndex(0);
                ti = spriteData[0][frameNum] + 1;
                tileIdx = lastTileIndex;
                if (((playerX + spriteData[0][ti]) + (spriteData[0][ti + 2] >> 1)) - ((tileLeft[tileIdx] + tileRight[tileIdx]) >> 1) < -4) {
                    playerX = playerX + 2;
                } else if (((playerX + spriteData[0][ti]) + (spriteData[0][ti + 2] >> 1)) - ((tileLeft[tileIdx] + tileRight[tileIdx]) >> 1) > 4) {
                    playerX = playerX - 2;
                }
                playerY16 += playerVelY16;
                playerVelY16 += 10;
                objX[0] = playerX;
                objY[0] = playerY16 >> 4;
                objVelX[0] = playerVelX;
                objVelY[0] = playerVelY16 >> 4;
                // Sound 6 plays 5 frames into the 20-frame fall. At the end the player respawns,
                // except in level 2 within 137 px of the right edge, where the level is finished
                // instead.
                if (objTimer[0] == 15) {
                    gameCanvas.playSound(6);
                }
                objTimer[0] = objTimer[0] - 1;
                if (objTimer[0] <= 0) {
                    if (TileMap.pixelWidth - playerX >= 137 || GameScreen.level != 2) {
                        respawnPlayer();
                    } else {
                        gameCanvas.nextLevel();
                    }
                }
                return;
        }
        // In the air, releasing the direction key stops horizontal drift.
        if (objState[0] == 3 && playerVelX < 0 && !GameScreen.leftPressed) {
            playerVelX = 0;
        } else if (objState[0] == 3 && playerVelX > 0 && !GameScreen.rightPressed) {
            playerVelX = 0;
        }
        // The left edge holds playerX at -19 and the right edge at pixelWidth - 13 (that is, 32 -
        // 19), matching the 19 px turn shift. Reaching the right edge ends level 1, and in level 3
        // passing x 1520 ends the level.
        if (playerVelX < 0 && playerX + 19 <= 0) {
            playerX = -19;
            if (objState[0] == 1) {
                objFrame[0] = 0;
            }
            playerVelX = 0;
        }
        if (playerVelX > 0 && (playerX + 32) - 19 >= TileMap.pixelWidth) {
            playerX = (TileMap.pixelWidth - 32) + 19;
            playerVelX = 0;
            if (objState[0] == 2) {
                objFrame[0] = 0;
            }
            playerVelX = 0;
            if (GameScreen.level == 1) {
                gameCanvas.nextLevel();
                return;
            }
        }
        if (GameScreen.level == 3 && playerX > 1520) {
            gameCanvas.nextLevel();
            return;
        }
        // Horizontal movement pauses during an attack on the ground, but not in the air or on a
        // hazard span.
        if (!GameScreen.enterPressed && attackTimer == 0 || objState[0] == 3 || inHazard(0)) {
            playerX += playerVelX;
        }
        objX[0] = playerX;
        objVelX[0] = playerVelX;
        int ti2;
        playerY16 += playerVelY16;
        objY[0] = playerY16 >> 4;
        objVelY[0] = (playerVelY16 >> 4) + 1;
        int tileIdx2 = findTile(0);
        // Touching a pit tile switches to state 8 for 20 frames. pitBottom keeps the tile's
        // bottom, which drawObjects passes to drawShifted while it is not -1.
        if (tileIdx2 != -1) {
            pitBottom = tileBottom[tileIdx2];
            lastTileIndex = tileIdx2;
            objState[0] = 8;
            objTimer[0] = 20;
        } else {
            // Landing needs a falling or zero speed and sets objY to the block top minus 33. A
            // player at rest is found again each frame because objVelY[0] is (0 >> 4) + 1 = 1.
            // When no block is found, the player becomes airborne.
            int blockIdx2 = findBlock(0);
            if (playerVelY16 >= 0 && blockIdx2 != -1) {
                landedFlag = true;
                playerY16 = (blockTop[blockIdx2] - 33) << 4;
                objY[0] = playerY16 >> 4;
                if (objState[0] == 3) {
                    objState[0] = 0;
                }
                playerVelY16 = 0;
                objVelY[0] = 0;
            }
            if (blockIdx2 == -1) {
                objState[0] = 3;
            }
        }
        // Moving up into a platform's underside sets objY to the platform bottom and stops the
        // rise.
        int platIdx = findPlatformBelow();
        if (platIdx != -1) {
            playerY16 = platformBottom[platIdx] << 4;
            playerVelY16 = 0;
        }
        objX[0] = playerX;
        objY[0] = playerY16 >> 4;
        objVelX[0] = playerVelX;
        objVelY[0] = (playerVelY16 >> 4) + 1;
        int platformIdx = -1;
        // Side collisions with platforms are tested only while moving horizontally. The push
        // applies when the feet are more than 2 px below the platform top, so a player standing on
        // top is not pushed. Facing right, the first rectangle's right edge is set to the
        // platform's left side; facing left, its left edge is set to the platform's right side.
        if (playerVelX != 0) {
            platformIdx = findPlatform(0);
        }
        // Push the player out of a platform's side
        if (platformIdx != -1) {
            if (!objFlag[0] && (playerY16 >> 4) + 33 > platformTop[platformIdx] + 2) {
                objFrame[0] = 0;
                ti2 = spriteData[0][getFrameIndex(0)] + 1;
                playerX = (platformLeft[platformIdx] - spriteData[0][ti2 + 2]) - spriteData[0][ti2 + 0];
            } else if (objFlag[0] && (playerY16 >> 4) + 33 > platformTop[platformIdx] + 2) {
                objFrame[0] = 0;
                ti2 = spriteData[0][getFrameIndex(0)] + 1;
                playerX = platformRight[platformIdx] - spriteData[0][ti2 + 0];
            }
        }
        // A press starts a 10-frame attack only when none is running. Frame 5 shows for the first
        // 4 frames and the hitting frame 6 for the last 5.
        if (GameScreen.enterPressed && attackTimer == 0) {
            attackTimer = 10;
        }
        if (attackTimer > 0) {
            attackTimer--;
            if (attackTimer == 0) {
                objFrame[0] = 0;
            }
        }
        if (attackTimer > 5) {
            objFrame[0] = 5;
        } else if (attackTimer > 0) {
            objFrame[0] = 6;
        }
    }

    /**
     * True when the falling player's feet (objY + 33) are at or above the top of the object's
     * first rectangle and reach it within this frame's step, with the player's first rectangle
     * overlapping it horizontally (edges not counted). Always false in state 5. Example: feet at
     * 100 and playerVelY16 32 give a step of 3, landing on a top at 102. It also plays sound 7
     * when the object is a type 3.
     */
    public boolean isLandingOn(int idx) {
        if (objState[0] == 5) {
            return false;
        }
        int t0 = objType[idx];
        int ti = spriteData[0][getFrameIndex(0)] + 1;
        int pi = spriteData[t0][getFrameIndex(idx)] + 1;
        int px = playerX + spriteData[0][ti + 0];
        int px1 = px + spriteData[0][ti + 2];
        int py = (playerY16 >> 4) + 33;
        int vh = (playerVelY16 >> 4) + 1;
        if (vh < 0) {
            return false;
        }
        if (px1 > objX[idx] + spriteData[t0][pi] && px < objX[idx] + spriteData[t0][pi] + spriteData[t0][pi + 2] && py <= objY[idx] + spriteData[t0][pi + 1] && py + vh >= objY[idx] + spriteData[t0][pi + 1]) {
            if (t0 == 3) {
                gameCanvas.playSound(7);
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the player's attack box against the object's first rectangle, edges included, and
     * plays sound 7 on a hit. Callers also check that the player shows frame 6.
     */
    public boolean overlapsPlayer(int idx) {
        // The player's second rectangle is the attack box
        int ti = spriteData[objType[0]][getFrameIndex(0)] + 5;
        int x00 = objX[0] + spriteData[objType[0]][ti + 0];
        int y00 = objY[0] + spriteData[objType[0]][ti + 1];
        int x10 = x00 + spriteData[objType[0]][ti + 2];
        int y10 = y00 + spriteData[objType[0]][ti + 3];
        int ti1 = spriteData[objType[idx]][getFrameIndex(idx)] + 1;
        int x01 = objX[idx] + spriteData[objType[idx]][ti1 + 0];
        int y01 = objY[idx] + spriteData[objType[idx]][ti1 + 1];
        int x11 = x01 + spriteData[objType[idx]][ti1 + 2];
        int y11 = y01 + spriteData[objType[idx]][ti1 + 3];
        if (x00 <= x11 && y00 <= y11 && x10 >= x01 && y10 >= y01) {
            gameCanvas.playSound(7);
            return true;
        }
        return false;
    }

    /**
     * Overlap of the two objects' first rectangles, edges included. When the player is involved
     * and in state 5, the result is false unless b is type 3 or 9. Example: boxes spanning x 10 to
     * 20 and 20 to 30 collide.
     */
    public boolean collides(int a, int b) {
        if ((a != 0 && b != 0) || objState[0] != 5 || objType[b] == 3 || objType[b] == 9) {
            int t0 = objType[a];
            int t1 = objType[b];
            int ti = spriteData[t0][getFrameIndex(a)] + 1;
            int x00 = objX[a] + spriteData[t0][ti + 0];
            int y00 = objY[a] + spriteData[t0][ti + 1];
            int x10 = x00 + spriteData[t0][ti + 2];
            int y10 = y00 + spriteData[t0][ti + 3];
            int ti2 = spriteData[t1][getFrameIndex(b)] + 1;
            int x01 = objX[b] + spriteData[t1][ti2 + 0];
            int y01 = objY[b] + spriteData[t1][ti2 + 1];
            int x11 = x01 + spriteData[t1][ti2 + 2];
            int y11 = y01 + spriteData[t1][ti2 + 3];
            if (x00 <= x11 && y00 <= y11 && x10 >= x01 && y10 >= y01) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Converts objFrame into the index used for spriteData and sprite frames. Example: the
     * player's attack frame 6 facing left becomes 20.
     */
    public int getFrameIndex(int idx) {
        // Player frames facing left follow the 14 right-facing ones
        if (objType[idx] == 0) {
            return objFrame[idx] + (objFlag[idx] ? 14 : 0);
        }
        return objFrame[idx];
    }

    /**
     * Returns the first platform that the object's first rectangle, extended down by objVelY,
     * overlaps, or -1. Only slot 0 uses and updates the lastPlatformIndex cache.
     */
    public int findPlatform(int idx) {
        if (idx == 0) {
            if (isOnPlatform(idx, lastPlatformIndex)) {
                return lastPlatformIndex;
            }
            for (int i = 0; i < platformCount; i++) {
                if (isOnPlatform(idx, i)) {
                    lastPlatformIndex = i;
                    return i;
                }
            }
        } else {
            for (int i = 0; i < platformCount; i++) {
                if (isOnPlatform(idx, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Edges count as touching, and adding objVelY to the bottom also catches a platform the object
     * is about to enter.
     */
    public boolean isOnPlatform(int idx, int p) {
        int t0 = objType[idx];
        int fi = getFrameIndex(idx);
        int ti = spriteData[t0][fi] + 1;
        int x01 = objX[idx] + spriteData[t0][ti + 0];
        int y01 = objY[idx] + spriteData[t0][ti + 1];
        int x11 = x01 + spriteData[t0][ti + 2];
        int y11 = (y01 + spriteData[t0][ti + 3]) + objVelY[idx];
        if (x01 <= platformRight[p] && y01 <= platformBottom[p] && x11 >= platformLeft[p] && y11 >= platformTop[p]) {
            return true;
        }
        return false;
    }

    /**
     * Finds a platform whose underside the top of the player's first rectangle crosses this frame.
     * Returns -1 while objVelY[0] is positive, and objVelY[0] is only zero or less when
     * playerVelY16 is below 0.
     */
    public int findPlatformBelow() {
        int ti = spriteData[0][getFrameIndex(0)] + 1;
        int px = objX[0] + spriteData[0][ti + 0];
        int px2 = px + spriteData[0][ti + 2];
        int py = objY[0] + spriteData[0][ti + 1];
        int vy = objVelY[0];
        if (vy > 0) {
            return -1;
        }
        for (int i = 0; i < platformCount; i++) {
            if (px2 > platformLeft[i] && px < platformRight[i] && py >= platformBottom[i] && py + vy <= platformBottom[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Overlap of the object's first rectangle with pit tile t, edges included.
     */
    public boolean tileHits(int idx, int t) {
        int t0 = objType[idx];
        int fi = getFrameIndex(idx);
        int ti = spriteData[t0][fi] + 1;
        int x00 = objX[idx] + spriteData[t0][ti + 0];
        int y00 = objY[idx] + spriteData[t0][ti + 1];
        int x10 = x00 + spriteData[t0][ti + 2];
        int y10 = y00 + spriteData[t0][ti + 3];
        if (x00 <= tileRight[t] && y00 <= tileBottom[t] && x10 >= tileLeft[t] && y10 >= tileTop[t]) {
            return true;
        }
        return false;
    }

    /**
     * Like findBlock: the player tries its cached tile first and updates the cache on a new hit.
     */
    public int findTile(int idx) {
        if (objType[idx] == 0) {
            if (tileHits(idx, lastTileIndex)) {
                return lastTileIndex;
            }
            for (int i = 0; i < tileCount; i++) {
                if (tileHits(idx, i)) {
                    lastTileIndex = i;
                    return i;
                }
            }
        } else {
            for (int i = 0; i < tileCount; i++) {
                if (tileHits(idx, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * One-way landing test. True when the object is not rising, overlaps the block horizontally
     * (edges not counted), and the bottom of its first rectangle is at or above the top and
     * reaches it with this frame's objVelY. Example: bottom 98, speed 3 and top 100 give 101 >=
     * 100, so it is true.
     */
    public boolean blockHitsObject(int idx, int b) {
        int t = objType[idx];
        int fi = getFrameIndex(idx);
        int ti = spriteData[t][fi] + 1;
        int px = objX[idx] + spriteData[t][ti + 0];
        int px2 = px + spriteData[t][ti + 2];
        int py = (objY[idx] + spriteData[t][ti + 1]) + spriteData[t][ti + 3];
        int vy = objVelY[idx];
        if (vy < 0) {
            return false;
        }
        if (px2 > blockLeft[b] && px < blockRight[b] && py <= blockTop[b] && py + vy >= blockTop[b]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first block crossed, or -1. File blocks, platform tops and the floor are all
     * searched in index order.
     */
    public int findBlock(int idx) {
        if (objType[idx] == 0) {
            if (blockHitsObject(idx, lastBlockIndex)) {
                return lastBlockIndex;
            }
            for (int i = 0; i < blockCount; i++) {
                if (blockHitsObject(idx, i)) {
                    lastBlockIndex = i;
                    return i;
                }
            }
        } else {
            for (int i = 0; i < blockCount; i++) {
                if (blockHitsObject(idx, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True only when the player's cached block is the floor, the floor is under it this frame, and
     * its first rectangle overlaps a hazard span horizontally, edges included. The result depends
     * on an earlier findBlock having cached the floor.
     */
    public boolean inHazard(int idx) {
        int t = objType[idx];
        int ti = spriteData[t][getFrameIndex(idx)] + 1;
        if (lastBlockIndex == blockCount - 1 && blockHitsObject(idx, blockCount - 1)) {
            for (int i = 0; i < hazardCount; i++) {
                int px = objX[idx] + spriteData[t][ti + 0];
                int pw = px + spriteData[t][ti + 2];
                if (px <= hazardRight[i] && pw >= hazardLeft[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps the player's x + 16 near screen x 88 by calling scrollRight or scrollLeft ((distance
     * >> 2) + 1) times per frame, at most 8. Example: 20 px right of 88 gives 6 calls. Vertically,
     * scrollY moves 1 px per frame toward the feet minus 75 and is clamped to 0..scrollPad.
     */
    public void adjustCamera() {
        int relativeX = (objX[0] + 16) - TileMap.scrollX;
        if (relativeX > 88) {
            int steps = ((relativeX - 88) >> 2) + 1;
            if (steps > 8) {
                steps = 8;
            }
            for (int j = 0; j < steps; j++) {
                GameScreen.background.scrollRight();
            }
        } else if (relativeX < 88) {
            int steps2 = ((88 - relativeX) >> 2) + 1;
            if (steps2 > 8) {
                steps2 = 8;
            }
            for (int j2 = 0; j2 < steps2; j2++) {
                GameScreen.background.scrollLeft();
            }
        }
        if (TileMap.scrollY < ((playerY16 >> 4) + 33) - 75) {
            TileMap.scrollY = TileMap.scrollY + 1;
        } else if (TileMap.scrollY > ((playerY16 >> 4) + 33) - 75) {
            TileMap.scrollY = TileMap.scrollY - 1;
        }
        if (TileMap.scrollY < 0) {
            TileMap.scrollY = 0;
        }
        if (TileMap.scrollY > TileMap.scrollPad) {
            TileMap.scrollY = TileMap.scrollPad;
        }
    }

    // Little-endian 16-bit value
    public static short readShort(InputStream stream) throws Exception {
        // The cast keeps values above 32767 negative; for example, bytes 0xFF 0xFF give -1.
        return (short) (stream.read() | (stream.read() << 8));
    }

    /**
     * Takes the remainder of the absolute random value, so randomInt(3) - 1 gives -1, 0 or 1 for
     * the jitter used above. A bound of 0 returns 0 instead of dividing by zero.
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }
}
