/*
 * Runs a Nokia full-screen platform game on its own thread. run() shows the splash and the sound
 * prompt, then cycles between the main menu, the pause panel and a frame loop that repaints,
 * applies the latched key and calls updateGame. Game state lives in shared tables. Each sprite is
 * an int[18] row of sprites (slot 0 is the player) whose type indexes spriteTypes, and the map is
 * the tiles and collision grids with row 0 at the bottom, since world y grows upward. loadLevel
 * builds images, the map and frame tables from resources, and spawnLevelObjects fills sprites and
 * collision. Each tick runs checkSpriteHits, updatePlayerState, updateSprite and scrollCamera in
 * that order, while menus, panels, text views, record storage and progress bars go through GameUi.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Screen size and its halves are read once in initScreen. The centre values place the HUD
     * pickup animations and the level result box.
     */
    public int screenWidth;
    public int centerX;
    public int screenHeight;
    public int centerY;
    /**
     * Horizontal sight distance of enemy types 1-3, one and a half screen widths. On a 128 px wide
     * screen it is 192 px.
     */
    public int viewRange;
    /**
     * Tiles are 20 by 20 px, set in initScreen. Every conversion between pixels and cells in this
     * class divides or multiplies by these two values.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Whole tiles that fit on the screen. moveCamera and scrollCamera draw two more than this, so
     * partly visible cells at both edges are covered.
     */
    public int visibleCols;
    public int visibleRows;
    /**
     * Map size in pixels, mapCols * tileWidth by mapRows * tileHeight. The camera is clamped so
     * the view never passes these bounds.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int mapCols;
    public int mapRows;
    /**
     * World position of the view's left and bottom edges. World y grows upward, so a point at y is
     * drawn at screenHeight - y + cameraY. Setting both to -1 before scrollCamera forces the tile
     * window to be rebuilt, because a clamped camera is never negative.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Tile window that paint draws: columns startCol to endCol - 1 and rows endRow - 1 down to
     * startRow. endCol is clamped to mapCols but endRow is not, which is why paint checks row <
     * mapRows.
     */
    public int startCol;
    public int startRow;
    public int endRow;
    public int endCol;
    /**
     * Screen position of the top-left drawn cell. offsetX = startCol * tileWidth - cameraX is zero
     * or negative. offsetY is chosen so that row startRow ends at the bottom of the screen.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Tile index per cell, indexed [row][col] with row 0 at the map bottom. Tiles 33-36 are
     * slopes. Tiles 37-41, tiles above 48 and tile 0 count as landable tops when the cell is
     * solid. Tile 90 marks the exit, and 124 and 125 spawn sprite types 16 and 17.
     */
    public byte[][] tiles;
    /**
     * Per-cell surface value: 0 or less is passable, above 0 is solid. A sprite standing in the
     * cell has y = (row + 1) * tileHeight minus this value. Values come from the 17-byte pl table.
     */
    public byte[][] collision;
    public int tableCols;
    public int tableRows;
    /**
     * Indexed by spriteTypes column 2. Column 2 is the damage of one hit and column 6 the cooldown
     * in ms between enemy attacks. Rows 1 and 2 share row 0's array.
     */
    public int[][] attackStats;
    /**
     * 65 sprite slots, of which slot 0 is the player, so spawnSprite can use 64. There are 22 type
     * ids.
     */
    public int maxSprites;
    public int maxSpriteTypes;
    /**
     * Highest level-data index that held an enemy type 1-5, found by loadLevel. Enemy settling in
     * spawnLevelObjects and the enemy scan of type 17 use it as a slot bound.
     */
    public int spriteScanLimit;
    /**
     * Per-slot int[18]: 0 type (-1 free), 1 x, 2 y of the feet, 3 health or a counter, 4 damage, 5
     * motion step (254 or 255 for ledge moves), 6 shake flag, 7 facing or phase, 8 vertical speed,
     * 9 ground y (-1 when airborne), 10 column, 11 row, 12 action, 13-15 first, last and current
     * frame, 16 ticks to hold a frame, 17 hold counter.
     */
    public int[][] sprites;
    /**
     * Columns: 0 horizontal speed, 1 vertical step, 2 attackStats row, 3 max health, 4 left extent,
     * 5 right extent, 6 height above y, 7 extent below y, 8 damage, 9 motion table (-1 for none;
     * above 255 loops table (byte) value), 10 jump speed, 11 gravity per tick. The player's column
     * 6 is rewritten every time a frame is drawn.
     */
    public int[][] spriteTypes;
    /**
     * Time in ms at which each enemy last began an attack. It is compared with the attackStats
     * cooldown, and cleared to 0 when a hurt pose ends so the enemy may strike again at once.
     */
    public long[] lastHitTime;
    public int motionCount;
    /**
     * Paths stored as (dx, dy) byte pairs. Table 0 loops for items, table 1 drives the ledge climb
     * on frames 10-15, and table 2 drives the drop to a hang on frames 35-40.
     */
    public byte[][] motionTable;
    /**
     * Exit cell: a tile 90 stamped at least three cells from the start on some axis. A type-21
     * sprite is spawned there, and the camera pans to it when all items are collected.
     */
    public int goalCol;
    public int goalRow;
    /**
     * Player position parked while slot 0 is hidden so that the camera can pan to the exit in
     * gameMode 1.
     */
    public int savedX;
    public int savedY;
    /**
     * Screen x at which the camera keeps the player: leftLimit (40) when facing right and
     * rightLimit (width - 40) when facing left, so more of the map ahead is shown.
     */
    public int leftLimit;
    public int rightLimit;
    /**
     * Target height of the player's feet above the view bottom: scrollTop normally and
     * scrollBottom while crouching. On a 208 px tall screen these are 40 and 148.
     */
    public int scrollTop;
    public int scrollBottom;
    /**
     * Upward speed of the small hop, 8 px per tick. With gravity -2 the hop climbs 8 + 6 + 4 + 2 =
     * 20 px, one tile.
     */
    public int hopSpeed;
    /**
     * Player speeds used by startMove: 7 px per tick while hopping and 3 (7 >> 1) while falling.
     */
    public int playerRunSpeed;
    public int playerSlowSpeed;
    /**
     * Slot of the type-8 lift the player rides, or -1 for none. While it is set, crouchOrDrop does
     * nothing and startMove leaves the y that the lift sets.
     */
    public int grabbedSprite;
    /**
     * 0 standing, 1 hopping, 2 ledge jump, 3 falling, 4 while the items fly back at the exit. Most
     * moves check this value before acting.
     */
    public byte playerState;
    /**
     * Draws left to blink after damage. drawSpriteFrame counts it down and toggles blinkOn,
     * swapping in frame 41 on every other draw.
     */
    public byte blinkTimer;
    public boolean blinkOn;
    public boolean alive;
    public boolean crouching;
    /**
     * collectedFlags is indexed by item type minus 11 (0-4) and records which item types were
     * taken. collectedIds lists the taken types in pickup order for the HUD icons.
     */
    public boolean[] collectedFlags;
    public byte[] collectedIds;
    /**
     * itemTotal is the number of item sprites in the level. When itemCount reaches it the exit
     * sequence starts. Mode 5 sets itemTotal to -1, so that check cannot fire again during the
     * fly-back.
     */
    public byte itemCount;
    public byte itemTotal;
    /**
     * Item icon flight: start point, per-tick step, and a timer that starts at flyDuration + 2. On
     * a 128 px square screen, flyDx = 54 / 12 = 4 and flyDy = -64 / 12 = -5.
     */
    public int flyX;
    public int flyY;
    public int flyTimer;
    public int flyDuration;
    public int flyDx;
    public int flyDy;
    /**
     * The same scheme for the health pickup icon. Its flight is preceded by a shrinking red frame,
     * and its vertical direction is chosen at pickup time.
     */
    public int pickupX;
    public int pickupY;
    public int pickupTimer;
    public int pickupDuration;
    public int pickupDx;
    public int pickupDy;
    /**
     * 0 play, 1 white flash, 2 camera pan, 5 exit reached, 6 items fly back, 7 items shown at the
     * exit, 8 result box, 9 next level. In any mode but 0, modeTimer counts frames until
     * updateGame runs the step for that mode.
     */
    public int gameMode;
    public int modeTimer;
    public int healthBarWidth;
    /**
     * Lives held beyond the health bar. livesBackup and levelScore keep the values on entering the
     * level and are restored on restart. bestLives and bestTotalScore keep the values from when
     * the highest level was unlocked.
     */
    public int lives;
    public int livesBackup;
    public int bestLives;
    public int spawnedIndex;
    /**
     * These are static, so they outlive any single canvas instance.
     */
    public static long totalScore;
    public static long levelScore;
    public static long bestTotalScore;
    /**
     * Eight decimal digits of totalScore, leading zeros included, refreshed by updateScore.
     */
    public byte[] scoreDigits;
    /**
     * Splash stage: 0 logo, 1 intro image, then 2 and 3 alternate to blink the sound prompt. Keys
     * are accepted only from stage 2 on.
     */
    public int loadPhase;
    public byte worldType;
    /**
     * Target frame time in ms, handed to GameUi.throttleFrame.
     */
    public long frameDelay;
    /**
     * Toggled by key 42 or set from startWithFreeCamera. While it is set the world stops,
     * direction keys pan the view, and paint frames the screen in red.
     */
    public boolean freeCamera;
    /**
     * These flags decide what paint shows and where keyPressed routes keys. paint checks
     * splashRunning, loading, inOverlay, inMainMenu and panelShown in that order.
     */
    public boolean loading;
    public boolean inGameMenu;
    public boolean panelShown;
    public boolean inMainMenu;
    public boolean inOverlay;
    public boolean splashRunning;
    public boolean fancyGraphics;
    /**
     * True when the VM reports under 250000 bytes of total memory. It forces low quality and swaps
     * some enemy types on levels 2, 7 and 8.
     */
    public boolean lowMemory;
    public boolean running;
    public boolean quitRequested;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    /**
     * invincible makes changeHealth return at once. levelsUnlocked and startWithFreeCamera, like
     * invincible, are read from GameUi.unlocked after the about text closes.
     */
    public boolean invincible;
    public boolean levelsUnlocked;
    public boolean startWithFreeCamera;
    /**
     * currentLevel 0 means no saved game. It hides Continue in the menu and makes loadGame return
     * at once.
     */
    public byte currentLevel;
    public byte unlockedLevel;
    public byte levelCount;
    /**
     * Bytes of the SAVE record. The fixed fields saveGame writes take 38 bytes, counting shorts as
     * 2 and ints as 4. The 65 rows of 18 shorts add 2340, for 2378 in all.
     */
    public int saveSize;
    public int aboutTextSize;
    public int helpTextSize;
    public Image logoImage;
    public Image frameImage;
    public Image barImage;
    public Thread gameThread;
    public Random random;
    public Font font;
    /**
     * hdData holds 4-byte entries, a big-endian offset then a big-endian length, which locate each
     * of the 11 clips inside the snd resource.
     */
    public byte[] hdData;
    public byte[][] soundClips;
    public byte[] menuMusic;
    public byte soundCount;
    public static Sound currentSound;
    public Image splashImage;
    public Image introImage;
    public Image menuBackground;
    public String resultText;
    public String titleText;
    public String levelDoneText;
    public String gameDoneText;
    /**
     * Last key pressed during play, 0 for none. keyConsumed says handleKeyAction has seen the key.
     * keyReleasePending defers clearing a key that was released before that happened.
     */
    public int pendingKey;
    public boolean keyConsumed;
    public boolean keyReleasePending;
    /**
     * Map structures are 4 by 4 blocks of tile indices. cellCount (16) is the stride between
     * blocks in the obg resource.
     */
    public byte cellWidth;
    public byte cellHeight;
    public short cellCount;
    /**
     * Per-image drawing offsets read from the tile and sprite tables.
     */
    public byte[] imageOffsetX;
    public byte[] imageOffsetY;
    public byte[] spriteOffsetX;
    public byte[] spriteOffsetY;
    /**
     * Per animation frame: columns 0-5 are sprite image indices (0 for none), and column 6 is the
     * frame height that becomes the player's height.
     */
    public byte[][] frameTable;
    public byte[] tileTable;
    public byte[] spriteTable;
    public byte[] levelData;
    /**
     * Scratch flags used only while loading: which tile images and which enemy image sets the
     * level needs.
     */
    public boolean[] neededTiles;
    public boolean[] neededTypes;
    public Image[] tileImages;
    public Image[] spriteImages;
    public Image digitsImage;
    public Image sheetImage;
    /**
     * Plain fill colour of the level. At low quality it is averaged with the fade colour.
     */
    public int bgRed;
    public int bgGreen;
    public int bgBlue;
    public int fadeRed;
    public int fadeGreen;
    public int fadeBlue;
    /**
     * scrollRange is layerCount * scrollStep = 240. scrollCamera maps cameraY onto that range to
     * pick bgLayer and bgLayerOffset.
     */
    public int layerCount;
    public int scrollStep;
    public int scrollRange;
    public int bgLayerOffset;
    public int bgLayer;

    /**
     * Sets fixed sizes and defaults only. Images, tables and sprites are built later by resetGame
     * and loadLevel, and the thread created here is started in initScreen.
     */
    public GameScreen() {
        tableCols = 11;
        tableRows = 6;
        maxSprites = 65;
        maxSpriteTypes = 22;
        spriteScanLimit = 65;
        motionCount = 3;
        hopSpeed = 8;
        blinkOn = true;
        alive = true;
        crouching = false;
        collectedFlags = new boolean[6];
        collectedIds = new byte[6];
        flyDuration = 12;
        pickupDuration = 12;
        scoreDigits = new byte[8];
        frameDelay = 80L;
        panelShown = false;
        splashRunning = true;
        quitRequested = false;
        invincible = false;
        levelsUnlocked = false;
        startWithFreeCamera = false;
        currentLevel = 1;
        unlockedLevel = 1;
        levelCount = 9;
        saveSize = 38 + maxSprites * 18 * 2;
        aboutTextSize = 500;
        helpTextSize = 500;
        logoImage = null;
        frameImage = null;
        barImage = null;
        // A fixed seed gives the same random sequence each launch, so enemy turns and the player's
        // attack choices repeat from run to run.
        random = new Random(100L);
        soundCount = 11;
        splashImage = null;
        introImage = null;
        menuBackground = null;
        titleText = "ПОЗДРАВЛЯЕМ!";
        levelDoneText = "УРОВЕНЬ ПРОЙДЕН!";
        gameDoneText = "ИГРА ПРОЙДЕНА!";
        pendingKey = 0;
        keyConsumed = false;
        keyReleasePending = false;
        cellWidth = 4;
        cellHeight = 4;
        cellCount = (short) (cellWidth * cellHeight);
        layerCount = 6;
        scrollStep = 40;
        scrollRange = layerCount * scrollStep;
        bgLayerOffset = 0;
        bgLayer = 0;
        // A Thread may be started only once, so initScreen must not run twice.
        gameThread = new Thread(this);
    }

	/**
	 * Any exception from the vibra call turns vibration off. The next main-menu pass sets it again
	 * from the menu toggle.
	 */
	private void vibrate(final int frequency, final long duration) {
		if (!vibrationEnabled) {
			return;
		}
		try {
			DeviceControl.startVibra(frequency, duration);
		} catch (Exception ex) {
			vibrationEnabled = false;
		}
	}

    /**
     * Loads the 44-byte clip index on first use. Later calls return at once.
     */
    private final void loadHdData() {
        if (hdData != null) {
            return;
        }
        hdData = GameUi.loadResource("hd", 44);
    }

    /**
     * Builds the clip list once. Each index entry holds two big-endian 16-bit values, so entry
     * bytes 1, 2, 0, 64 give offset 258 and length 64. A failure on one entry leaves that clip
     * null and moves on to the next.
     */
    private final void loadSoundClips() {
        if (soundClips != null) {
            return;
        }
        soundClips = new byte[soundCount][];
        byte[] buf = GameUi.loadResource("snd", 506);
        loadHdData();
        for (int i = 0; i < soundCount; i++) {
            try {
                int idx = i * 4;
                int b0 = unsignedByte(hdData[idx++]);
                int b1 = unsignedByte(hdData[idx++]);
                int clipOffset = b0 * 256 + b1;
                int b2 = unsignedByte(hdData[idx++]);
                int b3 = unsignedByte(hdData[idx]);
                int clipLength = b2 * 256 + b3;
                // copyBytes cuts the clip out of the snd data. A range past the end of that data
                // leaves the tail of the clip zero.
                soundClips[i] = copyBytes(buf, clipOffset, clipLength);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the previous sound first, so at most one clip plays through currentSound. Clips are
     * loaded on the first call.
     */
    public final void playSound(int index) {
        if (!soundEnabled) {
            return;
        }
        loadSoundClips();
        stopSound();
        playClip(soundClips[index]);
    }

    /**
     * Static, so the menu music can start without the clip table. The new Sound replaces
     * currentSound and is played once.
     */
    public static void playClip(byte[] data) {
        currentSound = new Sound(data, 1);
        currentSound.play(1);
    }

    /**
     * With nothing playing, currentSound is null and the call throws. The catch turns that case
     * into a no-op.
     */
    public static void stopSound() {
        try {
            currentSound.stop();
            currentSound = null;
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Always returns an array of exactly length bytes. If the source ends early the copy stops
     * there and the rest stays zero.
     */
    private static byte[] copyBytes(byte[] src, int offset, int length) {
        byte[] copy = new byte[length];
        try {
            for (int k = 0; k < length; k++) {
                copy[k] = src[k + offset];
            }
        } catch (Exception e) {
        }
        return copy;
    }

    /**
     * Drops the level's map, images and sprite table before the menu or the next level. resetGame
     * and loadLevel allocate them again.
     */
    private void releaseImages() {
        tiles = null;
        collision = null;
        tileImages = null;
        spriteImages = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        frameTable = null;
        digitsImage = null;
        sprites = null;
        lastHitTime = null;
    }

    /**
     * Clears progress and counters. With isSave it only writes options with no saved level, which
     * hides Continue, and leaves the sprite and type tables as they are. Otherwise it builds the
     * sprite slots, the type table, the motion paths and attackStats that every level uses.
     */
    private void resetGame(boolean isSave) {
        // The first byte of the ll resource is the number of levels.
        levelCount = GameUi.loadResource("ll", 1)[0];
        running = false;
        inGameMenu = false;
        panelShown = false;
        inMainMenu = false;
        currentLevel = 1;
        unlockedLevel = 1;
        lives = 0;
        livesBackup = 0;
        totalScore = 0L;
        levelScore = 0L;
        bestTotalScore = 0L;
        bestLives = 0;
        alive = true;
        grabbedSprite = -1;
        playerState = 0;
        blinkTimer = 0;
        blinkOn = true;
        gameMode = 0;
        modeTimer = 0;
        spawnedIndex = 0;
        spriteScanLimit = 0;
        for (int i = 0; i < 6; i++) {
            collectedFlags[i] = false;
            collectedIds[i] = 0;
        }
        if (isSave) {
            saveGame(false);
            return;
        }
        // Slot 0 is the player. Every other slot starts free, with -1 in column 0.
        sprites = new int[maxSprites][];
        lastHitTime = new long[maxSprites];
        for (int i = 0; i < maxSprites; i++) {
            sprites[i] = new int[18];
            sprites[i][0] = -1;
            lastHitTime[i] = 0L;
        }
        // The player starts with 100 health, facing right and airborne (ground y -1), so the first
        // updates settle it onto the ground.
        sprites[0][0] = 0;
        sprites[0][1] = 0;
        sprites[0][2] = 0;
        sprites[0][3] = 100;
        sprites[0][4] = 5;
        sprites[0][7] = 1;
        sprites[0][8] = 0;
        sprites[0][9] = -1;
        spriteTypes = new int[maxSpriteTypes][];
        for (int i = 0; i < maxSpriteTypes; i++) {
            spriteTypes[i] = null;
        }
        // Player type: speed 7, step 4, attackStats row 0, health 100, extents 11 left and 10
        // right, height 40, damage 5, jump speed 12, gravity -2 per tick. From jump speed 12 the
        // rise is 12 + 10 + 8 + 6 + 4 + 2 = 42 px.
        spriteTypes[0] = new int[]{
                7,
                4,
                0,
                100,
                11,
                10,
                40,
                0,
                5,
                -1,
                12,
                -2
        };
        // The slow speed is half the run speed, 7 >> 1 = 3.
        playerRunSpeed = spriteTypes[0][0];
        playerSlowSpeed = spriteTypes[0][0] >> 1;
        // Enemy types 1-3 use attackStats rows 3, 4 and 5 and have health 30, 50 and 50. Column 0
        // gives their walking speeds of 3, 2 and 1 px per tick.
        spriteTypes[1] = new int[]{
                3,
                0,
                3,
                30,
                15,
                15,
                43,
                0,
                0,
                -1,
                9,
                -1
        };
        spriteTypes[2] = new int[]{
                2,
                0,
                4,
                50,
                12,
                12,
                43,
                0,
                0,
                -1,
                9,
                -1
        };
        spriteTypes[3] = new int[]{
                1,
                0,
                5,
                50,
                15,
                15,
                43,
                0,
                0,
                -1,
                9,
                -1
        };
        // Types 6-10 have speed 0 and no motion path (column 9 is -1). Their boxes start at x and
        // reach 20 px right.
        spriteTypes[6] = new int[]{
                0,
                0,
                -1,
                0,
                0,
                20,
                0,
                20,
                -100,
                -1,
                0,
                -1
        };
        spriteTypes[7] = new int[]{
                0,
                0,
                -1,
                100,
                0,
                20,
                0,
                15,
                2,
                -1,
                0,
                -1
        };
        // Type 8 moves vertically by column 1, 4 px per tick, in checkSpriteHits.
        spriteTypes[8] = new int[]{
                0,
                4,
                -1,
                100,
                0,
                20,
                0,
                20,
                0,
                -1,
                0,
                -1
        };
        spriteTypes[9] = new int[]{
                0,
                0,
                -1,
                100,
                0,
                20,
                0,
                20,
                0,
                -1,
                0,
                -1
        };
        spriteTypes[10] = new int[]{
                0,
                0,
                -1,
                0,
                0,
                20,
                0,
                20,
                0,
                -1,
                0,
                -1
        };
        // the five collectible item types share one entry
        int[] itemType = new int[]{
                0,
                0,
                -1,
                0,
                0,
                20,
                0,
                20,
                0,
                256,
                0,
                -1
        };
        // Column 9 is 256, and values above 255 loop the path. (byte) 256 is 0, so items replay
        // motionTable[0]. Because the five types share one array, a change to it alters all five.
        spriteTypes[11] = itemType;
        spriteTypes[12] = itemType;
        spriteTypes[13] = itemType;
        spriteTypes[14] = itemType;
        spriteTypes[15] = itemType;

        spriteTypes[16] = new int[]{
                0,
                0,
                -1,
                100,
                0,
                20,
                0,
                15,
                2,
                -1,
                0,
                -1
        };
        spriteTypes[17] = new int[]{
                0,
                0,
                -1,
                100,
                0,
                20,
                0,
                20,
                0,
                -1,
                0,
                -1
        };
        spriteTypes[18] = new int[]{
                0,
                6,
                -1,
                100,
                7,
                7,
                25,
                0,
                0,
                -1,
                0,
                -1
        };
        // Type 19 shares type 18's array. Both rise by column 1 (6 px) per tick and are freed once
        // above the view.
        spriteTypes[19] = spriteTypes[18];
        // Type 20 is the shot fired by type 3. It moves 6 px per tick and deals 30 damage.
        spriteTypes[20] = new int[]{
                6,
                0,
                -1,
                100,
                8,
                8,
                8,
                0,
                30,
                -1,
                0,
                -1
        };
        // Type 21 marks the exit. Only its box is used.
        spriteTypes[21] = new int[]{
                0,
                0,
                -1,
                100,
                0,
                20,
                0,
                40,
                0,
                -1,
                0,
                -1
        };
        // Each table is read two bytes at a time as x and y steps. The climb and the drop index
        // their tables with (frame - first frame) * 2, which is why tables 1 and 2 hold six pairs
        // each, one for each of the six frames of actions 3 and 10.
        motionTable = new byte[motionCount][];
        // The y steps +1 and -1 cancel over one pass, so a looping item bobs and returns to its
        // start position.
        motionTable[0] = new byte[]{
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                -1
        };
        motionTable[1] = new byte[]{
                4,
                24,
                0,
                4,
                0,
                13,
                6,
                8,
                0,
                0,
                4,
                0
        };
        motionTable[2] = new byte[]{
                0,
                0,
                0,
                0,
                1,
                0,
                8,
                8,
                0,
                13,
                2,
                25
        };
        // Every row is replaced below, so this loop only fills the rows for the time between the
        // two steps.
        attackStats = new int[tableRows][tableCols];
        for (int i = 0; i < tableRows; i++) {
            attackStats[i] = new int[tableCols];
        }
        // Player row: 10 damage per strike. Rows 1 and 2 alias this array, so the random attack
        // choice in handleKeyAction always deals 10.
        attackStats[0] = new int[]{
                0,
                0,
                10,
                0,
                0,
                100,
                0,
                -1,
                0,
                0,
                0
        };
        attackStats[1] = attackStats[0];
        attackStats[2] = attackStats[0];
        // Rows 3-5 belong to enemy types 1-3. They give damage 10, 20 and 30 and attack cooldowns
        // of 600, 1000 and 2500 ms.
        attackStats[3] = new int[]{
                0,
                0,
                10,
                0,
                0,
                100,
                600,
                -1,
                0,
                0,
                0
        };
        attackStats[4] = new int[]{
                0,
                0,
                20,
                0,
                0,
                100,
                1000,
                -1,
                0,
                0,
                0
        };
        attackStats[5] = new int[]{
                6,
                0,
                30,
                0,
                0,
                100,
                2500,
                -1,
                0,
                0,
                0
        };
    }

    /**
     * Derives the layout from the canvas size, sets up GameUi and picks the memory mode. It then
     * makes this canvas current and starts the game thread.
     */
    public final void initScreen() {
        screenWidth = getWidth();
        centerX = screenWidth >> 1;
        screenHeight = getHeight();
        centerY = screenHeight >> 1;
        tileWidth = 20;
        tileHeight = 20;
        leftLimit = tileWidth * 2;
        rightLimit = screenWidth - tileWidth * 2;
        // Screens up to 128 px tall keep the feet 15 px above the bottom, screens under 110 px
        // keep them 6 px above, and taller screens 40 px above. Crouching moves the target to 40
        // or 60 px below the top.
        scrollTop = screenHeight <= 128 ? 15 : 40;
        scrollBottom = screenHeight <= 128 ? screenHeight - 40 : screenHeight - 60;
        if (screenHeight < 110) {
            scrollTop = 6;
        }
        viewRange = screenWidth * 3 / 2;
        font = Font.getDefaultFont();
        GameUi.initialize(this, screenWidth, screenHeight);
        // totalMemory is the heap size the VM reports. Under 250000 bytes the game switches to low
        // memory mode.
        if (Runtime.getRuntime().totalMemory() < 250000L) {
            lowMemory = true;
        } else {
            lowMemory = false;
        }
        if (lowMemory) {
            GameUi.rowScrollDelay = 0;
            GameUi.maxDraws = 1;
        }
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        gameThread.start();
    }

    /**
     * Writes the options record, then the SAVE record. The field order here is the exact reverse
     * of the order loadGame reads, so a field added on one side must go at the mirrored place on
     * the other. Without progress, the options get level 0 and no fields are appended before SAVE
     * is stored.
     */
    private void saveGame(boolean includeProgress) {
        saveOptions(includeProgress);
        GameUi.allocRecordBuffer(saveSize);
        if (includeProgress) {
            GameUi.appendBytes(GameUi.byteToBytes(currentLevel));
            GameUi.appendBytes(GameUi.shortToBytes(lives));
            GameUi.appendBytes(GameUi.intToBytes(totalScore));
            GameUi.appendBytes(GameUi.intToBytes(levelScore));
            GameUi.appendBytes(GameUi.boolToBytes(alive));
            GameUi.appendBytes(GameUi.boolArrayToBytes(collectedFlags));
            GameUi.appendBytes(collectedIds);
            GameUi.appendBytes(GameUi.byteToBytes(itemCount));
            GameUi.appendBytes(GameUi.shortToBytes(grabbedSprite));
            GameUi.appendBytes(GameUi.byteToBytes(playerState));
            GameUi.appendBytes(GameUi.byteToBytes(blinkTimer));
            GameUi.appendBytes(GameUi.boolToBytes(blinkOn));
            GameUi.appendBytes(GameUi.shortToBytes(gameMode));
            GameUi.appendBytes(GameUi.shortToBytes(modeTimer));
            GameUi.appendBytes(GameUi.shortToBytes(spawnedIndex));
            GameUi.appendBytes(GameUi.shortToBytes(spriteScanLimit));
            // All 65 slots are written as 18 shorts each, free slots included.
            for (int i = 0; i < maxSprites; i++) {
                GameUi.appendBytes(GameUi.shortArrayToBytes(sprites[i]));
            }
        }
        GameUi.saveRecordStore("SAVE");
        GameUi.resetRecordBuffer();
    }

    /**
     * The record is 11 bytes: two level bytes, a 4-byte best total, a 2-byte lives count and three
     * flags. A saved level of 0 means there is no saved game, which hides Continue.
     */
    private void saveOptions(boolean includeLevel) {
        // Fields are written unlockedLevel first and fancyGraphics last, which loadOptions
        // reverses.
        GameUi.allocRecordBuffer(11);
        GameUi.appendBytes(GameUi.byteToBytes(unlockedLevel));
        if (includeLevel) {
            GameUi.appendBytes(GameUi.byteToBytes(currentLevel));
        } else {
            GameUi.appendBytes(GameUi.byteToBytes((byte) 0));
        }
        GameUi.appendBytes(GameUi.intToBytes(bestTotalScore));
        GameUi.appendBytes(GameUi.shortToBytes(bestLives));
        GameUi.appendBytes(GameUi.boolToBytes(soundEnabled));
        GameUi.appendBytes(GameUi.boolToBytes(vibrationEnabled));
        GameUi.appendBytes(GameUi.boolToBytes(fancyGraphics));
        GameUi.saveRecordStore("OPT");
        GameUi.resetRecordBuffer();
    }

    /**
     * Resets the values first, so any field the record lacks keeps its default. When no OPT record
     * exists, defaults (sound and vibration on, low quality) are saved and then read back.
     */
    private void loadOptions() {
        bestLives = 0;
        bestTotalScore = 0L;
        currentLevel = 0;
        unlockedLevel = 0;
        if (!GameUi.loadRecordStore("OPT", 11)) {
            soundEnabled = true;
            vibrationEnabled = true;
            fancyGraphics = false;
            saveOptions(false);
            GameUi.loadRecordStore("OPT", 11);
        }
        // fields are read back in reverse order of writing
        fancyGraphics = GameUi.readBoolean();
        vibrationEnabled = GameUi.readBoolean();
        soundEnabled = GameUi.readBoolean();
        // currentLevel receives the saved level byte, which is 0 when no game is saved.
        bestLives = GameUi.readShort(bestLives);
        bestTotalScore = GameUi.readInt(bestTotalScore);
        currentLevel = GameUi.readByte(currentLevel);
        unlockedLevel = GameUi.readByte(unlockedLevel);
        GameUi.resetRecordBuffer();
    }

    /**
     * Restores a game saved by saveGame(true) onto a level whose map was just rebuilt. It reads
     * the sprite rows in reverse slot order, then the counters, then refreshes the HUD and the
     * camera. It returns at once when no game is saved (currentLevel 0).
     */
    private void loadGame() {
        if (currentLevel == 0) {
            return;
        }
        GameUi.loadRecordStore("SAVE", saveSize);
        for (int i = maxSprites - 1; i >= 0; i--) {
            sprites[i] = GameUi.readShorts(18);
            // Breakable blocks (type 9) get back their solid cell, with value 10, and the exit
            // sprite (type 21) gives back the goal cell. spawnLevelObjects leaves the block cells
            // alone when restoring.
            if (sprites[i][0] == 9) {
                collision[sprites[i][11]][sprites[i][10]] = 10;
            }
            if (sprites[i][0] == 21) {
                goalCol = sprites[i][10];
                goalRow = sprites[i][11];
            }
        }
        spriteScanLimit = GameUi.readShort(spriteScanLimit);
        spawnedIndex = GameUi.readShort(spawnedIndex);
        modeTimer = GameUi.readShort(modeTimer);
        gameMode = GameUi.readShort(gameMode);
        blinkOn = GameUi.readBoolean();
        blinkTimer = GameUi.readByte(blinkTimer);
        playerState = GameUi.readByte(playerState);
        grabbedSprite = GameUi.readShort(grabbedSprite);
        itemCount = GameUi.readByte(itemCount);
        collectedIds = GameUi.readBytes(6);
        collectedFlags = GameUi.readBooleans(6);
        alive = GameUi.readBoolean();
        levelScore = GameUi.readInt(levelScore);
        totalScore = GameUi.readInt(totalScore);
        lives = GameUi.readShort(lives);
        currentLevel = GameUi.readByte(currentLevel);
        GameUi.resetRecordBuffer();
        // -1 lies outside the clamped range, so scrollCamera always sees a change and rebuilds the
        // tile window. Steps of the full map size place the camera in one call.
        cameraX = -1;
        cameraY = -1;
        startCol = 0;
        startRow = 0;
        // With zero arguments, changeHealth and updateScore only recompute the health bar width
        // and the score digits from the restored values.
        changeHealth(0);
        updateScore(0L);
        scrollCamera(mapPixelWidth, mapPixelHeight);
    }

    public final void showNotify() {
        super.showNotify();
        if (inMainMenu) {
            GameUi.splashActive = true;
        }
        // The emulator calls this before the canvas is current, and serviceRepaints then throws.
        try {
            repaintNow();
        } catch (Exception e) {
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Shows the main menu with its music and loops on GameUi.runMenu until an entry starts a level
     * or quits. After every entry the toggles are read back and the options saved, so settings
     * persist while the menu stays open. Menu images are released before a level starts loading.
     */
    private void runMainMenu() {
        releaseImages();
        menuMusic = GameUi.loadResource("mm", 365);
        if (soundEnabled) {
            playClip(menuMusic);
        }
        inMainMenu = true;
        Image arrowLeft = null;
        Image arrowRight = null;
        // The menu bar sits at the bottom of the screen, one font height plus 10 px tall.
        int menuY = screenHeight - GameUi.getFontHeight() - 10;
        int menuWidth = screenWidth;
        int menuHeight = GameUi.getFontHeight() + 10;
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/lo.png");
            } catch (Exception e) {
            }
        }
        menuBackground = logoImage;
        if (frameImage == null) {
            try {
                frameImage = Image.createImage("/or_f.png");
            } catch (Exception e) {
            }
        }
        Image arrows;
        try {
            arrows = Image.createImage("/ar.png");
        } catch (Exception e) {
            arrows = null;
        }
        // the arrow strip holds the left and right halves side by side
        if (arrows != null) {
            int half = arrows.getWidth() >> 1;
            // Each half is copied into a new image by drawing the strip at offset 0 or -half.
            // 16777215 is 0x00FFFFFF, whose alpha byte is zero.
            arrowLeft = DirectUtils.createImage(half, arrows.getHeight(), 16777215);
            arrowLeft.getGraphics().drawImage(arrows, 0, 0, 20);
            arrowRight = DirectUtils.createImage(half, arrows.getHeight(), 16777215);
            arrowRight.getGraphics().drawImage(arrows, -half, 0, 20);
        }
        // Rows of this table are menu entries, and the numbers runMenu returns below are row
        // indices. In rows 2-8 and 16-24 the second byte indexes namesMain, so row 2 uses name 1.
        // Row 15 lists the level rows 16-24, then row 9.
        byte[][] buttonTable = new byte[25][];
        buttonTable[0] = new byte[]{0, -1, 7, 0, 1, 2, 3, 4, 5, 6, 7};
        buttonTable[1] = new byte[]{3, 0, 10, 1};
        buttonTable[2] = new byte[]{1, 1, 1};
        buttonTable[3] = new byte[]{3, 2, 15, 1};
        buttonTable[4] = new byte[]{3, 3, 11, 1};
        buttonTable[5] = new byte[]{1, 4, 1};
        buttonTable[6] = new byte[]{1, 5, 1};
        buttonTable[7] = new byte[]{1, 6, 1};
        buttonTable[8] = new byte[]{1, 7, 1};
        buttonTable[9] = new byte[]{3, 8, 0, 1};
        buttonTable[10] = new byte[]{0, -1, 2, 0, 8, 9};
        buttonTable[11] = new byte[]{0, -1, 4, 0, 12, 13, 14, 9};
        buttonTable[12] = new byte[]{2, 2, 0, 1, 9, 10};
        buttonTable[13] = new byte[]{2, 2, 0, 1, 11, 12};
        buttonTable[14] = new byte[]{2, 2, 0, 1, 13, 14};
        buttonTable[15] = new byte[]{0, -1, 10, 0, 16, 17, 18, 19, 20, 21, 22, 23, 24, 9};
        buttonTable[16] = new byte[]{1, 15, 1};
        buttonTable[17] = new byte[]{1, 16, 1};
        buttonTable[18] = new byte[]{1, 17, 1};
        buttonTable[19] = new byte[]{1, 18, 1};
        buttonTable[20] = new byte[]{1, 19, 1};
        buttonTable[21] = new byte[]{1, 20, 1};
        buttonTable[22] = new byte[]{1, 21, 1};
        buttonTable[23] = new byte[]{1, 22, 1};
        buttonTable[24] = new byte[]{1, 23, 1};
        String[] namesMain = new String[]{
                "НОВАЯ ИГРА",
                "ПРОДОЛЖИТЬ",
                "ВЫБРАТЬ УРОВЕНЬ",
                "НАСТРОЙКИ",
                "ПОМОЩЬ",
                "ОБ ИГРЕ",
                "ВЫХОД",
                "ВЫ УВЕРЕНЫ?",
                "НАЗАД",
                "ЗВУК ВКЛ",
                "ЗВУК ВЫКЛ",
                "ВИБРО ВКЛ",
                "ВИБРО ВЫКЛ",
                "КАЧЕСТВО ВЫСОКОЕ",
                "КАЧЕСТВО НИЗКОЕ",
                "УРОВЕНЬ 1",
                "УРОВЕНЬ 2",
                "УРОВЕНЬ 3",
                "УРОВЕНЬ 4",
                "УРОВЕНЬ 5",
                "УРОВЕНЬ 6",
                "УРОВЕНЬ 7",
                "УРОВЕНЬ 8",
                "УРОВЕНЬ 9"
        };
        if (screenWidth < 110) {
            namesMain[2] = "ВЫБР.УРОВЕНЬ";
            namesMain[13] = "КАЧЕСТВО ВЫС";
            namesMain[14] = "КАЧЕСТВО НИЗ";
        }
        // Both values depend on whether a game is saved (currentLevel above 0), so a missing save
        // changes the Continue row.
        buttonTable[0][3] = (currentLevel > 0) ? (byte) 1 : (byte) 0;
        buttonTable[2][2] = (currentLevel > 0) ? (byte) 1 : (byte) 0;
        buttonTable[14][3] = (lowMemory) ? (byte) 0 : (byte) 1;
        // Toggle rows 12-14 store 0 for their first label (sound on, vibration on, high quality)
        // and 1 for the second. The loop reads them back the same way.
        buttonTable[12][2] = (soundEnabled) ? (byte) 0 : (byte) 1;
        buttonTable[13][2] = (vibrationEnabled) ? (byte) 0 : (byte) 1;
        buttonTable[14][2] = (fancyGraphics && !lowMemory) ? (byte) 0 : (byte) 1;
        if (levelsUnlocked) {
            unlockedLevel = levelCount;
        }
        // The level list holds levelCount rows plus the back row, which is moved to follow the
        // last level. With 5 levels, column 2 becomes 6 and column 9 becomes 9, so row 9 follows
        // rows 16-20.
        buttonTable[15][2] = (byte) (levelCount + 1);
        buttonTable[15][4 + levelCount] = 9;
        // Levels up to unlockedLevel are enabled and the rest disabled, and column 3 of row 15
        // becomes unlockedLevel - 1. With unlockedLevel 0, column 3 of row 3 is zeroed instead.
        if (unlockedLevel != 0) {
            buttonTable[15][3] = (byte) (unlockedLevel - 1);
            for (int lvl = 1; lvl <= unlockedLevel; lvl++) {
                buttonTable[15 + lvl][2] = 1;
            }
            for (int lvl = unlockedLevel + 1; lvl <= levelCount; lvl++) {
                buttonTable[15 + lvl][2] = 0;
            }
        } else {
            buttonTable[3][3] = 0;
        }

        GameUi.setupMenu(buttonTable, namesMain, 0, menuY, menuWidth, menuHeight, 16776960, 0, 8421376, arrowLeft, arrowRight, logoImage, barImage, frameImage);
        while (inMainMenu) {
            byte entry = GameUi.runMenu();
            // Settings are read back after every runMenu return, before the entry is handled, and
            // are saved with the current level.
            soundEnabled = (GameUi.getMenuState((byte) 12) == 0);
            vibrationEnabled = (GameUi.getMenuState((byte) 13) == 0);
            fancyGraphics = !lowMemory && GameUi.getMenuState((byte) 14) == 0;
            saveOptions(currentLevel > 0);
            // A level row returns 16-24, which becomes currentLevel 1-9 and is then handled as
            // entry 16. Choosing the highest unlocked level restores the score and lives saved
            // when that level was unlocked.
            if (entry >= 16 && entry <= 24) {
                currentLevel = (byte) (entry - 15);
                if (currentLevel == unlockedLevel) {
                    totalScore = bestTotalScore;
                    lives = bestLives;
                }
                entry = 16;
            }
            switch (entry) {
                // Continue: loads the level images fully, then restores the SAVE record.
                case 2:
                    barImage = null;
                    menuBackground = null;
                    logoImage = null;
                    frameImage = null;
                    GameUi.clearMenu();
                    startLevel(false, true, false);
                    inMainMenu = false;
                    continue;
                // Help text from cr1, shown until GameUi.runTextView returns.
                case 5:
                    inOverlay = true;
                    GameUi.setupTextView("cr1", helpTextSize, 0, 0, screenWidth, screenHeight, true, false, false, menuBackground, 16187391, 4473924, 0);
                    GameUi.runTextView(false);
                    GameUi.releaseText();
                    inOverlay = false;
                    GameUi.splashActive = true;
                    continue;
                // About text from cr0. When it closes, GameUi.unlocked sets invincibility, all
                // levels and the free-camera start. An unlock is written straight into
                // GameUi.menuTable, because the menu is already set up.
                case 6:
                    inOverlay = true;
                    GameUi.setupTextView("cr0", aboutTextSize, 0, 0, screenWidth, screenHeight, false, false, false, menuBackground, 16187136, 4473924, 0);
                    GameUi.runTextView(false);
                    invincible = GameUi.unlocked[0];
                    levelsUnlocked = GameUi.unlocked[1];
                    if (levelsUnlocked) {
                        unlockedLevel = levelCount;
                        GameUi.menuTable[3][3] = 1;
                        GameUi.menuTable[15][3] = (byte) (unlockedLevel - 1);
                        for (int lvl = 1; lvl <= unlockedLevel; lvl++) {
                            GameUi.menuTable[15 + lvl][2] = 1;
                        }
                        for (int lvl = unlockedLevel + 1; lvl <= levelCount; lvl++) {
                            GameUi.menuTable[15 + lvl][2] = 0;
                        }
                    }
                    startWithFreeCamera = GameUi.unlocked[2];
                    GameUi.releaseText();
                    inOverlay = false;
                    GameUi.splashActive = true;
                    continue;
                // Exit leaves both loops. run() then stops the sound and exits.
                case 7:
                    inMainMenu = false;
                    running = false;
                    quitRequested = true;
                    continue;
                // Entry 8 is the confirmation row: a new game from level 1, with the stored
                // progress wiped by resetGame(true).
                case 8:
                    barImage = null;
                    menuBackground = null;
                    logoImage = null;
                    frameImage = null;
                    GameUi.clearMenu();
                    currentLevel = 1;
                    unlockedLevel = 1;
                    startLevel(false, false, true);
                    inMainMenu = false;
                    continue;
                // Level select loads currentLevel fresh, without restoring the save.
                case 16:
                    barImage = null;
                    menuBackground = null;
                    logoImage = null;
                    frameImage = null;
                    GameUi.clearMenu();
                    startLevel(false, false, false);
                    inMainMenu = false;
                    continue;
                default:
                    continue;
            }
        }
        GameUi.clearMenu();
        logoImage = null;
        frameImage = null;
        barImage = null;
        menuBackground = null;
    }

    /**
     * Runs the pause panel until a choice ends it. Only the sound toggle (choice 1) keeps the loop
     * going; every other choice sets loop to false before its continue, which exits the while. The
     * flags it sets (running, inMainMenu, quitRequested) decide which branch run() takes next.
     */
    private void runOptionsMenu() {
        GameUi.openPanel(4, 4, 15, 10);
        boolean loop = true;
        int choice = 0;
        while (loop) {
            choice = GameUi.runPanelSelect();
            loop = false;
            switch (choice) {
                case 0:
                    running = true;
                    continue;
                // Turning sound on plays clip 3 as a sample. Turning it off stops any clip that is
                // playing.
                case 1:
                    soundEnabled = !soundEnabled;
                    loop = true;
                    if (soundEnabled) {
                        GameUi.setPanelItem(1, "ЗВУК ВКЛ");
                        playSound(3);
                        continue;
                    }
                    GameUi.setPanelItem(1, "ЗВУК ВЫКЛ");
                    stopSound();
                    continue;
                // Save, then carry on playing.
                case 2:
                    GameUi.progressLabel = "СОХРАНЕНИЕ...";
                    loading = true;
                    repaintNow();
                    saveGame(true);
                    loading = false;
                    running = true;
                    continue;
                // Load: respawns the objects from the SAVE record using the images already loaded.
                // startLevel sets running again.
                case 3:
                    GameUi.progressLabel = "ЗАГРУЗКА...";
                    loading = true;
                    repaintNow();
                    startLevel(true, true, false);
                    continue;
                case 4:
                    GameUi.progressLabel = "ПЕРЕЗАПУСК...";
                    loading = true;
                    repaintNow();
                    // Reuses the loaded images and respawns the level from its start, with the
                    // score and lives kept on entering the level.
                    startLevel(true, false, false);
                    continue;
                // Back to the menu. The game is saved first, so Continue resumes from here.
                case 5:
                    GameUi.progressLabel = "ПОДОЖДИТЕ...";
                    loading = true;
                    repaintNow();
                    saveGame(true);
                    loading = false;
                    running = false;
                    continue;
                // Exit also saves before quitting.
                case 6:
                    GameUi.progressLabel = "ПОДОЖДИТЕ...";
                    loading = true;
                    repaintNow();
                    saveGame(true);
                    loading = false;
                    quitRequested = true;
                    running = false;
                    continue;
                default:
                    running = true;
                    continue;
            }
        }
        // pendingKey is cleared at the end, so the key that closed the panel does not act in the
        // game.
        GameUi.closePanelAnimated(4, 4, 15, 10);
        panelShown = false;
        GameUi.runPanelSelect();
        // Leaving for the main menu also resets the panel, and inMainMenu makes run() open the
        // menu next.
        if (choice == 5) {
            GameUi.resetPanel();
            inMainMenu = true;
        }
        panelShown = false;
        inGameMenu = false;
        pendingKey = 0;
    }

    /**
     * Game thread body. It loads the sounds, shows the splash and intro, builds the base tables,
     * loads the options, asks whether to enable sound, then enters the main loop, which lasts
     * until quitRequested. Each pass runs the pause panel or the main menu when flagged, then the
     * frame loop while running.
     */
    public final void run() {
        soundClips = null;
        loadSoundClips();
        splashRunning = true;
        loadPhase = 0;
        try {
            splashImage = Image.createImage("/lp.png");
        } catch (Exception e) {
            splashImage = null;
        }
        if (splashImage != null) {
            repaintNow();
            try {
                // The splash stays for 1.7 s. When lp.png cannot be loaded this stage is skipped.
                Thread.sleep(1700L);
            } catch (Exception e) {
            }
            splashImage = null;
        }
        loadPhase = 1;
        try {
            // The intro image is built from the lz resource after GameUi.xorStreamBytes. If it
            // cannot be built, the app exits.
            byte[] introData = GameUi.xorStreamBytes(GameUi.loadResource("lz", 1400));
            introImage = Image.createImage(introData, 0, introData.length);
        } catch (Exception e) {
            MainMidlet.exitApp();
            return;
        }
        repaintNow();
        try {
            Thread.sleep(3000L);
        } catch (Exception e) {
        }
        introImage = null;
        // resetGame must come before loadOptions, which overwrites its level and score defaults
        // with the stored values.
        loadPhase = 3;
        resetGame(false);
        loadOptions();
        try {
            logoImage = Image.createImage("/lo.png");
        } catch (Exception e) {
            logoImage = null;
        }
        // alternates between phases 2 and 3 so the sound prompt blinks
        while (splashRunning) {
            repaintNow();
            // 5 - phase swaps 3 and 2. A frame drawn at phase 2, with the prompt, is followed by a
            // 1000 ms sleep, and one at phase 3 by 200 ms, so the prompt shows five times as long
            // as it hides.
            loadPhase = 5 - loadPhase;
            if (loadPhase == 2) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
        }
        // Right soft, right and the keys 6 and # answer no, matching the label drawn at the bottom
        // right. Any other accepted key turns sound on.
        if ((pendingKey == -7) || (pendingKey == 35) || (pendingKey == 54) || (pendingKey == -4)) {
            soundEnabled = false;
        } else {
            soundEnabled = true;
        }
        pendingKey = 0;
        keyConsumed = true;
        running = false;
        inMainMenu = true;
        inGameMenu = false;
        splashRunning = false;
        for (; ; ) {
            if (inGameMenu) {
                runOptionsMenu();
            }
            if (inMainMenu) {
                runMainMenu();
            }
            // One frame: draw, apply the latched key, advance the world, then wait out frameDelay
            // (80 ms) using the start time recorded by GameUi.recordFrameStart.
            while (running) {
                GameUi.recordFrameStart();
                repaintNow();
                handleHeldKey();
                // While freeCamera is set, the world is frozen and the direction keys pan the
                // camera.
                if (!freeCamera) {
                    updateGame();
                }
                GameUi.throttleFrame(frameDelay);
            }
            if (quitRequested) {
                break;
            }
        }
        stopSound();
        MainMidlet.exitApp();
    }

    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one full screen. The splash, progress, text view, main menu and panel screens each
     * paint alone and return. Otherwise it draws the background, tiles, sprites and player, then
     * the HUD and any active animations on top. The fly and pickup timers and blinkTimer step
     * here, so they advance once per painted frame.
     */
    public final void paint(Graphics g) {
        if (splashRunning) {
            switch (loadPhase) {
                case 0:
                    if (splashImage == null) {
                        return;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    // Anchor 3 is HCENTER | VCENTER, centring the image on the screen.
                    g.drawImage(splashImage, centerX, centerY, 3);
                    return;
                case 1:
                    if (introImage == null) {
                        return;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.drawImage(introImage, centerX, centerY, 3);
                    return;
                case 2:
                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoImage != null) {
                        g.drawImage(logoImage, centerX, centerY, 3);
                    }
                    g.fillRect(0, screenHeight - GameUi.getFontHeight() - 4, screenWidth, GameUi.getFontHeight() + 4);
                    if (loadPhase == 2) {
                        // 33 is BOTTOM | HCENTER and 17 is TOP | HCENTER, so the two prompt lines
                        // sit just above and just below the centre.
                        GameUi.drawLabel("АКТИВИЗИРОВАТЬ", centerX, centerY - 2, 33, g);
                        GameUi.drawLabel("ЗВУК ?", centerX, centerY + 1, 17, g);
                    }
                    // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, placing the two
                    // answers in the bottom corners.
                    GameUi.drawLabel("ДА", 2, screenHeight - 2, 36, g);
                    GameUi.drawLabel("НЕТ", screenWidth - 2, screenHeight - 2, 40, g);
                    break;
                default:
                    break;
            }
            return;
        }
        if (loading) {
            GameUi.paintProgress(g);
            return;
        }
        if (inOverlay) {
            GameUi.paintTextView(g);
            return;
        }
        if (inMainMenu) {
            GameUi.paintMenu(g, true);
            return;
        }
        if (panelShown) {
            GameUi.paintPanel(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        // gameMode 1 paints the whole screen white and nothing else.
        if (gameMode == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (fancyGraphics) {
            fillBackground(g);
        } else {
            g.setColor(bgRed, bgGreen, bgBlue);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Rows are drawn from the top (endRow - 1) downward, so y grows by tileHeight for each
        // row, and x restarts at offsetX for every row. Example: a 128 px tall screen with cameraY
        // 30 has startRow 1, endRow 9 and offsetY = 128 - 180 + 30 = -22, so row 8 covers y -22 to
        // -3 and row 1 covers 118 to 137.
        int x = offsetX;
        int y = offsetY;
        int rowX = x;
        try {
            for (int row = endRow - 1; row >= startRow; row--) {
                for (int col = startCol; col < endCol; col++) {
                    if (row < mapRows) {
                        drawTile(g, tiles[row][col], x, y);
                    }
                    x += tileWidth;
                }
                x = rowX;
                y += tileHeight;
            }

            // Sprites are drawn from the highest slot down and the player last, so the player
            // appears on top.
            for (int i = maxSprites - 1; i > 0; i--) {
                if (sprites[i][0] != -1) {
                    drawSprite(g, i);
                }
            }
            drawSpriteFrame(g, 0);
            g.setColor(255, 255, 255);
            g.setClip(3, screenHeight - 18, 20, 15);
            // tileImages[144], the tile drawn for type-6 pickups, serves as the lives icon with
            // the count beside it.
            g.drawImage(tileImages[144], 3, screenHeight - 18, 20);
            drawDigit(g, (byte) lives, 16, screenHeight - 13);
            // pickupTimer starts at pickupDuration + 2. The first two ticks flash a frame, and the
            // next pickupDuration ticks fly the icon.
            if (pickupTimer != 0) {
                // With pickupDuration 12 the timer starts at 14. Ticks that begin at 14, 13 and 12
                // take the else branch with steps 0, 1 and 2, and ticks from 11 down to 1 move the
                // icon. Step 0 fills the screen; on a 128 px screen pickupDx is -4, so step 1
                // gives a red box from x 16, 96 px wide.
                if (pickupTimer < pickupDuration) {
                    g.setClip(pickupX, pickupY, 20, 15);
                    g.drawImage(tileImages[144], pickupX, pickupY, 20);
                    pickupX += pickupDx;
                    pickupY += pickupDy;
                    pickupTimer--;
                } else {
                    pickupTimer--;
                    int step = 1 + pickupDuration - pickupTimer;
                    g.setColor(155, 0, 0);
                    g.fillRect(-4 * pickupDx * step, 4 * abs(pickupDy) * step, screenWidth + pickupDx * step * 8, screenHeight - abs(pickupDy) * step * 8);
                }
            }
            // Eight score digits, 5 px apart starting at x 2.
            for (int i = 2, j = 0; j < 8; j++, i += 5) {
                drawDigit(g, scoreDigits[j], i, 2);
            }
            // Health bar: an outline with a 2 px red fill up to 37 px wide, using healthBarWidth
            // from changeHealth.
            g.setColor(0, 0, 0);
            g.fillRect(2, 10, 41, 6);
            g.setColor(255, 255, 255);
            g.drawRect(3, 11, 38, 3);
            g.setColor(255, 0, 0);
            g.fillRect(4, 12, healthBarWidth, 2);
            // Collected item icons line up from the right edge leftward, newest first. Anchor 24
            // is TOP | RIGHT.
            if (itemCount > 0) {
                for (int i = screenWidth - 3, j = itemCount - 1; j >= 0; j--) {
                    g.drawImage(tileImages[(139 + collectedIds[j])], i, 2, 24);
                    i -= tileImages[(139 + collectedIds[j])].getWidth();
                }
            }
            // The item flight works like the pickup flight. When its timer reaches 0 the item
            // joins the HUD count, and a count equal to itemTotal starts the exit sequence with 5
            // white frames.
            if (flyTimer != 0) {
                if (flyTimer < flyDuration) {
                    g.drawImage(tileImages[(139 + collectedIds[itemCount])], flyX, flyY, 20);
                    flyX += flyDx;
                    flyY += flyDy;
                    flyTimer--;
                    if (flyTimer == 0) {
                        itemCount++;
                    }
                    if (itemCount == itemTotal) {
                        gameMode = 1;
                        modeTimer = 5;
                    }
                } else {
                    flyTimer--;
                    int step = 1 + flyDuration - flyTimer;
                    g.setColor(step * 80, 180 + step * 20, 255);
                    g.fillRect(4 * flyDx * step, -4 * flyDy * step, screenWidth - flyDx * step * 8, screenHeight + flyDy * step * 8);
                }
            }
            if (inGameMenu) {
                GameUi.paintPanel(g);
                // panelShown comes from GameUi once the pause panel has settled. From then on
                // paint draws only the panel.
                panelShown = GameUi.isPanelSettled();
            }
            if (freeCamera) {
                g.setColor(16711680);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            }
            // Result box: sized to the wider of the two texts, with the title one font height
            // above the centre and the level or game result below it.
            if (gameMode == 8) {
                g.setColor(0);
                resultText = (currentLevel == levelCount) ? gameDoneText : levelDoneText;
                int half = GameUi.stringWidth(resultText) >> 1;
                g.fillRoundRect(centerX - half - 8, centerY - 20, half * 2 + 16, 2 * GameUi.getFontHeight() + 30, 20, 20);
                g.setColor(16776960);
                g.drawRoundRect(centerX - half - 8, centerY - 20, half * 2 + 16, 2 * GameUi.getFontHeight() + 30, 20, 20);
                GameUi.drawString(g, titleText, centerX, centerY - GameUi.getFontHeight(), 17);
                GameUi.drawString(g, resultText, centerX, centerY + 3, 17);
                return;
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("Error ").append(ex).toString());
        }
    }

    /**
     * Routes a press to whichever screen is active. During play the code is latched in pendingKey
     * for the frame loop rather than acted on here.
     */
    public final void keyPressed(int keyCode) {
        if (splashRunning) {
            // The prompt accepts only these codes, and only from stage 2 on. The key is kept so
            // run() can tell yes from no.
            if (loadPhase >= 2) {
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case 35:
                    case 42:
                    case 52:
                    case 53:
                    case 54:
                        splashRunning = false;
                        pendingKey = keyCode;
                        keyConsumed = false;
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (loading) {
            return;
        }
        if (inOverlay) {
            GameUi.onKey(keyCode);
            return;
        }
        if (inGameMenu) {
            GameUi.postPanelKey(keyCode);
            return;
        }
        if (inMainMenu) {
            GameUi.postMenuKey(keyCode);
            return;
        }
        pendingKey = keyCode;
        keyConsumed = false;
    }

    /**
     * If the frame loop has already handled the key, it is cleared now. Otherwise clearing waits
     * until handleHeldKey has run once, so a tap shorter than a frame still acts. Any release ends
     * crouching.
     */
    public final void keyReleased(int keyCode) {
        if (loading) {
            return;
        }
        if (inOverlay) {
            GameUi.markKeyPending();
            return;
        }
        if (inGameMenu) {
            GameUi.markPanelKey();
            return;
        }
        if (inMainMenu) {
            GameUi.markKeyPendingIfIdle();
            return;
        }
        if (keyConsumed) {
            pendingKey = 0;
        } else {
            keyReleasePending = true;
        }
        crouching = false;
    }

    /**
     * Runs the latched key for this frame, then applies a release that arrived before the key was
     * handled.
     */
    private final void handleHeldKey() {
        handleKeyAction();
        if (keyReleasePending) {
            pendingKey = 0;
            keyReleasePending = false;
        }
    }

    /**
     * Acts on pendingKey once per frame. Keys that clear pendingKey (jump, pause, the free-camera
     * toggle, and attack when it starts) act once per press. Movement and panning keys stay
     * latched and repeat every frame until release.
     */
    private final void handleKeyAction() {
        keyConsumed = true;
        switch (pendingKey) {
            // Opens the pause panel, only during normal play and while alive.
            case -7:
            case 35:
                if ((gameMode == 0) && (alive)) {
                    inGameMenu = true;
                    panelShown = false;
                    running = false;
                    pendingKey = 0;
                    return;
                }
                break;

            case -6:
            case -5:
            case 53: {
                int action = sprites[0][12];
                // An attack starts only when none is in progress (actions 7-9), the player is not
                // hanging, is standing, is not in a ledge move (column 5 below 254) and is alive.
                if ((action != 7) && (action != 8) && (action != 9) && (abs(sprites[0][7]) != 2) && (playerState == 0) && (sprites[0][5] < 254) && alive) {
                    // Picks attackStats row 0-2 at random; action 7, 8 or 9 follows.
                    spriteTypes[0][2] = abs(random.nextInt() % 3);
                    setSpriteState(0, spriteTypes[0][2] + 7, 0);
                    pendingKey = 0;
                }
                break;
            }

            case -4:
            case 54:
                if (freeCamera) {
                    moveCamera(15, 0);
                    return;
                }
                // In the air (states 1 and 2) this key acts only for a player facing left, and
                // startMove then just flips the facing, so the player can turn but not steer.
                if (playerState != 0 && playerState != 3 && sprites[0][7] != -1) {
                    break;
                }
                startMove(0, false);
                return;

            case -3:
            case 52:
                if (freeCamera) {
                    moveCamera(-15, 0);
                    return;
                }
                // Mirror of the right key: in the air it only turns a player who faces right.
                if (playerState != 0 && playerState != 3 && sprites[0][7] != 1) {
                    break;
                }
                startMove(0, true);
                return;

            // In free-camera mode this moves the view; otherwise it calls crouchOrDrop.
            case -2:
            case 56:
                if (freeCamera) {
                    // World y grows upward, so down pans by -15 and up by +15.
                    moveCamera(0, -15);
                    return;
                }
                if (playerState == 0 && alive) {
                    crouchOrDrop(0);
                    return;
                }
                break;

            case -1:
            case 50:
                if (freeCamera) {
                    moveCamera(0, 15);
                    return;
                }
                if (playerState == 0 && alive) {
                    jumpOrClimb(0);
                }
                pendingKey = 0;
                return;

            case 42:
                // The toggle snaps the camera back to the player at once, using the map size as
                // the step.
                freeCamera = !freeCamera;
                scrollCamera(mapPixelWidth, mapPixelHeight);
                pendingKey = 0;
                return;

            case 49:
                if (freeCamera) {
                    moveCamera(-15, -15);
                    return;
                }
                break;

            case 51:
                if (freeCamera) {
                    moveCamera(15, -15);
                    return;
                }
                break;

            case 55:
                if (freeCamera) {
                    moveCamera(-15, 15);
                    return;
                }
                break;

            case 57:
                if (freeCamera) {
                    moveCamera(15, 15);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds delta and rewrites the eight digit slots from the decimal text, padded with zeros: 1500
     * becomes 0,0,0,0,1,5,0,0. Each character becomes a digit by subtracting 48, the code of '0'.
     */
    private final void updateScore(long delta) {
        totalScore += delta;
        byte[] digits = Long.toString(totalScore).getBytes();
        int zeroCount = 8 - digits.length;
        for (int i = 0; i < zeroCount; i++) {
            scoreDigits[i] = 0;
        }
        for (int i = zeroCount; i < 8; i++) {
            scoreDigits[i] = (byte) (digits[i - zeroCount] - 48);
        }
    }

    /**
     * Advances one frame. In mode 0 it reloads after death, resolves hits, animates and moves the
     * player, and follows with the camera. In other modes modeTimer counts down, and at 0 the step
     * for the current mode runs. Several of those steps sleep and repaint on this thread, holding
     * the game until they finish.
     */
    private final void updateGame() {
        if (gameMode == 0) {
            // The player slot is freed when the death animation ends, and spawnedIndex is the
            // rising sprite that death spawned. Once that sprite has left the view too, the level
            // reloads from the SAVE record. The fall-out path in updateSprite frees slot 0 with
            // spawnedIndex 0, which meets both tests at once.
            if (sprites[0][0] < 0 && sprites[spawnedIndex][0] == -1) {
                startLevel(true, true, false);
                return;
            }
            checkSpriteHits();
            // updatePlayerState returns false while an animation should hold the player still.
            if (updatePlayerState()) {
                updateSprite(0);
            }
            // A fast vertical speed enlarges the vertical camera step, so a falling player stays
            // in view.
            if (abs(sprites[0][8]) > 15) {
                scrollCamera(15, abs(sprites[0][8]));
                return;
            }
            scrollCamera(15, 15);
            return;
        } else {
            modeTimer--;
            if (modeTimer <= 0) {
                switch (gameMode) {
                    // Mode 1 is reached when the last item arrives in the HUD. It flashes, pans to
                    // the exit, pauses, flashes again and puts the player back where it was, now
                    // falling.
                    case 1:
                        repaintNow();
                        try {
                            Thread.sleep(300L);
                        } catch (Exception e) {
                        }
                        gameMode = 2;
                        savedX = sprites[0][1];
                        savedY = sprites[0][2];
                        // Freeing slot 0 hides the player. scrollCamera still tracks sprites[0][1]
                        // and [2], now set to the exit cell.
                        sprites[0][0] = -1;
                        sprites[0][1] = goalCol * tileWidth;
                        sprites[0][2] = goalRow * tileHeight;
                        GameUi.recordFrameStart();
                        // pan the camera over to the exit, then back
                        while (!scrollCamera(30, 30)) {
                            repaintNow();
                            GameUi.throttleFrame(50L);
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        gameMode = 1;
                        repaintNow();
                        try {
                            Thread.sleep(400L);
                        } catch (Exception e) {
                        }
                        gameMode = 0;
                        modeTimer = 0;
                        sprites[0][0] = 0;
                        sprites[0][1] = savedX;
                        sprites[0][2] = savedY;
                        sprites[0][5] = 0;
                        sprites[0][8] = 0;
                        sprites[0][9] = -1;
                        // The position is restored together with its cell, and the camera snaps
                        // back in one step.
                        snapToColumn(0);
                        snapToRow(0);
                        scrollCamera(mapPixelWidth, mapPixelHeight);
                        playerState = 3;
                        setSpriteState(0, 1, 3);
                        return;
                    // Mode 5 comes from touching the exit with every item, and the items fly from
                    // the HUD to the player. itemTotal -1 keeps paint from restarting mode 1 as
                    // they arrive.
                    case 5:
                        playSound(4);
                        setSpriteState(0, 0, 0);
                        repaintNow();
                        blinkTimer = 127;
                        blinkOn = true;
                        flyX = screenWidth - 10;
                        flyY = 10;
                        itemCount = 0;
                        itemTotal = -1;
                        // Steps chosen so that the icon travels from near the top right to the
                        // player's screen position in flyDuration ticks.
                        flyDx = (-screenWidth + sprites[0][1] - cameraX) / flyDuration;
                        flyDy = (screenHeight - 20 - sprites[0][2] - spriteTypes[0][6] + cameraY) / flyDuration;
                        flyTimer = flyDuration + 2;
                        playerState = 4;
                        gameMode = 6;
                        modeTimer = 0;
                        return;
                    // Waits for the flight to end before entering mode 7.
                    case 6:
                        if (flyTimer > 0) {
                            modeTimer = 1;
                            return;
                        }
                        gameMode = 7;
                        modeTimer = 10;
                        itemCount = 0;
                        return;
                    case 7:
                        // Shows the item listed first in collectedIds at the exit three times,
                        // half a second on and half a second off, vibrating each time, then enters
                        // mode 8.
                        spawnedIndex = spawnSprite(11 + collectedIds[itemCount], goalCol * tileWidth, goalRow * tileHeight + 40);
                        vibrate(10, 200L);
                        repaintNow();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        sprites[spawnedIndex][0] = -1;
                        repaintNow();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        vibrate(10, 200L);
                        spawnedIndex = spawnSprite(11 + collectedIds[itemCount], goalCol * tileWidth, goalRow * tileHeight + 40);
                        repaintNow();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        sprites[spawnedIndex][0] = -1;
                        repaintNow();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        vibrate(10, 200L);
                        spawnedIndex = spawnSprite(11 + collectedIds[itemCount], goalCol * tileWidth, goalRow * tileHeight + 40);
                        repaintNow();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        sprites[spawnedIndex][0] = -1;
                        // Mode 8 wipes every sprite and all collision, leaving the map as scenery
                        // under the result box.
                        gameMode = 8;
                        for (int i = 0; i < maxSprites; i++) {
                            sprites[i][0] = -1;
                        }
                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                collision[row][col] = 0;
                            }
                        }
                        blinkTimer = 0;
                        modeTimer = 10;
                        // falling-sprite celebration until a key is pressed
                        while (pendingKey == 0) {
                            GameUi.recordFrameStart();
                            repaintNow();
                            // Type 18 sprites spawn at random x on the view's bottom edge and move
                            // 20 px up per frame until they pass the top. modeTimer cycles 10 to
                            // 0, so vibration pulses every 11 frames.
                            for (int i = 1; i < maxSprites; i++) {
                                if ((sprites[i][0] == 18) || (sprites[i][0] == 19)) {
                                    sprites[i][2] += 20;
                                    if (sprites[i][2] > (cameraY + screenHeight)) {
                                        sprites[i][0] = -1;
                                    }
                                }
                            }
                            spawnSprite(18, cameraX + abs(random.nextInt() % screenWidth), cameraY);
                            if (modeTimer == 0) {
                                vibrate(10, 80L);
                            }
                            modeTimer--;
                            if (modeTimer < 0) {
                                modeTimer = 10;
                            }
                            GameUi.throttleFrame(100L);
                        }
                        gameMode = 9;
                        modeTimer = 0;
                        return;
                    // Mode 9 moves to the next level or, after the last one, shows the cr0 text
                    // and returns to the main menu. On first reaching a level, its score and lives
                    // become the best values saved with it.
                    case 9:
                        gameMode = 0;
                        modeTimer = 0;
                        playerState = 0;
                        alive = false;
                        sprites[0][0] = -1;
                        if (currentLevel < levelCount) {
                            currentLevel++;
                            livesBackup = lives;
                            levelScore = totalScore;
                            if (currentLevel > unlockedLevel) {
                                unlockedLevel = currentLevel;
                                bestTotalScore = totalScore;
                                bestLives = lives;
                            }
                            releaseImages();
                            startLevel(false, false, false);
                            break;
                        }
                        releaseImages();
                        inOverlay = true;
                        if (menuBackground == null) {
                            try {
                                menuBackground = Image.createImage("/lo.png");
                            } catch (Exception e) {
                            }
                        }
                        GameUi.setupTextView("cr0", aboutTextSize, 0, 0, screenWidth, screenHeight, false, true, false, menuBackground, 16187136, 4473924, 0);
                        GameUi.runTextView(true);
                        GameUi.releaseText();
                        inOverlay = false;
                        inMainMenu = true;
                        running = false;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Steps the player's current action and reports whether updateSprite should move the player
     * this tick. A false result freezes physics while an animation plays.
     */
    private final boolean updatePlayerState() {
        switch (sprites[0][12]) {
            case 1:
                // Walking with no key and standing: jump to walk frame 5, let it finish, then
                // stand. Each of these ticks skips physics.
                if ((pendingKey == 0) && (playerState == 0)) {
                    if (sprites[0][15] < 5) {
                        sprites[0][15] = 5;
                        return false;
                    }
                    if ((sprites[0][15] != 5) || (sprites[0][17] != sprites[0][16])) {
                        advanceAnimation(0, 1);
                        return false;
                    }
                    setSpriteState(0, 0, 0);
                }
                return true;
            case 2:
                // A ledge jump plays its take-off frames with the player held in place. Physics
                // resumes when the animation ends.
                if ((playerState == 2) && (advanceAnimation(0, 2))) {
                    return false;
                }
                return true;
            case 5:
                // Crouch (action 5) lasts while the key is held. On release the stand-up action 6
                // runs, then idle.
                if (pendingKey == 0) {
                    setSpriteState(0, 6, 0);
                }
                return true;
            case 6:
                if (!advanceAnimation(0, 6)) {
                    setSpriteState(0, 0, 0);
                    crouching = false;
                }
                return true;
            case 7:
            case 8:
            case 9:
                // The swing sound plays on the first frame of the attack.
                if (sprites[0][15] == sprites[0][13]) {
                    playSound(5);
                }
                if (!advanceAnimation(0, sprites[0][12])) {
                    setSpriteState(0, 0, 0);
                }
                return true;
            // The hurt pose holds the player still until it ends.
            case 11:
                if (!advanceAnimation(0, 11)) {
                    setSpriteState(0, 0, 0);
                    return true;
                }
                return false;
            case 12:
                // Death: on the first tick a type-19 sprite spawns near the player. When the
                // animation ends the player slot is freed, which updateGame waits for before
                // reloading.
                if ((sprites[0][15] == sprites[0][13]) && (sprites[0][17] == 0)) {
                    spawnedIndex = spawnSprite(19, sprites[0][1] - 10, sprites[0][2] + 40);
                }
                if (!advanceAnimation(0, 12)) {
                    sprites[0][0] = -1;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Steps the frame of a sprite's action. It returns true while the action runs and false once a
     * non-looping action has shown its last frame. Switching to a new action starts it and counts
     * as running. A frame is held for column 16 + 1 ticks: with hold 3 the counter goes 1, 2, 3
     * and moves on at 4. Only walking (action 1) loops.
     */
    private final boolean advanceAnimation(int spriteIndex, int action) {
        if (sprites[spriteIndex][12] != action) {
            setSpriteState(spriteIndex, action, 0);
            return true;
        }
        // 17 - animation counter
        sprites[spriteIndex][17]++;
        if (sprites[spriteIndex][17] > sprites[spriteIndex][16]) {
            if (sprites[spriteIndex][15] >= sprites[spriteIndex][14]) {
                if (sprites[spriteIndex][12] == 1) {
                    sprites[spriteIndex][15] = sprites[spriteIndex][13];
                    sprites[spriteIndex][17] = 0;
                    return true;
                }
                sprites[spriteIndex][17] = sprites[spriteIndex][16];
                return false;
            }
            sprites[spriteIndex][15]++;
            sprites[spriteIndex][17] = 0;
        }
        // skip empty frames
        int frame;
        // Frames left empty because their images were not built (column 0 is 0) are passed over.
        // If the run reaches the last frame and that frame is empty too, the action ends, or
        // walking restarts.
        for (frame = sprites[spriteIndex][15]; frameTable[frame][0] == 0 && frame < sprites[spriteIndex][14]; frame++) {
        }
        if ((frame >= sprites[spriteIndex][14]) && (frameTable[frame][0] == 0)) {
            if (sprites[spriteIndex][12] == 1) {
                sprites[spriteIndex][15] = sprites[spriteIndex][13];
                sprites[spriteIndex][17] = 0;
                return true;
            }
            return false;
        }
        sprites[spriteIndex][15] = frame;
        return true;
    }

    /**
     * Starts an action: stores it with its frame range and the first frame plus attr, and resets
     * the hold counter. For types 1-5 the frame numbers are offset by 34 + 12 * type, so type 1's
     * attack (action 13, frames 6-11) uses frames 52-57. Enemy hurt and death use the shared
     * frames 82 and 83-86.
     */
    private final void setSpriteState(int spriteIndex, int action, int attr) {
        int start = 0;
        int end = 0;
        int loop = 0;
        int spriteType = 0;
        if (sprites[spriteIndex][0] > 0) {
            spriteType = 34 + sprites[spriteIndex][0] * 12;
        }
        int col = sprites[spriteIndex][10];
        int row = sprites[spriteIndex][11];
        // A standing player on a slope tile (33-36) starts its idle pose one or two frames later,
        // chosen by the slope tile and the facing.
        if ((action == 0) && (spriteIndex == 0)) {
            byte tile = tiles[row][col];
            if (sprites[spriteIndex][7] > 0) {
                if ((tile == 35) || (tile == 36)) {
                    attr = 1;
                }
                if ((tile == 33) || (tile == 34)) {
                    attr = 2;
                }
            } else {
                if ((tile == 35) || (tile == 36)) {
                    attr = 2;
                }
                if ((tile == 33) || (tile == 34)) {
                    attr = 1;
                }
            }
        }
        switch (action) {
            case 0:
                start = 0;
                end = 0;
                loop = 0;
                break;
            case 1:
                start = 1;
                end = 5;
                loop = 0;
                break;
            case 2:
                start = 6;
                end = 9;
                loop = 0;
                break;
            case 3:
                start = 10;
                end = 15;
                loop = 0;
                break;
            case 4:
                start = 16;
                end = 16;
                loop = 0;
                break;
            case 5:
                start = 17;
                end = 19;
                loop = 0;
                break;
            case 6:
                start = 20;
                end = 22;
                loop = 0;
                break;
            case 7:
                start = 23;
                end = 26;
                loop = 0;
                break;
            case 8:
                start = 27;
                end = 30;
                loop = 0;
                break;
            case 9:
                start = 31;
                end = 34;
                loop = 0;
                break;
            case 10:
                start = 35;
                end = 40;
                loop = 0;
                break;
            case 11:
                if (spriteIndex == 0) {
                    start = 41;
                    end = 41;
                    loop = 1;
                    break;
                }
                spriteType = 0;
                start = 82;
                end = 82;
                loop = 1;
                break;
            case 12:
                if (spriteIndex == 0) {
                    start = 42;
                    end = 45;
                    loop = 3;
                    break;
                }
                spriteType = 0;
                start = 83;
                end = 86;
                loop = 3;
                break;
            case 13:
                start = 6;
                end = 11;
                loop = 0;
                break;
            default:
                break;
        }
        sprites[spriteIndex][12] = action;
        sprites[spriteIndex][13] = (spriteType + start);
        sprites[spriteIndex][14] = (spriteType + end);
        sprites[spriteIndex][15] = (spriteType + start + attr);
        sprites[spriteIndex][16] = loop;
        sprites[spriteIndex][17] = 0;
    }

    /**
     * Pans the free camera by a fixed step, clamps it to the map and rebuilds the tile window.
     * With 20 px tiles on a 128 px wide screen, cameraX 45 gives startCol 2, endCol 2 + 6 + 2 = 10
     * and offsetX = 40 - 45 = -5.
     */
    private final void moveCamera(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX + screenWidth >= mapPixelWidth) {
            cameraX = mapPixelWidth - screenWidth;
        }
        if (cameraY + screenHeight >= mapPixelHeight) {
            cameraY = mapPixelHeight - screenHeight;
        }
        startCol = cameraX / tileWidth;
        endCol = startCol + visibleCols + 2;
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        offsetX = startCol * tileWidth - cameraX;
        startRow = cameraY / tileHeight;
        endRow = startRow + visibleRows + 2;
        offsetY = screenHeight - endRow * tileHeight + cameraY;
    }

    /**
     * Moves the camera toward where the player should appear on screen, at most targetDx and
     * targetDy pixels per call. It then clamps the camera to the map and rebuilds only the axes
     * that changed. It returns true when neither coordinate changed, which the exit pan uses to
     * know the camera has arrived.
     */
    private final boolean scrollCamera(int targetDx, int targetDy) {
        int step = targetDx;
        int vStep = targetDy;
        boolean atBounds = true;
        int oldCameraY = this.cameraY;
        int oldCameraX = this.cameraX;
        // A player rising or falling faster than twice the step sets the vertical step to its
        // speed.
        if (abs(this.sprites[0][8]) > vStep * 2) {
            vStep = abs(this.sprites[0][8]);
        }
        int cameraTargetBottom = (this.crouching) ? this.scrollBottom : this.scrollTop;
        // vDist is the height of the feet above the view bottom. Example: scrollTop 40, step 15,
        // feet at 300 and cameraY 200 give vDist 100, which is 60 too high, so the camera rises 15
        // to 215.
        int vDist = this.sprites[0][2] - this.cameraY;
        int hDist = this.sprites[0][1] - this.cameraX;
        if (vDist >= cameraTargetBottom) {
            if (vDist - cameraTargetBottom > vStep) {
                this.cameraY += vStep;
            } else {
                this.cameraY += vDist - cameraTargetBottom;
            }
        } else if (cameraTargetBottom - vDist > vStep) {
            this.cameraY -= vStep;
        } else {
            this.cameraY -= cameraTargetBottom - vDist;
        }
        // Facing right keeps the player leftLimit from the left edge, and facing left keeps it at
        // rightLimit. A hanging player (±2) counts by its sign.
        if (this.sprites[0][7] > 0) {
            if (hDist <= this.leftLimit) {
                if (this.leftLimit - hDist > step) {
                    this.cameraX -= step;
                } else {
                    this.cameraX -= this.leftLimit - hDist;
                }
            } else if (hDist - this.leftLimit > step) {
                this.cameraX += step;
            } else {
                this.cameraX += hDist - this.leftLimit;
            }
        } else if (this.sprites[0][7] < 0) {
            if (hDist >= this.rightLimit) {
                if (hDist - this.rightLimit > step) {
                    this.cameraX += step;
                } else {
                    this.cameraX += hDist - this.rightLimit;
                }
            } else if (this.rightLimit - hDist > step) {
                this.cameraX -= step;
            } else {
                this.cameraX -= this.rightLimit - hDist;
            }
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + screenWidth >= this.mapPixelWidth) {
            this.cameraX = this.mapPixelWidth - screenWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY + screenHeight >= this.mapPixelHeight) {
            this.cameraY = this.mapPixelHeight - screenHeight;
        }
        if (oldCameraX != this.cameraX) {
            this.startCol = this.cameraX / this.tileWidth;
            this.endCol = this.startCol + this.visibleCols + 2;
            if (this.endCol > this.mapCols) {
                this.endCol = this.mapCols;
            }
            this.offsetX = this.startCol * this.tileWidth - this.cameraX;
            atBounds = false;
        }
        if (oldCameraY != this.cameraY) {
            this.startRow = this.cameraY / this.tileHeight;
            this.endRow = this.startRow + this.visibleRows + 2;
            this.offsetY = this.screenHeight - this.endRow * this.tileHeight
                    + this.cameraY;
            atBounds = false;
            // Parallax index: cameraY is mapped onto 0-240. Example: cameraY 100 on a 600 px map
            // gives 40, layer 40 / 40 = 1 with offset 0, stored as 6 - 1 = 5. The long product
            // keeps the multiplication from overflowing an int on tall maps.
            if (this.fancyGraphics) {
                this.bgLayerOffset = (int) (((long) this.cameraY * this.scrollRange) / this.mapPixelHeight);
                this.bgLayer = this.bgLayerOffset / this.scrollStep;
                this.bgLayerOffset = this.bgLayerOffset - this.bgLayer
                        * this.scrollStep;
                this.bgLayer = this.layerCount - this.bgLayer;
            }
        }
        return atBounds;
    }

    /**
     * Down key while standing. Riding a lift does nothing, and hanging lets go into a fall.
     * Otherwise the player crouches and, when on the ground, tries to lower itself over the edge
     * behind it into a hang.
     */
    private final void crouchOrDrop(int spriteIndex) {
        if (grabbedSprite >= 0) {
            return;
        }
        if (abs(sprites[spriteIndex][7]) == 2) {
            sprites[spriteIndex][7] = ((sprites[spriteIndex][7] == 2)
                    ? 1
                    : -1);
            sprites[spriteIndex][9] = -1;
            sprites[spriteIndex][8] = 0;
            playerState = 3;
            setSpriteState(spriteIndex, 2, 3);
            return;
        }
        crouching = true;
        if (sprites[spriteIndex][9] >= 0) {
            if (sprites[spriteIndex][12] == 0) {
                setSpriteState(spriteIndex, 5, 0);
            } else {
                advanceAnimation(spriteIndex, 5);
            }
            int spriteTypeId = sprites[spriteIndex][0];
            int oldCol = sprites[spriteIndex][10];
            // The edge column lies under the trailing side: the left extent when facing right and
            // the right extent when facing left.
            int wallCol = (sprites[spriteIndex][7] > 0)
                    ? tileColumnAt(spriteIndex, -spriteTypes[spriteTypeId][4])
                    : tileColumnAt(spriteIndex, spriteTypes[spriteTypeId][5]);
            if ((oldCol == wallCol) || (wallCol < 0) || (wallCol >= mapCols)) {
                return;
            }
            int freeSpace = 0;
            int scanRow = sprites[spriteIndex][11];
            // Rows grow upward, so scanRow-- looks downward. The drop needs clear cells for the
            // player's current height (column 6), which is two 20 px cells for a height of 40.
            while ((freeSpace < spriteTypes[spriteTypeId][6]) && (scanRow >= 0)
                    && (collision[scanRow][wallCol] <= 0)) {
                scanRow--;
                freeSpace += tileHeight;
            }
            if (freeSpace < spriteTypes[spriteTypeId][6]) {
                return;
            }
            // x is set 5 px from the edge on the ledge side. Action 10 with column 5 at 254 then
            // runs the drop path from motionTable[2], which ends in a hang.
            sprites[spriteIndex][1] = ((sprites[spriteIndex][7] > 0)
                    ? (wallCol + 1) * tileWidth + 5
                    : wallCol * tileWidth - 5);
            snapToColumn(spriteIndex);
            sprites[spriteIndex][5] = 254;
            sprites[spriteIndex][8] = 0;
            sprites[spriteIndex][9] = -1;
            setSpriteState(spriteIndex, 10, 0);
        }
    }

    /**
     * Up key. From a hang it starts the 255 climb (action 3). On the ground it jumps only when the
     * cells two to four rows above are empty; otherwise it hops with vertical speed
     * hopSpeed (8).
     */
    private final void jumpOrClimb(int spriteIndex) {
        // Hanging: column 5 at 255 selects the climb path, which updateSprite follows frame by
        // frame. Facing returns to ±1, so the player no longer counts as hanging.
        if (abs(sprites[spriteIndex][7]) == 2) {
            sprites[spriteIndex][5] = 255;
            sprites[spriteIndex][8] = 13;
            sprites[spriteIndex][9] = -1;
            sprites[spriteIndex][7] = ((sprites[spriteIndex][7] == 2)
                    ? 1
                    : -1);
            setSpriteState(spriteIndex, 3, 0);
            return;
        }
        if (sprites[spriteIndex][9] >= 0) {
            int oldCol = sprites[spriteIndex][10];
            // Rows grow upward, so scanRow is two cells above the feet row. noGroundCount counts
            // clear cells there upward and stops at the first solid one or at 3. Rows above the
            // map count as clear.
            int scanRow = sprites[spriteIndex][11] + 2;
            int wallCount = 3;
            int spriteTypeId = sprites[spriteIndex][0];
            int ledgeCol;
            if (sprites[spriteIndex][7] == 1) {
                // The ledge column is the one 10 px beyond the leading edge.
                ledgeCol = tileColumnAt(spriteIndex, spriteTypes[spriteTypeId][5]
                        + 10);
            } else {
                ledgeCol = tileColumnAt(spriteIndex, -spriteTypes[spriteTypeId][4]
                        - 10);
            }
            int noGroundCount;
            for (noGroundCount = 0; (noGroundCount < 3) && ((scanRow + noGroundCount >= mapRows)
                    || (collision[(scanRow + noGroundCount)][oldCol] <= 0)); noGroundCount++) {
            }
            int lastRow = scanRow;
            if ((oldCol != ledgeCol) && (ledgeCol >= 0) && (ledgeCol < mapCols)) {
                // wallCount stops at the first of the three rows whose cell in the ledge column is
                // a solid landable top (tile 37-41, above 48, or 0). It stays 3 when none is
                // found, or when the ledge column is the player's own or lies off the map.
                for (wallCount = 0; wallCount < 3; wallCount++) {
                    if (scanRow + wallCount < mapRows) {
                        lastRow = scanRow + wallCount;
                        if ((collision[lastRow][ledgeCol] > 0)
                                && (((tiles[lastRow][ledgeCol] > 36) && (tiles[lastRow][ledgeCol] < 42))
                                || (tiles[lastRow][ledgeCol] > 48)
                                || (tiles[lastRow][ledgeCol] == 0))) {
                            break;
                        }
                    }
                }
            }
            // Given the scans above, this holds when all three cells above are clear and a
            // landable cell was found ahead; the tile tests repeat what the scan already required.
            // Example: clear cells above and a solid tile 38 at row +3 of the ledge column give a
            // ledge jump, while a solid cell at row +2 above the player gives a hop.
            if ((noGroundCount >= 3) && (oldCol != ledgeCol) && ((noGroundCount != 3) || (wallCount != 3)) && ((noGroundCount != 3) || (wallCount >= 3) || (((tiles[lastRow][ledgeCol] <= 0) || (tiles[lastRow][ledgeCol] > 36)) && ((tiles[lastRow][ledgeCol] < 42) || (tiles[lastRow][ledgeCol] > 48))))) {
                grabbedSprite = -1;
                playerState = 2;
                sprites[spriteIndex][8] = spriteTypes[sprites[spriteIndex][0]][10];
                sprites[spriteIndex][9] = -1;
                setSpriteState(spriteIndex, 2, 0);
                if (sprites[spriteIndex][7] == 3) {
                    sprites[spriteIndex][7] = 1;
                } else if (sprites[spriteIndex][7] == -3) {
                    sprites[spriteIndex][7] = -1;
                }
                // The player is placed 5 px short of the ledge column's near edge before rising.
                sprites[spriteIndex][1] = ((sprites[spriteIndex][7] > 0)
                        ? ledgeCol * tileWidth - 5
                        : (ledgeCol + 1) * tileWidth + 5);
                snapToColumn(spriteIndex);
                return;
            }
            // Hop: speed hopSpeed, action 4 and state 1. updateSprite keeps moving the player
            // forward while the state is 1.
            grabbedSprite = -1;
            sprites[spriteIndex][8] = hopSpeed;
            sprites[spriteIndex][9] = -1;
            playerState = 1;
            setSpriteState(spriteIndex, 4, 0);
            if (sprites[spriteIndex][7] == 3) {
                sprites[spriteIndex][7] = 1;
            } else if (sprites[spriteIndex][7] == -3) {
                sprites[spriteIndex][7] = -1;
            }
        }
    }

    /**
     * Tests the player against a slope cell and lands it there when the surface is at or above
     * yTarget. It returns true for a landing and for a row above the map top. Inside the map it is
     * always false for other sprites and for passable or non-slope cells.
     */
    private final boolean canMoveTo(int spriteIndex, int col, int row, int xOffset, int yTarget) {
        if (row >= mapRows) {
            return true;
        }
        if (row < 0) {
            return false;
        }
        if ((spriteIndex == 0) && (collision[row][col] != 0)) {
            // slope tiles adjust the surface height by the position inside the tile
            switch (tiles[row][col]) {
                case 33:
                    // xOffset is the x inside the cell (0-19). After the switch the surface is
                    // (row + 1) * 20 - collision + xOffset: tile 36 rises 1 px per px to the
                    // right, 33 falls, 35 is 36 lowered by 20 and 34 is 33 raised by 20. Example:
                    // tile 36, collision 20, row 4, xOffset 5 gives 100 - 20 + 5 = 85.
                    xOffset = -xOffset;
                    break;
                case 34:
                    xOffset = tileWidth - xOffset;
                    break;
                case 35:
                    xOffset -= tileWidth;
                    break;
                case 36:
                    break;
                default:
                    return false;
            }
            // An airborne player is not landed at a point where the surface height in the cell is
            // negative.
            if ((playerState > 0) && (collision[row][col] + xOffset < 0)) {
                return false;
            }
            int newTarget = (row + 1) * tileHeight - collision[row][col] + xOffset;
            // Landing: a player in the air starts the walk action at frame offset 3, and a walking
            // one keeps walking. Fall damage is taken before the vertical speed is cleared.
            if (newTarget >= yTarget) {
                if (playerState > 0) {
                    setSpriteState(0, 1, 3);
                } else if (pendingKey != 0) {
                    advanceAnimation(0, 1);
                }
                playerState = 0;
                applyFallDamage();
                sprites[spriteIndex][2] = newTarget;
                sprites[spriteIndex][8] = 0;
                sprites[spriteIndex][9] = newTarget;
                snapToRow(spriteIndex);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Finds the column holding x + xOffset by stepping from the cached column 10 instead of
     * dividing, so negative positions round down. Example: x 45 in column 2 with offset -11 gives
     * 34 - 40 = -6, one step back, column 1. x 5 with offset -11 gives column -1, where division
     * would give 0.
     */
    private final int tileColumnAt(int spriteIndex, int xOffset) {
        int xCoord = sprites[spriteIndex][1] + xOffset - sprites[spriteIndex][10]
                * tileWidth;
        int colShift = 0;
        if (xCoord < 0) {
            while (xCoord < 0) {
                colShift--;
                xCoord += tileWidth;
            }
        } else {
            while (xCoord >= tileWidth) {
                colShift++;
                xCoord -= tileWidth;
            }
        }
        return sprites[spriteIndex][10] + colShift;
    }

    /**
     * The same search for rows, starting from y + yOffset and the cached row in column 11.
     */
    private final int tileRowAt(int spriteIndex, int yOffset) {
        int yCoord = sprites[spriteIndex][2] + yOffset - sprites[spriteIndex][11]
                * tileHeight;
        int rowShift = 0;
        if (yCoord < 0) {
            while (yCoord < 0) {
                rowShift--;
                yCoord += tileHeight;
            }
        } else {
            while (yCoord >= tileHeight) {
                rowShift++;
                yCoord -= tileHeight;
            }
        }
        return sprites[spriteIndex][11] + rowShift;
    }

    /**
     * Keeps column 10 in step with x. Every x change must be followed by this before collision
     * lookups, which read column 10.
     */
    private final void snapToColumn(int spriteIndex) {
        int xCoord = sprites[spriteIndex][1] - sprites[spriteIndex][10] * tileWidth;
        if (xCoord < 0) {
            while (xCoord < 0) {
                sprites[spriteIndex][10]--;
                xCoord += tileWidth;
            }
        } else {
            while (xCoord >= tileWidth) {
                sprites[spriteIndex][10]++;
                xCoord -= tileWidth;
            }
        }
    }

    /**
     * Keeps row 11 in step with y, stepping one cell at a time from the old row.
     */
    private final void snapToRow(int spriteIndex) {
        int yCoord = sprites[spriteIndex][2] - sprites[spriteIndex][11] * tileHeight;
        if (yCoord < 0) {
            while (yCoord < 0) {
                sprites[spriteIndex][11]--;
                yCoord += tileHeight;
            }
        } else {
            while (yCoord >= tileHeight) {
                sprites[spriteIndex][11]++;
                yCoord -= tileHeight;
            }
        }
    }

    /**
     * Moves a sprite one step horizontally and resolves walls, slopes and ground under it. Keys
     * move slot 0, and enemy slots call it to patrol. A request against the facing only turns the
     * sprite. Hanging, ledge jumps, climbing and dropping block it.
     */
    private final void startMove(int spriteIndex, boolean moveBack) {
        if ((sprites[spriteIndex][0] == -1) || (abs(sprites[spriteIndex][7]) == 2)
                || (playerState == 2) || (sprites[spriteIndex][12] == 3)
                || (sprites[spriteIndex][12] == 10) || !alive) {
            return;
        }
        // A sprite below the map bottom does not move.
        if (sprites[spriteIndex][2] < 0) {
            return;
        }
        if (((moveBack) && (sprites[spriteIndex][7] > 0))
                || (!moveBack && sprites[spriteIndex][7] < 0)) {
            sprites[spriteIndex][7] = -sprites[spriteIndex][7];
            return;
        }
        if (sprites[spriteIndex][9] >= 0) {
            advanceAnimation(spriteIndex, 1);
        }
        int spriteTypeId = sprites[spriteIndex][0];
        int oldX = sprites[spriteIndex][1];
        // The player walks at type speed 7, hops at playerRunSpeed (7) and steers at
        // playerSlowSpeed (3) while falling.
        int speed = spriteTypes[spriteTypeId][0];
        if (spriteIndex == 0) {
            if (playerState == 3) {
                speed = playerSlowSpeed;
            } else if (playerState == 1) {
                speed = playerRunSpeed;
            }
        }
        if (moveBack) {
            // At the map edges x is clamped so the sprite's extent stays inside. An enemy there
            // loses its ground marker, which makes checkSpriteHits turn it around.
            if (sprites[spriteIndex][1] - speed - spriteTypes[spriteTypeId][4] < 0) {
                sprites[spriteIndex][1] = spriteTypes[spriteTypeId][4] + 1;
                snapToColumn(spriteIndex);
                if (spriteIndex > 0) {
                    sprites[spriteIndex][9] = -1;
                }
                return;
            }
            sprites[spriteIndex][1] -= speed;
        } else {
            if (sprites[spriteIndex][1] + speed + spriteTypes[spriteTypeId][5] - 1 >= mapPixelWidth) {
                sprites[spriteIndex][1] = mapPixelWidth - spriteTypes[spriteTypeId][5]
                        - 1;
                snapToColumn(spriteIndex);
                if (spriteIndex > 0) {
                    sprites[spriteIndex][9] = -1;
                }
                return;
            }
            sprites[spriteIndex][1] += speed;
        }
        snapToColumn(spriteIndex);
        int wallCol = (moveBack)
                ? tileColumnAt(spriteIndex, -spriteTypes[spriteTypeId][4])
                : tileColumnAt(spriteIndex, spriteTypes[spriteTypeId][5]);
        // The player tests the ground under its own column. An enemy tests the column of its
        // leading edge, so it stops before walking off.
        int footCol = (spriteIndex == 0) ? sprites[spriteIndex][10] : wallCol;
        // headRow is the row at the top of the sprite, y plus its height.
        int headRow = tileRowAt(spriteIndex, spriteTypes[spriteTypeId][6]);
        int currentRow = sprites[spriteIndex][11];
        int targetRow = 0;
        if (spriteIndex == 0) {
            if ((wallCol >= 0) && (wallCol < mapCols)) {
                targetRow = headRow;
                // Scans down from the head row toward the feet row for a wall cell, solid with a
                // tile above 36. targetRow ends above currentRow only when one is found.
                while ((targetRow > currentRow) && ((targetRow < 0) || (targetRow >= mapRows) || (collision[targetRow][wallCol] <= 0) || (tiles[targetRow][wallCol] <= 36))) {
                    targetRow--;
                }
            }
        } else {
            targetRow = mapRows;
            if ((wallCol >= 0) && (wallCol < mapCols)) {
                targetRow = headRow;
                while ((targetRow > currentRow) && ((targetRow < 0) || (targetRow >= mapRows) || (collision[targetRow][wallCol] <= 0))) {
                    targetRow--;
                }
            }
            // For enemies, a cell whose tile is not 37-48, 124 or 125 is not walkable, so
            // targetRow is pushed to mapRows. canMoveTo then rejects the step, so enemies walk
            // only on those tiles.
            if ((targetRow < mapRows) && ((tiles[targetRow][wallCol] <= 36) || ((tiles[targetRow][wallCol] > 48) && (tiles[targetRow][wallCol] != 124) && (tiles[targetRow][wallCol] != 125)))) {
                targetRow = mapRows;
            }
        }
        // A wall above the feet blocks the step unless the feet are on a slope, where canMoveTo
        // lands them.
        if (targetRow > currentRow) {
            if (!canMoveTo(spriteIndex, footCol, currentRow, sprites[spriteIndex][1]
                    - footCol * tileWidth, sprites[spriteIndex][2] - tileHeight)) {
                sprites[spriteIndex][1] = oldX;
                snapToColumn(spriteIndex);
                if (spriteIndex > 0) {
                    sprites[spriteIndex][9] = -1;
                }
                return;
            }
        } else {
            // On a lift the y is set by the lift, so ground handling is skipped.
            if ((spriteIndex == 0) && (grabbedSprite >= 0)) {
                return;
            }
            if (canMoveTo(spriteIndex, footCol, currentRow, sprites[spriteIndex][1]
                    - footCol * tileWidth, sprites[spriteIndex][2] - tileHeight)) {
                if (spriteIndex > 0) {
                    sprites[spriteIndex][1] = oldX;
                    snapToColumn(spriteIndex);
                }
                sprites[spriteIndex][9] = -1;
            } else if ((collision[currentRow][footCol] > 0)
                    && (sprites[spriteIndex][8] <= 0)) {
                // Solid ground at the feet while not rising: y snaps to its surface. An airborne
                // sprite is never lifted onto a higher surface here.
                int oldY = sprites[spriteIndex][2];
                sprites[spriteIndex][2] = (currentRow + 1) * tileHeight
                        - collision[currentRow][footCol];
                if ((sprites[spriteIndex][9] == -1)
                        && (sprites[spriteIndex][2] < oldY)) {
                    sprites[spriteIndex][2] = oldY;
                    return;
                }
                if (spriteIndex == 0) {
                    if ((playerState != 0) && (sprites[spriteIndex][12] != 1)) {
                        setSpriteState(spriteIndex, 0, 0);
                    }
                    playerState = 0;
                }
                sprites[spriteIndex][9] = sprites[spriteIndex][2];
                snapToRow(spriteIndex);
            } else {
                // No ground: the sprite becomes airborne. An enemy goes back to its old x, and the
                // player starts falling with the walk frames at offset 3 unless it is hopping
                // (action 4).
                sprites[spriteIndex][9] = -1;
                if (spriteIndex > 0) {
                    sprites[spriteIndex][1] = oldX;
                    snapToColumn(spriteIndex);
                }
                if ((spriteIndex == 0) && (playerState == 0)) {
                    playerState = 3;
                }
                if (sprites[spriteIndex][12] != 4) {
                    setSpriteState(spriteIndex, 1, 3);
                }
            }
        }
    }

    /**
     * Applies one tick of vertical motion to a sprite that is off the ground: the ledge climb and
     * drop paths, hop steering, gravity, landing on tops and slopes, falling out of the map, head
     * bumps and ledge catches. Grounded sprites (column 9 at or above 0) and hanging ones are left
     * alone.
     */
    private final void updateSprite(int spriteIndex) {
        if (sprites[spriteIndex][9] < 0 && abs(sprites[spriteIndex][7]) != 2 && abs(sprites[spriteIndex][7]) != 3) {
            // Climb: on each new frame the step pair for frame - 10 moves the player, with x
            // scaled by the facing, so frame 12 uses bytes 4 and 5. At the end the player stands.
            if (sprites[spriteIndex][5] == 255) {
                if (sprites[spriteIndex][17] == 0) {
                    int step = (sprites[spriteIndex][15] - 10) * 2;
                    sprites[spriteIndex][1] += sprites[spriteIndex][7]
                            * motionTable[1][step];
                    sprites[spriteIndex][2] += motionTable[1][step + 1];
                    snapToColumn(spriteIndex);
                    snapToRow(spriteIndex);
                }
                if (!advanceAnimation(spriteIndex, 3)) {
                    sprites[spriteIndex][5] = 0;
                    sprites[spriteIndex][8] = 0;
                    setSpriteState(spriteIndex, 0, 0);
                }
                return;
            }
            if (sprites[spriteIndex][5] == 254) {
                // Drop: the pair for frame - 35 is subtracted, moving the player backward and
                // down. At the end the facing is doubled to ±2, leaving the player hanging.
                if (sprites[spriteIndex][17] == 0) {
                    int step = (sprites[spriteIndex][15] - 35) * 2;
                    sprites[spriteIndex][1] -= sprites[spriteIndex][7]
                            * motionTable[2][step];
                    sprites[spriteIndex][2] -= motionTable[2][step + 1];
                    snapToColumn(spriteIndex);
                    snapToRow(spriteIndex);
                }
                if (!advanceAnimation(spriteIndex, 10)) {
                    sprites[spriteIndex][5] = 0;
                    sprites[spriteIndex][8] = 0;
                    sprites[spriteIndex][7] *= 2;
                    sprites[spriteIndex][9] = -1;
                    setSpriteState(spriteIndex, 2, 3);
                }
                return;
            }
            if ((playerState == 1) && (spriteIndex == 0)) {
                if (sprites[spriteIndex][7] == 1) {
                    startMove(spriteIndex, false);
                } else if (sprites[spriteIndex][7] == -1) {
                    startMove(spriteIndex, true);
                }
            }
            int oldY = sprites[spriteIndex][2];
            int oldRow = sprites[spriteIndex][11];
            int spriteTypeId = sprites[spriteIndex][0];
            // Speed is applied before gravity. From jump speed 12 the player rises 12, 10, 8, 6,
            // 4, 2 and 0, a 42 px peak; a fall from rest reaches speed -22 after 110 px.
            sprites[spriteIndex][2] += sprites[spriteIndex][8];
            sprites[spriteIndex][8] += spriteTypes[spriteTypeId][11];
            snapToRow(spriteIndex);
            if (oldY >= sprites[spriteIndex][2]) {
                // falling: look for ground between the old and new row
                int col = sprites[spriteIndex][10];
                int newRow = sprites[spriteIndex][11];
                // Rows from the old feet row down to the new one are all checked, so a fast fall
                // cannot skip a thin top.
                for (int k = oldRow; k >= newRow; k--) {
                    if (k >= 0 && k < mapRows) {
                        // Landable tops are tiles 37-41, tiles above 48, and tile 0 on a solid
                        // cell. The sprite lands only if the surface is at or above its new y; a
                        // surface still below it is ignored.
                        if ((collision[k][col] > 0)
                                && (((tiles[k][col] > 36) && (tiles[k][col] < 42))
                                || (tiles[k][col] > 48)
                                || (tiles[k][col] == 0))) {
                            int oldFeet = sprites[spriteIndex][2];
                            sprites[spriteIndex][2] = ((k + 1) * tileHeight
                                    - collision[k][col]);
                            if (sprites[spriteIndex][2] < oldFeet) {
                                sprites[spriteIndex][2] = oldFeet;
                            } else {
                                sprites[spriteIndex][9] = sprites[spriteIndex][2];
                                snapToRow(spriteIndex);
                                if ((spriteIndex == 0) && (playerState > 0)) {
                                    // After a landing from the air, solid cells in the row above
                                    // at the left or right edge push the player out: right by the
                                    // left extent (11), or left by the right extent (10).
                                    if (sprites[0][11] + 1 < mapRows) {
                                        col = tileColumnAt(0, -spriteTypes[0][4]);
                                        int rightCol = tileColumnAt(0, spriteTypes[0][5]);
                                        if ((col >= 0)
                                                && (collision[(sprites[0][11] + 1)][col] > 0)) {
                                            sprites[0][1] += spriteTypes[0][4];
                                        }
                                        if ((rightCol < mapCols)
                                                && (collision[(sprites[0][11] + 1)][rightCol] > 0)) {
                                            sprites[0][1] -= spriteTypes[0][5];
                                        }
                                        snapToColumn(0);
                                    }
                                    playerState = 0;
                                    setSpriteState(spriteIndex, 0, 0);
                                    applyFallDamage();
                                }
                                sprites[spriteIndex][8] = 0;
                                // Falling debris (type 10) is freed when it lands.
                                if (sprites[spriteIndex][0] == 10) {
                                    sprites[spriteIndex][0] = -1;
                                }
                            }
                        } else {
                            // Other solid tiles are tried as slopes through canMoveTo.
                            int oldFeet = sprites[spriteIndex][2];
                            canMoveTo(spriteIndex, col, k, sprites[spriteIndex][1]
                                    - col * tileWidth,
                                    sprites[spriteIndex][2]);
                            if (sprites[spriteIndex][2] < oldFeet) {
                                sprites[spriteIndex][2] = oldFeet;
                                sprites[spriteIndex][9] = -1;
                                snapToRow(spriteIndex);
                            }
                        }
                    }
                }
                // Once the player is below the map bottom by more than its height, it loses lives
                // and all health. Damage does nothing when invincible, so the slot is freed
                // instead to force the reload.
                if ((spriteIndex == 0)
                        && (sprites[spriteIndex][2] < -spriteTypes[spriteTypeId][6])) {
                    sprites[0][8] = 0;
                    sprites[0][9] = 0;
                    if (invincible) {
                        sprites[0][0] = -1;
                        spawnedIndex = 0;
                    }
                    lives = 0;
                    changeHealth(-1000);
                    return;
                }
                return;
            }
            // Rising player only: head bumps and ledge catches.
            if (spriteTypeId == 0) {
                int newRow = tileRowAt(spriteIndex, spriteTypes[spriteTypeId][6]);
                if (newRow >= mapRows) {
                    return;
                }
                int col = sprites[spriteIndex][10];
                // A solid cell at the head stops the rise. y is set so the head is 1 px under that
                // cell, and the speed drops by 1. Example: head cell row 10 with height 40 gives y
                // = 200 - 40 - 1 = 159.
                if (collision[newRow][col] > 0) {
                    sprites[spriteIndex][2] = newRow * tileHeight
                            - spriteTypes[spriteTypeId][6] - 1;
                    sprites[spriteIndex][8]--;
                    snapToRow(spriteIndex);
                    return;
                }
                // During a ledge jump, a landable cell one row under the head, in the column 10 px
                // ahead, catches the player. y puts the surface 4 px above the head, the facing
                // doubles to hang and the vertical speed stops.
                if (playerState == 2) {
                    newRow--;
                    int ledgeCol;
                    if (sprites[spriteIndex][7] == 1) {
                        ledgeCol = tileColumnAt(spriteIndex,
                                spriteTypes[spriteTypeId][5] + 10);
                    } else {
                        ledgeCol = tileColumnAt(spriteIndex,
                                -spriteTypes[spriteTypeId][4] - 10);
                    }
                    if (ledgeCol == col) {
                        return;
                    }
                    if ((collision[newRow][ledgeCol] > 0)
                            && (((tiles[newRow][ledgeCol] > 36) && (tiles[newRow][ledgeCol] < 42))
                            || (tiles[newRow][ledgeCol] > 48)
                            || (tiles[newRow][ledgeCol] == 0))) {
                        // A catch while still rising at 10 or more chains straight into
                        // jumpOrClimb, which now sees the hang and starts the climb.
                        boolean fastRise = sprites[spriteIndex][8] >= 10;
                        sprites[spriteIndex][2] = ((newRow + 1) * tileHeight
                                - collision[newRow][ledgeCol]
                                - spriteTypes[spriteTypeId][6] + 4);
                        sprites[spriteIndex][8] = 0;
                        sprites[spriteIndex][7] = sprites[spriteIndex][7] * 2;
                        sprites[spriteIndex][9] = -1;
                        snapToRow(spriteIndex);
                        playerState = 0;
                        if (fastRise) {
                            jumpOrClimb(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests two boxes, each given as an x range then a y range with the top first; since y grows
     * upward, each top is at or above its bottom. Overlap is reported when an x endpoint of one
     * box falls in the other's x range and a y endpoint of that same box falls in the other's y
     * range, checked both ways.
     */
    private static boolean rectsOverlap(int ax1, int ax2, int ay1, int ay2, int bx1, int bx2, int by1, int by2) {
        if (((ax1 >= bx1) && (ax1 <= bx2)) || ((ax2 >= bx1) && (ax2 <= bx2))) {
            if ((ay1 >= by2) && (ay1 <= by1)) {
                return true;
            }
            if ((ay2 >= by2) && (ay2 <= by1)) {
                return true;
            }
        }
        if (((bx1 >= ax1) && (bx1 <= ax2)) || ((bx2 >= ax1) && (bx2 <= ax2))) {
            if ((by1 >= ay2) && (by1 <= ay1)) {
                return true;
            }
            if ((by2 >= ay2) && (by2 <= ay1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every non-player sprite for one tick. Object types above 5 react to the player by type,
     * scripted paths advance, and enemies within two screens of the player sense, chase, attack
     * and take hits. Free sprites and airborne ones (column 9 below 0) are skipped this tick.
     */
    private final void checkSpriteHits() {
        // Player box: 11 px left, 10 px right, its height (column 6) above y and column 7 below y.
        int pLeft = sprites[0][1] - spriteTypes[0][4];
        int pRight = sprites[0][1] + spriteTypes[0][5];
        int pTop = sprites[0][2] + spriteTypes[0][6];
        int pBottom = sprites[0][2] - spriteTypes[0][7];
        for (int i = 1; i < maxSprites; i++) {
            if ((sprites[i][0] == -1) || (sprites[i][9] < 0)) {
                continue;
            }
            int spriteTypeId = sprites[i][0];
            int sx = sprites[i][1];
            int sy = sprites[i][2];
            int left = sx - spriteTypes[spriteTypeId][4];
            int right = sx + spriteTypes[spriteTypeId][5];
            int top = sy + spriteTypes[spriteTypeId][6];
            int bottom = sy - spriteTypes[spriteTypeId][7];
            if (spriteTypeId > 5) {
                boolean inRange;
                if (spriteTypeId != 8) {
                    inRange = rectsOverlap(left, right, top, bottom, pLeft, pRight, pTop, pBottom);
                } else {
                    // A lift (type 8) tests only a 2 px wide, 10 px tall box at the player's feet.
                    inRange = rectsOverlap(left, right, top, bottom, sprites[0][1] - 1, sprites[0][1] + 1, sprites[0][2] + 10, sprites[0][2]);
                }
                switch (spriteTypeId) {
                    case 6:
                        if (inRange) {
                            pickupX = centerX - 10;
                            pickupY = centerY - 10;
                            pickupTimer = pickupDuration + 2;
                            // Read before changeHealth. At full health (100) the pickup adds a
                            // life and the icon flies down toward the counter; otherwise it flies
                            // up toward the health bar.
                            if (sprites[0][3] == spriteTypes[0][3]) {
                                pickupDy = abs(pickupDy);
                            } else {
                                pickupDy = -abs(pickupDy);
                            }
                            changeHealth(100);
                            // Score is 500 per level number, so 1500 on level 3.
                            updateScore(currentLevel * 500);
                            sprites[i][0] = -1;
                            playSound(9);
                            vibrate(10, 80L);
                        }
                        break;
                    case 7:
                        // Column 7 is a phase from 0 to 100 in steps of 4 that wraps after 100, 26
                        // ticks per cycle. Contact hurts by the sprite's damage (2) each tick
                        // while the phase is 13-87, and the sound plays when it is within 3 of 50.
                        if ((sprites[i][7] >= 13) && (sprites[i][7] <= 87) && inRange) {
                            changeHealth(-sprites[i][4]);
                        }
                        if (inRange && (abs(sprites[i][7] - 50) < 4)) {
                            playSound(10);
                        }
                        sprites[i][7] += 4;
                        if (sprites[i][7] > 100) {
                            sprites[i][7] = 0;
                        }
                        break;
                    case 8: {
                        // The player grabs a lift when touching it, not hanging, not ledge-jumping
                        // and not rising faster than 4. It then stands 10 px above the lift's y.
                        if ((grabbedSprite < 0) && (alive) && (inRange) && (abs(sprites[0][7]) != 2) && (playerState != 2) && (sprites[0][8] <= 4)) {
                            playerState = 0;
                            grabbedSprite = i;
                            setSpriteState(0, 0, 0);
                            applyFallDamage();
                            sprites[0][2] = (sprites[i][2] - 10);
                            sprites[0][9] = sprites[0][2];
                            sprites[0][5] = 0;
                            sprites[0][8] = 0;
                            snapToRow(0);
                            playSound(2);
                        }
                        // Column 7 is ±1 here. The lift looks three rows up when rising and one
                        // row down when sinking. It reverses at a solid cell or at the map edge,
                        // and otherwise moves 4 px (column 1 of type 8).
                        int nextRow = (sprites[i][7] > 0) ? sprites[i][11] + 3 : sprites[i][11] - 1;
                        if ((nextRow >= 0) && (nextRow < mapRows)) {
                            if (collision[nextRow][sprites[i][10]] > 0) {
                                sprites[i][7] = -sprites[i][7];
                                break;
                            }
                            sprites[i][2] += sprites[i][7] * spriteTypes[spriteTypeId][1];
                            snapToRow(i);
                            if (grabbedSprite == i) {
                                sprites[0][2] = sprites[i][2] - 10;
                                sprites[0][9] = sprites[0][2];
                                snapToRow(0);
                                // When the feet box did not touch the lift at the start of this
                                // tick, the player is let go and falls.
                                if (!inRange) {
                                    sprites[0][8] = 0;
                                    sprites[0][9] = -1;
                                    playerState = 3;
                                    grabbedSprite = -1;
                                    setSpriteState(0, 1, 3);
                                }
                            }
                            break;
                        }
                        sprites[i][7] = -sprites[i][7];
                        break;
                    }
                    case 9:
                        if (inRange) {
                            // Each tick of contact takes 10 from the block's 100, so it breaks
                            // after 10 ticks. At 80 and 40 it sinks 2 px (column 6 set to -1), and
                            // at 60 and 20 it returns, giving a shake. Stepping off undoes the
                            // shake but keeps the damage.
                            sprites[i][3] -= 10;
                            switch (sprites[i][3]) {
                                case 20:
                                case 60:
                                    if (sprites[i][6] < 0) {
                                        sprites[i][2] += 2;
                                        sprites[i][6] = 0;
                                    }
                                    break;
                                case 40:
                                case 80:
                                    if (sprites[i][6] == 0) {
                                        playSound(7);
                                        sprites[i][2] -= 2;
                                        sprites[i][6] = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // On breaking, the block turns into type 10 with falling speed -1 and
                            // clears its cell. A player standing there and not on a lift starts to
                            // fall, and a hang is released.
                            if ((sprites[i][3] <= 0) && (alive)) {
                                if (grabbedSprite < 0) {
                                    sprites[0][5] = 0;
                                    sprites[0][9] = -1;
                                    if (sprites[0][8] >= 0) {
                                        sprites[0][8] = 0;
                                    }
                                    playerState = 3;
                                    setSpriteState(0, 1, 3);
                                    if (sprites[0][7] == 2) {
                                        sprites[0][7] = 1;
                                    } else if (sprites[0][7] == -2) {
                                        sprites[0][7] = -1;
                                    }
                                }
                                sprites[i][0] = 10;
                                sprites[i][8] = -1;
                                collision[sprites[i][11]][sprites[i][10]] = 0;
                                playSound(8);
                                vibrate(10, 80L);
                            }
                        } else {
                            if (sprites[i][6] < 0) {
                                sprites[i][2] += 2;
                            }
                            sprites[i][6] = 0;
                        }
                        break;
                    case 10:
                        // Column 8 below 0 means falling. The sprite moves with type 10 gravity
                        // (-1) per tick until it goes below the map or into a solid cell, then it
                        // is freed. A resting one starts to fall when touched.
                        if (sprites[i][8] < 0) {
                            if (sprites[i][11] < 0) {
                                sprites[i][0] = -1;
                            } else if (collision[sprites[i][11]][sprites[i][10]] > 0) {
                                sprites[i][0] = -1;
                            } else {
                                sprites[i][2] += sprites[i][8];
                                sprites[i][8] += spriteTypes[10][11];
                                snapToRow(i);
                            }
                        } else if (inRange) {
                            sprites[i][8] = -1;
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Only one item can fly at a time. It is recorded at position itemCount,
                        // which paint increments when the flight ends. Score is 5000 per level
                        // number.
                        if (inRange && flyTimer == 0) {
                            collectedIds[itemCount] = (byte) (spriteTypeId - 11);
                            collectedFlags[spriteTypeId - 11] = true;
                            flyX = centerX + 10;
                            flyY = centerY - 10;
                            flyTimer = flyDuration + 2;
                            sprites[i][0] = -1;
                            updateScore(currentLevel * 5000);
                            playSound(9);
                            vibrate(10, 80L);
                        }
                        break;
                    case 16:
                        if (inRange) {
                            // Type 16 runs the same phase as type 7, but only advances while
                            // touched or mid-cycle, so it stops at 0 once the player leaves.
                            if (abs(sprites[i][7] - 50) < 4) {
                                playSound(10);
                            }
                            if ((sprites[i][7] >= 13) && (sprites[i][7] <= 87)) {
                                changeHealth(-sprites[i][4]);
                            }
                            sprites[i][7] += 4;
                            if (sprites[i][7] > 100) {
                                sprites[i][7] = 0;
                            }
                        } else if (sprites[i][7] != 0) {
                            sprites[i][7] += 4;
                            if (sprites[i][7] > 100) {
                                sprites[i][7] = 0;
                            }
                        }
                        break;
                    case 17:
                        if (inRange) {
                            // Touching a type 17 runs the type-16 sprite three tiles to either
                            // side at the same y. While that sprite's phase is 40-60, each enemy
                            // of type 1-5 with health above 0, in slots up to spriteScanLimit,
                            // that overlaps it loses 3 health and is hurt or killed.
                            int leftX = sx - 3 * tileWidth;
                            int rightX = sx + 3 * tileWidth;
                            // find the type-16 sprite three tiles to either side at the same height
                            int gun;
                            for (gun = spriteScanLimit; gun < maxSprites && ((sprites[gun][0] != 16) || (sprites[gun][2] != sprites[i][2])
                                    || ((sprites[gun][1] != leftX) && (sprites[gun][1] != rightX))); gun++) {
                            }
                            if (gun < maxSprites) {
                                for (int e = 1; e <= spriteScanLimit; e++) {
                                    if ((sprites[e][0] < 6) && (sprites[e][0] > 0) && (sprites[e][3] > 0)
                                            && (sprites[gun][7] >= 40) && (sprites[gun][7] <= 60)
                                            && rectsOverlap(sprites[gun][1] - spriteTypes[16][4], sprites[gun][1] + spriteTypes[16][5],
                                            sprites[gun][2] + spriteTypes[16][6], sprites[gun][2] - spriteTypes[16][7], sprites[e][1] - 10,
                                            sprites[e][1] + 10, sprites[e][2] + 20, sprites[e][2])) {
                                        sprites[e][3] -= 3;
                                        if (sprites[e][3] > 0) {
                                            setSpriteState(e, 11, 0);
                                        } else {
                                            setSpriteState(e, 12, 0);
                                        }
                                    }
                                }
                                if (abs(sprites[gun][7] - 50) < 4) {
                                    playSound(10);
                                }
                                sprites[gun][7] += 4;
                                if (sprites[gun][7] > 100) {
                                    sprites[gun][7] = 0;
                                }
                            }
                        }
                        break;
                    case 18:
                        // Types 18 and 19 rise by column 1 (6 px) per tick and are freed once they
                        // reach the top of the view.
                        sprites[i][2] += spriteTypes[spriteTypeId][1];
                        snapToRow(i);
                        if (sprites[i][2] >= cameraY + screenHeight) {
                            sprites[i][0] = -1;
                        }
                        break;
                    case 19:
                        sprites[i][2] += spriteTypes[spriteTypeId][1];
                        snapToRow(i);
                        if (sprites[i][2] >= cameraY + screenHeight) {
                            sprites[i][0] = -1;
                        }
                        break;
                    case 20:
                        if (inRange) {
                            sprites[i][0] = -1;
                            changeHealth(-spriteTypes[20][8]);
                        }
                        // Shot: moves 6 px along its facing. Column 3 starts at screenWidth and
                        // loses 6 each tick, so a shot lasts about screenWidth / 6 ticks, 22 on a
                        // 128 px screen. It is freed on hitting the player (30 damage), a solid
                        // cell or the map edge.
                        sprites[i][1] += sprites[i][7] * spriteTypes[20][0];
                        sprites[i][3] -= spriteTypes[20][0];
                        if (sprites[i][3] <= 0) {
                            sprites[i][0] = -1;
                        } else {
                            snapToColumn(i);
                            if ((sprites[i][10] >= 0) && (sprites[i][10] < mapCols)) {
                                if (collision[sprites[i][11]][sprites[i][10]] > 0) {
                                    sprites[i][0] = -1;
                                }
                            } else {
                                sprites[i][0] = -1;
                            }
                        }
                        break;
                    case 21:
                        // The exit reacts only when every item is collected and play is normal.
                        if ((inRange) && (itemTotal == itemCount) && (gameMode == 0)) {
                            gameMode = 5;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (spriteTypes[spriteTypeId][9] != -1) {
                // follow a scripted motion path; values above 255 loop it
                int table = spriteTypes[spriteTypeId][9];
                int step;
                // Column 5 is the step index into the pair list. After the last pair it returns to
                // 0 only for looping paths.
                if ((step = sprites[i][5]) >= 0) {
                    // (byte) 256 is 0, so the loop value 256 selects table 0.
                    if (table > 255) {
                        table = (byte) table;
                    }
                    sprites[i][1] += motionTable[table][step];
                    sprites[i][2] += motionTable[table][step + 1];
                    step += 2;
                    if ((step >= motionTable[table].length) && (spriteTypes[spriteTypeId][9] > 255)) {
                        step = 0;
                    }
                    sprites[i][5] = step;
                }
            } else if ((spriteTypeId <= 5) && (sprites[0][0] == 0)
                    && rectsOverlap(left, right, top, bottom, sprites[0][1] - screenWidth * 2, sprites[0][1] + screenWidth * 2, sprites[0][2] + screenHeight * 2, sprites[0][2] - screenHeight * 2)) {
                // Enemy logic runs only while the player slot is in play and the enemy is within
                // two screen sizes of the player on both axes. When dying, a rising type-18 sprite
                // spawns near it on the first frame, and the slot is freed at the end.
                if (sprites[i][12] == 12) {
                    if ((sprites[i][15] == sprites[i][13]) && (sprites[i][17] == 0)) {
                        spawnSprite(18, sprites[i][1], sprites[i][2] + 40);
                        playSound(1);
                    }
                    if (!advanceAnimation(i, 12)) {
                        sprites[i][0] = -1;
                    }
                } else if (sprites[i][12] == 11) {
                    // Hurt: when the pose ends the attack cooldown is cleared.
                    if (!advanceAnimation(i, 11)) {
                        setSpriteState(i, 0, 0);
                        lastHitTime[i] = 0L;
                    }
                } else {
                    boolean chase = false;
                    // +1 when the player is to the enemy's right, -1 otherwise.
                    int directedToPlayer = sprites[0][1] > sprites[i][1] ? 1 : -1;
                    boolean attackArea = false;
                    boolean turnAround = false;
                    boolean moveArea = true;
                    boolean closeArea;
                    // closeArea is a box reaching 20 px beyond the player's front. A hit lands
                    // only if the player faces the enemy and is on strike frame 25, 29 or 33 (the
                    // third frame of attacks 7, 8 and 9), on that frame's first tick.
                    if (sprites[0][7] > 0) {
                        closeArea = rectsOverlap(left, right, top, bottom, sprites[0][1], pRight + 20, pTop, pBottom + 10);
                    } else {
                        closeArea = rectsOverlap(left, right, top, bottom, pLeft - 20, sprites[0][1], pTop, pBottom + 10);
                    }
                    if (closeArea) {
                        boolean facing = ((directedToPlayer > 0) && (sprites[0][7] < 0)) || ((directedToPlayer < 0) && (sprites[0][7] > 0));
                        boolean strikeFrame = (sprites[0][15] == 25) || (sprites[0][15] == 29) || (sprites[0][15] == 33);
                        if (facing && strikeFrame && (sprites[0][17] == 0)) {
                            // The hit uses the player's chosen attackStats row, 10 damage, so
                            // types 1-3 (30, 50 and 50 health) fall in 3, 5 and 5 hits. A kill
                            // scores type * level * 1000, which is 8000 for type 2 on level 4. The
                            // enemy turns toward the player.
                            sprites[i][3] -= attackStats[spriteTypes[0][2]][2];
                            sprites[i][7] = directedToPlayer;
                            if (sprites[i][3] <= 0) {
                                setSpriteState(i, 12, 0);
                                updateScore(spriteTypeId * currentLevel * 1000);
                                continue;
                            }
                            setSpriteState(i, 11, 0);
                            continue;
                        }
                    }
                    long curTime = System.currentTimeMillis();
                    switch (spriteTypeId) {
                        case 1:
                            // Type 1 sees the player one viewRange to either side and strikes
                            // within 30 px ahead. Types 2 and 3 see only ahead; type 2 strikes
                            // within 18 px and type 3 anywhere within viewRange, since it shoots.
                            // Each tick has about a 1 in 100 chance of a random turn.
                            chase = rectsOverlap(sx - viewRange, sx + viewRange, top, bottom, pLeft, pRight, pTop, pBottom);
                            if (sprites[i][7] > 0) {
                                attackArea = rectsOverlap(sx, sx + 30, top - 10, bottom + 10, pLeft, pRight, pTop, pBottom);
                            } else {
                                attackArea = rectsOverlap(sx - 30, sx, top - 10, bottom + 10, pLeft, pRight, pTop, pBottom);
                            }
                            moveArea = sprites[i][3] > 0;
                            turnAround = abs(random.nextInt() % 100) < 1;
                            break;
                        case 2:
                            if (sprites[i][7] > 0) {
                                chase = rectsOverlap(left, sx + viewRange, top, bottom, pLeft, pRight, pTop, pBottom);
                            } else {
                                chase = rectsOverlap(sx - viewRange, right, top, bottom, pLeft, pRight, pTop, pBottom);
                            }
                            if (sprites[i][7] > 0) {
                                attackArea = rectsOverlap(sx, sx + 18, top - 10, bottom + 10, pLeft, pRight, pTop, pBottom);
                            } else {
                                attackArea = rectsOverlap(sx - 18, sx, top - 10, bottom + 10, pLeft, pRight, pTop, pBottom);
                            }
                            moveArea = sprites[i][3] > 0;
                            turnAround = abs(random.nextInt() % 100) < 1;
                            break;
                        case 3:
                            if (sprites[i][7] > 0) {
                                chase = rectsOverlap(left, sx + viewRange, top, bottom, pLeft, pRight, pTop, pBottom);
                            } else {
                                chase = rectsOverlap(sx - viewRange, right, top, bottom, pLeft, pRight, pTop, pBottom);
                            }
                            turnAround = abs(random.nextInt() % 100) < 1;
                            if (sprites[i][7] > 0) {
                                attackArea = rectsOverlap(sx, sx + viewRange, top, bottom + 10, pLeft, pRight, pTop, pBottom);
                            } else {
                                attackArea = rectsOverlap(sx - viewRange, sx, top, bottom + 10, pLeft, pRight, pTop, pBottom);
                            }
                            moveArea = sprites[i][3] > 0;
                            break;
                        default:
                            break;
                    }
                    if (turnAround) {
                        sprites[i][7] = -sprites[i][7];
                    }
                    if (chase) {
                        sprites[i][7] = directedToPlayer;
                    }
                    // Enemies walk unless attacking, out of health or airborne, and the direction
                    // follows column 7.
                    if (!attackArea && moveArea && (sprites[i][12] != 13) && (sprites[i][9] >= 0)) {
                        startMove(i, sprites[i][7] < 0);
                    }
                    if (attackArea) {
                        if (sprites[i][12] != 13) {
                            // The cooldown comes from attackStats column 6: 600, 1000 or 2500 ms
                            // for types 1-3.
                            if (curTime - lastHitTime[i] > attackStats[spriteTypes[spriteTypeId][2]][6]) {
                                lastHitTime[i] = curTime;
                                setSpriteState(i, 13, 0);
                            }
                        } else if (!advanceAnimation(i, 13)) {
                            setSpriteState(i, 0, 0);
                            if (spriteTypeId == 3) {
                                int shot = spawnSprite(20, sprites[i][1] + 20 * sprites[i][7], sprites[i][2] + 40);
                                sprites[shot][3] = screenWidth;
                                sprites[shot][7] = sprites[i][7];
                                snapToColumn(shot);
                                snapToRow(shot);
                                playSound(0);
                            }
                        } else if ((spriteTypeId != 3)
                                && (sprites[i][15] == sprites[i][13] + 1)
                                && (sprites[i][17] == 0)) {
                            changeHealth(-attackStats[spriteTypes[spriteTypeId][2]][2]);
                        }
                    } else if (sprites[i][12] == 13) {
                        setSpriteState(i, 0, 0);
                    }
                    // A ground marker of -1 left by startMove (at an edge, wall or map end) is
                    // reset to the current y. A non-chasing enemy then turns and steps back.
                    if (sprites[i][9] == -1) {
                        sprites[i][9] = sprites[i][2];
                        if (!chase && moveArea) {
                            sprites[i][7] = -sprites[i][7];
                            startMove(i, sprites[i][7] < 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the vertical speed at landing. Below -26, which is a fall from rest of about 182 px, it
     * costs 100. From -22 to -26 it costs 15 to 55; -24 gives -5 + 10 * -3 = -35. Slower landings
     * cost nothing.
     */
    private final void applyFallDamage() {
        if (sprites[0][8] < -26) {
            changeHealth(-100);
        } else if (sprites[0][8] < -21) {
            changeHealth(-5 + 10 * (sprites[0][8] + 21));
        }
    }

    /**
     * Does nothing and returns false when dead or invincible. A gain at full health adds one to
     * lives instead. A loss that empties health spends one life to refill it, e.g. 10 - 30 = -20,
     * then -20 + 100 = 80; with lives 0 the player dies. Returns whether health is left.
     */
    private final boolean changeHealth(int delta) {
        if ((alive) && (!invincible)) {
            if (delta > 0) {
                if (sprites[0][3] == spriteTypes[0][3]) {
                    lives++;
                } else {
                    sprites[0][3] += delta;
                    if (sprites[0][3] > spriteTypes[0][3]) {
                        sprites[0][3] = spriteTypes[0][3];
                    }
                }
            } else if (delta < 0) {
                // Damage while hanging first drops the player into a fall.
                if (abs(sprites[0][7]) == 2) {
                    sprites[0][7] = (sprites[0][7] > 0) ? 1 : -1;
                    if (sprites[0][9] >= 0) {
                        sprites[0][9] = -1;
                        sprites[0][8] = 0;
                    }
                    playerState = 3;
                    setSpriteState(0, 1, 3);
                }
                sprites[0][3] += delta;
                // A hit starts a 2-draw blink unless one is already running. Losing a life sets a
                // 10-draw blink.
                if (blinkTimer == 0) {
                    blinkTimer = 2;
                }
                if (sprites[0][3] <= 0) {
                    if (lives > 0) {
                        lives--;
                        sprites[0][3] += spriteTypes[0][3];
                        blinkTimer = 10;
                    } else {
                        sprites[0][3] = 0;
                        alive = false;
                        setSpriteState(0, 12, 0);
                    }
                    playSound(6);
                }
                vibrate(10, 80L);
            }
            // The bar is 37 px at full health, so 50 health draws 18 px. With delta 0 only this
            // width is recomputed, which the loaders use to refresh the bar.
            healthBarWidth = 37 * sprites[0][3] / spriteTypes[0][3];
            return sprites[0][3] > 0;
        }
        return false;
    }

    /**
     * Fills the first free slot from 1 up and returns its index, or -1 when all 64 slots are
     * taken. The sprite's x is the given x plus its left extent and its y the given y minus its
     * height (column 6). The row is y / tileHeight - 1, so y 200 gives row 9.
     */
    private final int spawnSprite(int type, int x, int y) {
        for (int i = 1; i < maxSprites; i++) {
            if (sprites[i][0] == -1) {
                sprites[i][0] = type;
                sprites[i][1] = x + spriteTypes[type][4];
                sprites[i][2] = y - spriteTypes[type][6];
                sprites[i][3] = spriteTypes[type][3];
                sprites[i][4] = spriteTypes[type][8];
                for (int field = 5; field <= 9; field++) {
                    sprites[i][field] = 0;
                }
                // Lifts start moving up. Items and enemies start on the ground (column 9 = y), and
                // enemies face right in the idle action.
                if (type == 8) {
                    sprites[i][7] = 1;
                }
                if ((type >= 11) && (type <= 15)) {
                    sprites[i][9] = sprites[i][2];
                }
                if (type < 6) {
                    sprites[i][7] = 1;
                    sprites[i][9] = sprites[i][2];
                    setSpriteState(i, 0, 0);
                }
                sprites[i][10] = x / tileWidth;
                sprites[i][11] = y / tileHeight - 1;
                lastHitTime[i] = 0L;
                return i;
            }
        }
        System.out.println("Not enough space in array enemy[][]!!!");
        return -1;
    }

    /**
     * digitsImage holds 6-pixel-wide glyphs side by side; the clip shows the glyph at index.
     */
    private final void drawDigit(Graphics g, byte index, int x, int y) {
        g.setClip(x, y, 6, 7);
        g.drawImage(digitsImage, x - 6 * index, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Culls sprites outside the view, with 20 px of slack horizontally, and converts the position
     * to a screen top-left where y becomes screenHeight - (y + height) + cameraY. Objects draw as
     * single tiles or images, and only types 1-5 use animation frames. Types 17 and 21 draw
     * nothing here.
     */
    private final void drawSprite(Graphics g, int spriteIndex) {
        int spriteType = sprites[spriteIndex][0];
        int sx = sprites[spriteIndex][1];
        int sy = sprites[spriteIndex][2];
        if ((sx + spriteTypes[spriteType][5] >= cameraX - 20) && (sx - spriteTypes[spriteType][4] <= cameraX + screenWidth + 20)) {
            if ((sy + spriteTypes[spriteType][6] >= cameraY) && (sy - spriteTypes[spriteType][7] <= cameraY + screenHeight)) {
                sx = sx - cameraX - spriteTypes[spriteType][4];
                sy = screenHeight - sy + cameraY - spriteTypes[spriteType][6];

                if ((spriteType >= 6) && (spriteType <= 15) && (spriteType != 7)) {
                    int tile = spriteType;
                    // Tile mapping: type 6 uses 144, types 8-10 use 45-47, and items 11-15 use
                    // 139-143. Items also get pedestal tile 145 at their ground y (column 9) until
                    // the exit sequence begins.
                    if (spriteType == 6) {
                        tile = 144;
                    } else if ((spriteType >= 8) && (spriteType <= 10)) {
                        tile = spriteType + 37;
                    } else if ((spriteType >= 11) && (spriteType <= 15)) {
                        tile = spriteType + 128;
                        if (gameMode < 5) {
                            drawTile(g, 145, sx, screenHeight - sprites[spriteIndex][9] + cameraY - spriteTypes[spriteType][6]);
                        }
                    }
                    drawTile(g, tile, sx, sy);
                    return;
                }
                if (((spriteType == 16) || (spriteType == 7)) && (sprites[spriteIndex][7] > 0)) {
                    // The phase, mirrored around 50, picks the pose: under 13 nothing, under 25
                    // pose 3, under 38 pose 2, else pose 1. The tile is 132 + worldType * 3 +
                    // pose. Example: phase 70 mirrors to 30, pose 2, tile 134 in world 0.
                    int curFrame = sprites[spriteIndex][7];
                    if (curFrame > 50) {
                        curFrame = 100 - curFrame;
                    }
                    int animFrame = (curFrame < 13) ? 0 : (curFrame < 25) ? 3 : (curFrame < 38) ? 2 : 1;
                    if (animFrame > 0) {
                        drawTile(g, 132 + worldType * 3 + animFrame, sx, sy);
                    }
                    return;
                }
                if ((spriteType == 18) || (spriteType == 19)) {
                    // Types 18 and 19 use sprite images 89 and 90.
                    g.drawImage(spriteImages[71 + spriteType], sx, sy, 20);
                    return;
                }
                if (spriteType == 20) {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    if (sprites[spriteIndex][7] > 0) {
                        dg.drawImage(spriteImages[64], sx, sy, 20, 0);
                        return;
                    }
                    // Shots heading left are drawn mirrored.
                    dg.drawImage(spriteImages[64], sx, sy, 20, DirectGraphics.FLIP_HORIZONTAL);
                    return;
                }
                if (sprites[spriteIndex][0] < 6) {
                    drawSpriteFrame(g, spriteIndex);
                }
            }
        }
    }

    /**
     * Draws a sprite's current frame from up to six images, mirrored when it faces left, with each
     * image placed by its offsets. For the player it also applies the damage blink and copies the
     * frame height into spriteTypes[0][6], so the player's box follows its pose.
     */
    private final void drawSpriteFrame(Graphics g, int spriteIndex) {
        if (sprites[spriteIndex][0] < 0) {
            return;
        }
        int frame = sprites[spriteIndex][15];
        if (frameTable[frame][0] == 0) {
            return;
        }
        int spriteType = sprites[spriteIndex][0];
        if (spriteIndex == 0 && blinkTimer > 0) {
            if (blinkOn) {
                frame = 41;
            }
            blinkTimer--;
            blinkOn = !blinkOn;
        }
        int transform = 0;
        int px = sprites[spriteIndex][1] - cameraX;
        int py = screenHeight - sprites[spriteIndex][2] + cameraY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (sprites[spriteIndex][7] < 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        for (int i = 0; i < 6; i++) {
            byte imgIdx = frameTable[frame][i];
            if ((imgIdx != 0) && (spriteImages[imgIdx] != null)) {
                if (transform == 0) {
                    dg.drawImage(spriteImages[imgIdx], spriteOffsetX[imgIdx] + px, -spriteOffsetY[imgIdx] + py, 0, 0);
                } else {
                    // Mirrored images are placed from the right: x = px - width - offsetX, the
                    // reflection of px + offsetX.
                    dg.drawImage(spriteImages[imgIdx], -spriteImages[imgIdx].getWidth() - spriteOffsetX[imgIdx] + px, -spriteOffsetY[imgIdx] + py, 0, transform);
                }
            }
        }
        if (spriteType == 0) {
            spriteTypes[spriteType][6] = frameTable[frame][6];
        }
    }

    /**
     * Fills the screen with the level colour, as the low-quality path does.
     */
    private final void fillBackground(Graphics g) {
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * A tile with no built image is skipped.
     */
    private final void drawTile(Graphics g, int index, int x, int y) {
        if (tileImages[index] != null) {
            g.drawImage(tileImages[index], x + imageOffsetX[index], y + imageOffsetY[index], 20);
        }
    }

    /**
     * reuseLoaded reuses the loaded images and only respawns objects, restoring the save when
     * restoreGame is set. Otherwise a full load runs behind a progress bar. newGame wipes progress
     * first.
     */
    private final void startLevel(boolean reuseLoaded, boolean restoreGame, boolean newGame) {
        // Any sound is stopped and the menu music released before loading.
        stopSound();
        menuMusic = null;
        loading = true;
        if (reuseLoaded) {
            loadLevel(currentLevel, true, restoreGame);
            loading = false;
            running = true;
            return;
        }
        barImage = null;
        frameImage = null;
        menuBackground = null;
        boolean[] pauseFlag = new boolean[2];
        // The progress bar shows the level label. Only logoImage is still set when passed, and it
        // is released right after.
        GameUi.setupProgress(300L, 8986624, 0, 0, screenHeight - GameUi.getFontHeight() - 10, screenWidth, GameUi.getFontHeight() + 10, logoImage, barImage, frameImage, new StringBuffer("УРОВЕНЬ ").append(Integer.toString(currentLevel)).toString(), pauseFlag);
        logoImage = null;
        if (newGame) {
            resetGame(true);
        }
        loadLevel(currentLevel, false, restoreGame);
        try {
            digitsImage = Image.createImage("/d.png");
        } catch (IOException e) {
        }
        GameUi.advanceProgress(1L);
        GameUi.advanceProgress(1L);
        // Pause panel items, in the order of runOptionsMenu's choice numbers 0-6.
        String[] menuItems = new String[]{"ПРОДОЛЖИТЬ",
                "ЗВУК ВЫКЛ",
                "СОХРАНИТЬ",
                "ЗАГРУЗИТЬ",
                "ПЕРЕЗАПУСК",
                "МЕНЮ",
                "ВЫХОД"};
        if (soundEnabled) {
            menuItems[1] = "ЗВУК ВКЛ";
        }
        int panelH;
        if (screenHeight < 110) {
            // The panel height fits the items plus one or two rows. With a 12 px font and seven
            // items it is 16 * 9 = 144 px, or 14 * 8 = 112 on short screens.
            panelH = (GameUi.getFontHeight() + 2) * (menuItems.length + 1);
        } else {
            panelH = (GameUi.getFontHeight() + 4) * (menuItems.length + 2);
        }
        int panelW = screenWidth < 110 ? 65 : 90;
        // Panel background tile: 119 on levels 1-3 when it was built, 102 up to level 6, and 44
        // after.
        int panelTile = currentLevel <= 3 && tileImages[119] != null ? 119 : currentLevel <= 6 ? 102 : 44;
        GameUi.setupPanel(centerX - (panelW >> 1), centerY - (panelH >> 1), panelW, panelH, menuItems, tileImages[panelTile], 0, 0, 16776960, 0);
        GameUi.advanceProgress(1L);
        GameUi.clearProgress();
        running = true;
        loading = false;
    }

    /**
     * Loads one level. Both paths copy its 534-byte record from ll. The reuse path only respawns
     * objects and restores the save when asked. The full path builds the needed tile and sprite
     * images, the tile map from structure blocks, the sprite table and the animation frames, then
     * restores or autosaves.
     */
    private final void loadLevel(int level, boolean reuseLoaded, boolean restoreGame) {
        itemCount = 0;
        pickupTimer = 0;
        flyTimer = 0;
        grabbedSprite = -1;
        blinkTimer = 0;
        blinkOn = true;
        spawnedIndex = 0;
        alive = true;
        playerState = 3;
        // Flight steps for the HUD animations, fixed by the screen size.
        flyDx = (centerX - 10) / flyDuration;
        flyDy = -centerY / flyDuration;
        pickupDx = -(centerX - 10) / pickupDuration;
        pickupDy = -(centerY - 10) / pickupDuration;
        collision = null;
        // The record for level n starts at 1 + (n - 1) * 534. Bytes 0-1 hold the map size minus
        // one, 2 the world, 3-8 the colours, 9-10 the start cell, 12-143 the 44 object triples
        // (column, row, type) and 144-533 the 130 structure triples.
        byte[] buffer = GameUi.loadResource("ll", 1 + (level + 1) * 178 * 3);
        levelData = new byte[534];
        levelCount = buffer[0];
        // copy this level's 534-byte record
        int i = 0;
        for (int levelDataOffset = 1 + (level - 1) * 534; i < 534; ++i, ++levelDataOffset) {
            levelData[i] = buffer[levelDataOffset];
        }

        worldType = levelData[2];
        // The reuse path keeps images and the map. Score and lives return to the values kept on
        // entering the level.
        if (reuseLoaded) {
            totalScore = levelScore;
            lives = livesBackup;
            spawnLevelObjects(restoreGame);
            if (restoreGame) {
                loadGame();
            }
            return;
        }
        GameUi.advanceProgress(1L);
        neededTypes = new boolean[]{true,
                false,
                false,
                false,
                true,
                false};
        neededTiles = new boolean[146];
        for (int t = 0; t < 146; ++t) {
            neededTiles[t] = false;
        }

        if (worldType == 1) {
            neededTiles[105] = true;
            neededTiles[106] = true;
        }
        spriteScanLimit = 0;
        itemTotal = 0;
        // First pass over the objects: marks the images to load, counts items into itemTotal and
        // records the last enemy index in spriteScanLimit.
        for (int s = 1, k = 12; s < 45; ++s, k += 3) {
            byte spriteType;
            if ((spriteType = levelData[k + 2]) == 6) {
                neededTiles[144] = true;
            } else if ((spriteType >= 11) && (spriteType <= 15)) {
                neededTiles[spriteType + 128] = true;
                neededTiles[145] = true;
                itemTotal++;
            } else if ((spriteType > 0) && (spriteType < 6)) {
                // In low memory mode, levels 2, 7 and 8 use fewer enemy image sets.
                // spawnLevelObjects applies the same swap, so spawned types match the loaded
                // images.
                if (lowMemory) {
                    if (currentLevel == 2) {
                        spriteType = 1;
                    }
                    if (currentLevel == 7) {
                        spriteType = 3;
                    }
                    if (currentLevel == 8) {
                        spriteType = 3;
                    }
                }
                neededTypes[spriteType] = true;
                spriteScanLimit = s;
            }
        }

        // 93 sprite image slots. Table records are 6 bytes: source x, source y, width, height,
        // then draw offsets x and y.
        spriteImages = new Image[93];
        spriteOffsetX = new byte[93];
        spriteOffsetY = new byte[93];
        spriteTable = GameUi.loadResource("cu", 558);

        GameUi.advanceProgress(1L);
        // Zeroing byte 2 (the width) of records 34-41 stops loadSpriteImages from building them.
        // They are aliased to other images below.
        spriteTable[206] = 0;
        spriteTable[212] = 0;
        spriteTable[218] = 0;
        spriteTable[224] = 0;
        spriteTable[230] = 0;
        spriteTable[236] = 0;
        spriteTable[242] = 0;
        spriteTable[248] = 0;

        // Low quality also zeroes the widths of records 10-15, 46, 52, 53, 56, 59, 63, 77, 78, 85,
        // 87, 88 and 91. Frames that need one of them as their first or second part become empty
        // and are skipped.
        if (!fancyGraphics) {
            spriteTable[62] = 0;
            spriteTable[68] = 0;
            spriteTable[74] = 0;
            spriteTable[80] = 0;
            spriteTable[86] = 0;
            spriteTable[92] = 0;
            spriteTable[464] = 0;
            spriteTable[470] = 0;
            spriteTable[314] = 0;
            spriteTable[320] = 0;
            spriteTable[338] = 0;
            spriteTable[512] = 0;
            spriteTable[530] = 0;
            spriteTable[548] = 0;
            spriteTable[356] = 0;
            spriteTable[380] = 0;
            spriteTable[524] = 0;
            spriteTable[278] = 0;
        }
        // Images 83-92 are cut from the sheet named in record 82, then images 1-41 from the sheet
        // named in record 0.
        loadSpriteImages(82, 92);
        loadSpriteImages(0, 41);
        // Slots 34-41 reuse images already built instead of having their own.
        spriteImages[34] = spriteImages[26];
        spriteImages[35] = spriteImages[2];
        spriteImages[36] = spriteImages[1];
        spriteImages[37] = spriteImages[26];
        spriteImages[38] = spriteImages[20];
        spriteImages[39] = spriteImages[29];
        spriteImages[40] = spriteImages[25];
        spriteImages[41] = spriteImages[3];

        mapCols = unsignedByte(levelData[0]) + 1;
        mapRows = unsignedByte(levelData[1]) + 1;
        bgRed = unsignedByte(levelData[3]);
        bgGreen = unsignedByte(levelData[4]);
        bgBlue = unsignedByte(levelData[5]);
        fadeRed = unsignedByte(levelData[6]);
        fadeGreen = unsignedByte(levelData[7]);
        fadeBlue = unsignedByte(levelData[8]);
        // Low quality averages the two colours, so 200 and 100 give 150.
        if (!fancyGraphics) {
            bgRed = (bgRed + fadeRed) >> 1;
            bgGreen = (bgGreen + fadeGreen) >> 1;
            bgBlue = (bgBlue + fadeBlue) >> 1;
        }

        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        visibleCols = screenWidth / tileWidth;
        visibleRows = screenHeight / tileHeight;
        tiles = new byte[mapRows][];
        for (int r = 0; r < mapRows; r++) {
            tiles[r] = new byte[mapCols];
            for (int c = 0; c < mapCols; c++) {
                tiles[r][c] = 0;
            }
        }
        GameUi.advanceProgress(1L);
        byte[] levelStructures = GameUi.loadResource("obg", 2650);
        crouching = false;
        freeCamera = startWithFreeCamera;
        GameUi.advanceProgress(1L);

        // Start cell: the column from byte 9 and the row counted from the map top by byte 10. It
        // keeps the tile 90 at the start from being taken as the exit.
        int startX = unsignedByte(levelData[9]) * tileWidth + spriteTypes[0][4];
        int startCellX = startX / tileWidth;
        int startY = mapPixelHeight - unsignedByte(levelData[10]) * tileHeight;
        int startCellY = startY / tileHeight;
        // stamp 4x4 structure blocks into the tile map
        for (int z = 0, k = 144; z < 130; ++z, k += 3) {
            int blockCol = unsignedByte(levelData[k]);
            int blockRow = unsignedByte(levelData[k + 1]);
            int blockNumber;
            // Block number 0 marks an unused triple.
            if ((blockNumber = unsignedByte(levelData[k + 2])) == 0) continue;
            int blockStart = (blockNumber - 1) * cellCount;
            // Block rows count down from the top. rowOffset is the map row of the block's top row,
            // and each following block row lies one map row lower.
            int rowOffset = mapRows - blockRow - 1;

            for (int row = 0; row < cellHeight; row++) {
                if ((rowOffset - row < 0)
                        || (rowOffset - row >= mapRows)) continue;
                for (int col = 0; col < cellWidth; col++) {
                    if ((blockCol + col < 0)
                            || (blockCol + col >= mapCols)) continue;
                    // A cell keeps the first nonzero tile stamped into it, and zero entries in a
                    // block leave cells unchanged.
                    if ((tiles[rowOffset - row][blockCol + col] != 0)
                            || (levelStructures[blockStart + row * cellWidth
                            + col] == 0)) continue;
                    int tileIndex = unsignedByte(levelStructures[(blockStart + row * cellWidth + col)]);
                    neededTiles[tileIndex] = true;

                    tiles[rowOffset - row][blockCol + col] = (byte) tileIndex;
                    // A tile 90 within 3 cells of the start on both axes is skipped. Any other one
                    // sets the goal, with the last one stamped winning.
                    if ((tileIndex != 90)
                            || ((abs(blockCol + col - startCellX) < 3)
                            && (abs(rowOffset - row - startCellY) < 3))) continue;
                    goalCol = (blockCol + col);
                    goalRow = (rowOffset - row);
                }
            }
        }
        GameUi.advanceProgress(1L);

        tileImages = new Image[146];
        imageOffsetX = new byte[146];
        imageOffsetY = new byte[146];
        sheetImage = null;
        // Each world has a tile table ccN and two sheets, lN0 and lN1. Tiles deferred by the first
        // sheet are cut from the second.
        tileTable = GameUi.loadResource(new StringBuffer("cc").append(Integer.toString(worldType)).toString(), 876);
        GameUi.advanceProgress(1L);
        for (int v = 0; v < 146; v++) {
            tileImages[v] = null;
            imageOffsetX[v] = 0;
            imageOffsetY[v] = 0;
        }
        for (byte b = 0; b <= 1; b++) {
            try {
                sheetImage = Image.createImage(new StringBuffer("/l").append(Integer.toString(worldType)).append(Integer.toString(b)).append(".png").toString());
            } catch (IOException e) {
                sheetImage = null;
            }
            loadTileImages(32, 129, false);
            sheetImage = null;
        }

        // Enemy image sets: type 2 uses 42-56, type 1 uses 69-81 and type 3 uses 57-68, each set
        // beginning with its sheet record.
        if (neededTypes[2]) {
            loadSpriteImages(42, 56);
        }
        if (neededTypes[1]) {
            loadSpriteImages(69, 81);
        }
        if (neededTypes[3]) {
            loadSpriteImages(57, 68);
        }
        neededTypes = null;
        spriteTable = null;

        try {
            sheetImage = Image.createImage("/as.png");
        } catch (IOException e) {
            sheetImage = null;
        }
        // Shared tiles from as.png are always cut: 45-47 for types 8-10 and 139-145 for items, the
        // pickup and the pedestal. World 0 adds 133-135, and other worlds add 136-138 and 130-132.
        loadTileImages(45, 47, true);
        loadTileImages(139, 145, true);
        if (worldType == 0) {
            try {
                sheetImage = Image.createImage("/os.png");
            } catch (IOException e) {
                sheetImage = null;
            }
            loadTileImages(133, 135, true);
            GameUi.advanceProgress(3L);
            sheetImage = null;
        } else {
            try {
                sheetImage = Image.createImage("/is.png");
            } catch (IOException e) {
                sheetImage = null;
            }
            loadTileImages(136, 138, true);
            sheetImage = null;
            try {
                sheetImage = Image.createImage("/fs.png");
            } catch (IOException e) {
                sheetImage = null;
            }
            loadTileImages(130, 132, true);
            sheetImage = null;
        }
        tileTable = null;
        neededTiles = null;
        sheetImage = null;
        // A new sprite table for the level, which spawnLevelObjects fills.
        sprites = new int[maxSprites][];
        lastHitTime = new long[maxSprites];
        for (int v = 0; v < maxSprites; v++) {
            sprites[v] = new int[18];
        }
        spawnLevelObjects(restoreGame);

        levelData = null;
        // 87 frames of six image bytes each are read from ca.
        byte[] frameData = GameUi.loadResource("ca", 522);
        GameUi.advanceProgress(1L);
        frameTable = new byte[88][];
        int fi = 0;
        int foff = 0;
        while (fi < 87) {
            frameTable[fi] = new byte[7];
            byte maxBelow = 0;
            for (int fp = 0; fp < 6; fp++) {
                byte fimg = frameData[foff + fp];
                // A part whose image was not built becomes 0. If part 0 or part 1 was not built,
                // the whole frame is marked empty.
                frameTable[fi][fp] = spriteImages[fimg] == null ? (byte) 0 : fimg;
                if ((spriteImages[fimg] == null) && (fp < 2)
                        && (fimg > 0)) {
                    frameTable[fi][0] = 0;
                }
                if ((fimg > 0) && (spriteImages[fimg] != null)
                        && (spriteOffsetY[fimg] > maxBelow)) {
                    maxBelow = spriteOffsetY[fimg];
                }
            }
            // The frame height is the largest offsetY among its parts, reduced by 10 for frames
            // 0-5 (idle and walk).
            if (fi < 6) {
                maxBelow -= 10;
            }
            frameTable[fi][6] = maxBelow;

            fi++;
            foff += 6;
        }
        GameUi.advanceProgress(1L);

        // A restored game also reloads the options. A fresh start autosaves at once, so Continue
        // can reach the start of the level.
        if (restoreGame) {
            loadOptions();
            loadGame();
        } else {
            saveGame(true);
        }
        GameUi.ensureAssets();
    }

    /**
     * Resets every slot except the player's, rebuilds the collision grid, places the player at the
     * start cell and spawns the level objects. It then turns solid tiles into collision values and
     * drops enemies onto the ground. It needs levelData, so both loadLevel paths call it before
     * that data is released.
     */
    private final void spawnLevelObjects(boolean restoreGame) {
        int arrowPhase = 0;
        for (int i = 1; i < maxSprites; i++) {
            sprites[i][0] = -1;
        }
        byte[] heights = GameUi.loadResource("pl", 17);
        collision = new byte[mapRows][];
        for (int row = 0; row < mapRows; row++) {
            collision[row] = new byte[mapCols];
            for (int col = 0; col < mapCols; col++) {
                collision[row][col] = 0;
            }
        }
        sprites[0][0] = 0;
        // The start x is the cell's left edge plus the left extent, and y is counted down from the
        // map top by byte 10.
        sprites[0][1] = (unsignedByte(levelData[9])
                * tileWidth + spriteTypes[0][4]);
        sprites[0][2] = (mapPixelHeight - unsignedByte(levelData[10])
                * tileHeight);
        sprites[0][3] = spriteTypes[0][3];
        sprites[0][4] = 0;
        sprites[0][5] = 0;
        sprites[0][6] = 0;
        sprites[0][7] = 1;
        sprites[0][8] = 0;
        sprites[0][9] = -1;
        sprites[0][10] = sprites[0][1] / tileWidth;
        sprites[0][11] = sprites[0][2] / tileHeight;
        // On the highest unlocked level, score and lives come from the values saved when that
        // level was unlocked.
        if (currentLevel == unlockedLevel) {
            totalScore = bestTotalScore;
            lives = bestLives;
        }
        changeHealth(0);
        updateScore(0L);
        setSpriteState(0, 1, 3);
        cameraX = -1;
        cameraY = -1;
        startCol = 0;
        startRow = 0;
        scrollCamera(mapPixelWidth, mapPixelHeight);

        for (int i = 1, k = 12; i < 45; i++, k += 3) {
            // Types 6 and up spawn at their cell, and enemies spawn lower by their column-1 step
            // (0 for types 1-3). A fresh type-9 block makes its cell solid with heights[6]; when
            // restoring, loadGame does that instead.
            if (levelData[k + 2] >= 6) {
                int idx = spawnSprite(levelData[k + 2], unsignedByte(levelData[k]) * tileWidth, mapPixelHeight - unsignedByte(levelData[k + 1]) * tileHeight);
                if ((!restoreGame) && (levelData[k + 2] == 9)) {
                    collision[sprites[idx][11]][sprites[idx][10]] = heights[6];
                }
                // Type-7 objects get phases 0, 25, 50 and so on, so they run out of step with each
                // other.
                if (levelData[k + 2] == 7) {
                    sprites[idx][7] = arrowPhase;
                    arrowPhase += 25;
                }
            } else if (levelData[k + 2] != 0) {
                if (lowMemory) {
                    if (currentLevel == 2) {
                        levelData[k + 2] = 1;
                    }
                    if (currentLevel == 7) {
                        levelData[k + 2] = 3;
                    }
                    if (currentLevel == 8) {
                        levelData[k + 2] = 3;
                    }
                }
                spawnSprite(levelData[k + 2], unsignedByte(levelData[k]) * tileWidth, mapPixelHeight - unsignedByte(
                        levelData[k + 1]) * tileHeight - spriteTypes[levelData[k + 2]][1]);
            }
        }

        // The exit sprite sits at the goal cell found while stamping.
        spawnSprite(21, goalCol * tileWidth, (goalRow + 1) * tileHeight);
        GameUi.advanceProgress(1L);
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int type;
                // Tiles 32-48 take their collision value from pl at index type - 32. Tiles 124 and
                // 125 are solid with heights[6] and also spawn types 16 and 17.
                if ((type = tiles[row][col]) >= 32 && type < 49) {
                    collision[row][col] = heights[(type - 32)];
                }
                if ((type == 124) || (type == 125)) {
                    collision[row][col] = heights[6];
                    spawnSprite(type - 108, col * tileWidth, (row + 1) * tileHeight);
                }
            }
        }
        // drop enemies onto the ground without taking damage
        boolean savedInvincible = invincible;
        invincible = true;
        for (int i = 0; i <= spriteScanLimit; i++) {
            if ((sprites[i][0] >= 0) && (sprites[i][0] < 6)) {
                // A downward speed of the whole map height lets one updateSprite call scan every
                // row below and land the sprite on the first top. Slot 0 is included, and
                // invincibility keeps that fall from costing health.
                sprites[i][8] = -mapPixelHeight;
                sprites[i][9] = -1;
                updateSprite(i);
            }
        }
        invincible = savedInvincible;
        GameUi.advanceProgress(1L);
    }

    /**
     * Record startIndex names the sheet file through its byte 5 (u<n>.png). Records startIndex + 1
     * to endIndex are cut from that sheet into new images filled with 0x00FFFFFF. A zero width or
     * height leaves the slot null, and if the sheet cannot be opened nothing is built.
     */
    private final void loadSpriteImages(int startIndex, int endIndex) {
        sheetImage = null;
        int recordIndex;
        int recordOffset;
        try {
            sheetImage = Image.createImage(
                    new StringBuffer("/u").append(
                            Integer.toString(unsignedByte(spriteTable[startIndex * 6 + 5]))).append(".png").toString());
            recordIndex = startIndex + 1;
            recordOffset = (startIndex + 1) * 6;
        } catch (IOException e) {
            sheetImage = null;
            return;
        }
        while (recordIndex <= endIndex) {
            int spriteWidth = unsignedByte(spriteTable[(recordOffset + 2)]);
            int spriteHeight = unsignedByte(spriteTable[(recordOffset + 3)]);
            spriteOffsetX[recordIndex] = spriteTable[(recordOffset + 4)];
            spriteOffsetY[recordIndex] = spriteTable[(recordOffset + 5)];
            if ((spriteWidth > 0) && (spriteHeight > 0)) {
                spriteImages[recordIndex] = DirectUtils.createImage(spriteWidth, spriteHeight, 16777215);
                Graphics g = spriteImages[recordIndex].getGraphics();
                g.drawImage(
                        sheetImage,
                        -unsignedByte(spriteTable[recordOffset]),
                        -unsignedByte(spriteTable[(recordOffset + 1)]), 20);
            } else {
                spriteImages[recordIndex] = null;
            }
            GameUi.advanceProgress(1L);
            recordIndex++;
            recordOffset += 6;
        }
        sheetImage = null;
    }

    /**
     * tileTable records are 6 bytes, the first one for tile 32. Cuts tiles not yet built from
     * sheetImage, either the needed ones or every one when eager.
     */
    private void loadTileImages(int startIndex, int endIndex, boolean eager) {
        // Without a table or a sheet nothing is cut. Otherwise the progress bar advances once for
        // every index, whether or not the tile is built.
        if ((tileTable == null) || (sheetImage == null)) {
            return;
        }

        int recordOffset = (startIndex - 32) * 6;
        for (int i = startIndex; i <= endIndex; i++) {
            if ((tileImages[i] == null) && ((neededTiles[i]) || (eager))) {
                int spriteX = unsignedByte(tileTable[recordOffset]);
                int spriteY = unsignedByte(tileTable[(recordOffset + 1)]);
                int spriteWidth = unsignedByte(tileTable[(recordOffset + 2)]);
                int spriteHeight = unsignedByte(tileTable[(recordOffset + 3)]);

                // a set high bit defers the tile to the next sheet
                if (spriteX >= 128) {
                    // Clearing the flag in the loaded table lets the next pass take the tile.
                    // tileTable is reloaded for every level, so the flag is back next time.
                    tileTable[recordOffset] = ((byte) (spriteX - 128));
                } else {
                    imageOffsetX[i] = tileTable[(recordOffset + 4)];
                    imageOffsetY[i] = tileTable[(recordOffset + 5)];
                    if ((spriteWidth > 0) && (spriteHeight > 0)) {
                        tileImages[i] = DirectUtils.createImage(spriteWidth, spriteHeight, 16777215);
                        Graphics g = tileImages[i].getGraphics();
                        g.drawImage(sheetImage, -spriteX, -spriteY, 20);
                    } else {
                        tileImages[i] = null;
                    }
                }
            }
            GameUi.advanceProgress(1L);
            recordOffset += 6;
        }
    }

    private static int abs(int n) {
        return n >= 0 ? n : -n;
    }

    /**
     * Reads a byte as 0-255: -1 becomes 255 and -128 becomes 128.
     */
    private static int unsignedByte(byte n) {
        return n >= 0 ? n : 256 + n;
    }
}
