import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so it is shared by every instance of the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	/**
	 * Palette blocks read by loadPalette; null until that read runs.
	 */
	private static byte[][] frameData;
	/**
	 * Blocks per style, read by loadStyles. Block 0 holds a palette index and source colours, and
	 * each later block holds replacement colours of the same size.
	 */
	private static byte[][][] mapLayers;
	private static byte[] buffer;
	private static byte[] tileFlags;
	/**
	 * writeInt appends here and advances this by 4 per call.
	 */
	private static int bufferPos;
	private static int chunkStart;
	/**
	 * Lookup table for crc32; null until initCrcTable fills it.
	 */
	private static int[] costs;
	public static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
			0, 0, 0, 0, 8, 3, 0, 0, 0 };
	public static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	private static char[] textChars;
	private static int imageIndex;
	private static int charCount;
	private static int glyphCount;
	private static byte phase;
	private static short[] cardSlots;
	private static short[] cardValues;
	private static short[] bufferA;
	private static short[] bufferB;
	private static short[] blockIds;
	private static Image[] glyphImages;
	private static int ascent;
	private static int lineHeight;
	public static int[][] cellTable;
	public static int[][] flagMap;
	public static int[] counterBox = new int[1];
	public static int[] counters = new int[1];
	public static int activeLayer;
	public static int eventCount;
	private static int elapsedTicks;
	private static boolean paused = false;
	public static boolean musicStarted = false;
	private static int codeValue = 0;
	private static int codeDigits = 0;
	private static int codeModulus;
	public static boolean cheatEnabled = false;
	public static boolean demoMode = false;
	public static int clearColor;
	private static boolean dirty = false;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	private static short[][] cellMap = new short[30][4];
	private static byte clipCount = 0;
	private static short animOffset;
	private static short canvasHeight;
	private static short offsetX2;
	private static short offsetY2;
	private static boolean soundOn;
	private static int frameCounter;
	private static int pendingDy;
	private static int imageCount;
	private static short[][] enemyPaths;
	public static Image[] frameImages;
	public static short[][] frameData2;
	public static short shapeOffset;
	public static int[][] animTable;
	public static short[] blockTypes;
	public static byte mapHeight;
	public static byte mapWidth;
	public static int offsetX;
	public static int offsetY;
	public static int originX = 0;
	public static int originY = 0;
	private static int viewWidth = 132;
	private static int viewHeight = 176;
	private static int deltaX = 0;
	private static int deltaY = 0;
	private static int boundsRight = 132;
	private static int bottomY = 176;
	private static byte currentScreen = -1;
	public static short[] blockedCells = null;
	private static int currentTrack = -1;
	private static int lastSelect = -1;
	/**
	 * players, playerLoaded and keyBuffer all have 21 entries and must stay the same length.
	 */
	private static Player[] players = new Player[21];
	private static boolean[] playerLoaded = new boolean[21];
	private static byte[] keyBuffer = new byte[21];
	public static int currentDevice = -1;
	public static boolean deviceActive = false;
	private static char[] punctuation = { '.', ',', ';', ':', '?', '!' };
	private static char charMin;
	private static char charMax;
	private static short[][] glyphCache;
	private static int cacheCount;
	private static short[][] cacheEntries;
	private static byte[] saveData;
	private static byte lineWidthLimit;
	private static short[][] frameTable;
	private static byte[] levelData;
	public static byte gameMode2;
	private static short[][] itemTable;
	private static short[][][] sceneTable;
	private static short sceneStackTop;
	private static short[] bestList;
	private static short[] bonusCells;
	private static short[][] currentScene;
	private static int cooldownTimer;
	private static int cursorIndex;
	private static boolean needsRedraw;
	private static boolean canAct;
	private static int lastCursor = -1;
	public static RecordStore recordStore = null;
	public static GameCanvas instance;
	private static Display display;
	public static int gameState;
	private static boolean introFlag = true;
	private static boolean hintFlag = true;
	private static long lastTick;
	/**
	 * Captured during class initialization, not when a game starts.
	 */
	private static long frameTime = System.currentTimeMillis();
	public static boolean fullScreen = false;
	private static boolean stateChanged = false;
	public static Random random;
	private static boolean loaded2;
	private static boolean menuLocked;
	private static boolean exitOpen;
	public static boolean bonusActive = false;
	private static boolean canPlace = true;
	private static byte[] frameSpeeds = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static long elapsed = 0L;
	private static Image bgImage = null;
	private static int[][] menuLayout = { { 2, 200, 0, 0 }, { 3, 200, 0, 0 }, { 0, 200, 0, 0 }, { 1, 200, 0, 0 },
			{ 5, -1, 0, 0 }, { 4, 1000, 0, 0 }, { 6, 1000, 0, 0 } };
	private static int[][] menuLayoutAlt = { { 2, 52, -61 }, { 3, 54, -62 }, { 0, 50, -59 }, { 1, 56, -60 }, { 5, -1 },
			{ 4, -4, -26, 53, 53 }, { 6, 48 } };
	private static byte[] activeFlags;
	private static byte[] cellX;
	private static byte[] cellY;
	private static byte[] cellState;
	private static byte[] cellHealth;
	private static byte[][] unitStats;
	private static byte[] tileIndex;
	public static byte[] cellCounts;
	public static int unitTotal;
	public static int animTick;
	private static Image iconA;
	private static Image bigIcon;
	private static Image bannerImage2;
	private static Image iconRight;
	private static Image iconLeft;
	private static Image cursorImage;
	private static Image background;
	private static int boardX;
	private static int boardY;
	private static int cursorX;
	private static int cursorY;
	private static int cursorTilesX;
	private static int barLeft;
	private static int barTop;
	private static long elapsedTime;
	private static byte cursorMode;
	private static boolean canDown;
	private static boolean actionHeld;
	private static boolean canLeft;
	private static int barWidth;
	private static int anchorX;
	private static int anchorY;
	private static boolean boardLocked;
	private static boolean fastMode;
	private static boolean firstFrame;
	private static boolean debugMode;
	private static int barGap;
	private static int barRight;
	private static int barBottom;
	private static int pendingIndex;
	public static byte[] levelCodes;
	public static int goldCount;
	public static int mapPixelH;
	private static byte[] dataBuffer;
	public static int bonusA;
	public static int bonusB2;
	public static int bonusC;
	public static int bonusCount;
	private static int menuState;
	private static boolean bannerShown;
	private static int levelGroup;
	private static int itemIndex;
	private static boolean listReady;
	private static Image[] menuImages;
	private static boolean isFrozen;
	private static boolean inputLocked;
	private static boolean overlayShown;
	public static boolean gameOver2;
	private static boolean pendingSave;
	public static boolean hasMoved;
	private static boolean quitRequested;
	private static long elapsedA;
	private static long elapsedB;
	private static byte screenState = 1;
	private static boolean refreshPending;
	public static int routeCount;
	public static int[] stopsPerRoute;
	public static int[] routeColors;
	public static byte[][][] levelMaps;
	public static byte[][][] routePointY;
	public static boolean[][] walkable;
	public static int nameCount;
	public static String[] textLines;
	public static byte[] labelX;
	public static byte[] labelY;
	public static int tileCount;
	public static byte[] tileType;
	public static byte[] tileX;
	public static byte[] introBytes;
	public static int itemTotal;
	public static byte[] cellStates;
	public static byte[] mapBytes;
	public static byte[] pixelData;
	public static int returnX = 0;
	public static int returnY = 0;
	public static int maxGridX = 0;
	public static int maxGridY = 0;
	public static byte[] partyIds = { 5, 2, 3, 4, 6 };
	public static int homeX;
	public static int homeY;
	public static int currentOrderIndex = 0;
	public static int activeMember = 0;
	public static Image[] tileImages;
	public static Image[] iconImages;
	public static Sprite animator;
	public static Sprite cursorSprite;
	public static byte redrawState;
	public static byte menuState2;
	public static int labelWidth = 30;
	public static byte blinkPhase2 = 0;
	public static int enemyCount = 0;
	public static byte direction = 1;
	public static String currentLabel;
	public static byte currentItemCode;
	public static String currentTitle = "";
	private static boolean canSelect;
	public static short[] scoreDigits;
	public static int maxIndex = 1;
	public static byte inputType;
	public static byte inputSide;
	private static byte defaultAction;
	private static int pageNumber;
	private static int scrollOffset;
	private static int gameMode;
	private static boolean cloudVisible;
	private static int bombsTotal;
	private static boolean coinVisible;
	private static int lifeCount;
	private static boolean viewChanged;
	private static byte nextStageState;
	public static byte menuChoice = 0;
	private static short[] titleText;
	private static boolean drawOverlay;
	private static int itemsPerPage;
	private static int levelNo;
	private static byte difficulty;
	private static boolean loaded = false;
	private static Image cornerImage;
	private static Image headerBarImage;
	private static int fadeStep;
	private static int colCount2;
	private static int barX;
	private static int barY;
	private static int ammoLeft;
	private static int gemCount;
	private static int killCount2;
	private static int coinCount;
	private static long scrollTimer2;
	private static Image dialogBackground;
	private static boolean autoMode;
	private static boolean blinkPhase;
	private static int mpBase;
	private static byte[][] trackDefs;
	private static short[] trackDelays;
	private static boolean canPlayTrack = true;
	private static boolean enabledB = true;
	public static boolean hasMeleeUnits;
	public static boolean attackReady;
	public static boolean canAfford;
	public static boolean budgetOver;
	private static int nextScreen;
	public static int maxWaveSeen;
	public static int lastWaveSeen;
	/**
	 * The four queue arrays and labelTexts all have 10 entries; the queues start with -2 in every
	 * slot.
	 */
	private static byte[] queueTypes = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static int[] queueArgs = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static byte[] queueParam1 = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static byte[] queueParam2 = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static String[] labelTexts = { "", "", "", "", "", "", "", "", "", "" };
	private static int loopIndex = 0;
	private static int money;
	private static int defense;
	private static int morale;
	private static int energy;
	private static int killCount;
	private static int comboA;
	private static int armyPower;
	private static int currentYear;
	private static int comboB;
	private static int currentWeek;
	private static long tickAccumulator;
	private static int selectedSlot;
	private static int baseY;
	private static int pauseTicks2;
	private static long timeStamp;
	private static int ammo;
	private static int bonusB;
	private static int bonusPointsC;
	private static int armor;
	private static int chainCount;
	private static int alertLevel;
	private static int hitCount;
	private static int difficultyLevel;
	private static int spareA;
	private static int lastTier;
	private static boolean chainActive;
	private static int cycleLength;
	private static int baseBonus;
	private static int activeCount2;
	private static int[] cooldowns = { 0, 0, 0, 0, 6 };
	private static int[] stunTimers = { 0, 0, 0, 0, 0 };
	private static short[] attackPower = { -5, 5, 2, 4, 6 };
	private static byte[] attackType = { 1, 0, 1, 1, 0 };
	private static byte[] unitChance = { 1, 0, 1, 1, 0 };
	private static byte[] guarded = { 0, 0, 0, 0, 0 };
	private static short[] costsTable = { 10, 20, 20, 40, 2 };
	private static int[] poisonTimers = { 0, 0, 0, 0, 0 };
	private static int[] curseTimers = { 0, 0, 0, 0, 0 };
	private static int[] skillIds = { 5, 2, 3, 4, 6 };
	private static int[] secondaryIds = { 6, 4, 3, 2, 5 };
	private static int[] counters2 = { 0, 0, 0, 0, 0 };
	private static byte[] resetTimes = { 3, 1, 25, 4, 12 };
	private static int[] moveTimers = { 5, 2, 3, 4, 6 };
	private static byte[] statusFlags = { 64, 16, 64, 20, 64 };
	private static int lastAttackA;
	private static int lastAttackB;
	private static int extraScore;
	private static int[] enemyX;
	private static int[] enemyY;
	private static byte[] enemySpeed;
	private static long enemyTimer;
	private static Sprite enemySprite;
	private static int[] bubbleX;
	private static int[] bubbleY;
	private static byte[] bubbleSpeed;
	private static long bubbleTimer;
	private static Sprite[] bubbleSprites;
	private static byte hudFlags = 0;
	private static Sprite[] blockSprites;
	private static byte[] blockCellX;
	private static byte[] blockCellY;
	private static Image panelImageA;
	private static Image panelImageB;
	private static Sprite targetSprite;
	private static int iconIdA;
	private static int iconIdB;
	private static int iconCounter;
	private static int unlockIconId;
	private static int extraIconId;
	private static int iconLastId;
	private static int iconSlotIndex;
	private static boolean clearScreen;
	private static boolean clearAll;
	private static byte pendingClear = 0;
	private static Image healthIconFull;
	private static Image healthIconGood;
	private static Image healthIconMid;
	private static Image healthIconLow;
	private static Image coinIcon;
	private static Image goldIcon;
	private static Image goldDownIcon;
	private static Image iconLarge;
	private static Image defaultImage;
	public static Image currentImage;
	public static int cursorFrame;
	private static int lastCode;
	private static boolean introDone;
	private static short[] separatorData;
	private static short[] commaData;
	private static boolean hudVisible;
	private static long hudTimer;
	private static Image imgFocus;
	private static Image imgHover;
	private static Image imgPress;
	private static Image imgAlt;
	private static Image tabIcon;
	private static Image attackIcon;
	private static Image imgSub;
	private static Image defendIcon;
	private static Image slotIcon;
	private static Image fireIcon;
	private static Image iceIcon;
	private static Image poisonIcon;
	private static Image healIcon;
	private static Image imgMark;
	private static Image listIcon;
	private static Image infoIcon;
	private static Image cancelIcon;
	private static Image confirmIcon;
	private static Image backIcon;
	private static Image downIcon;
	private static boolean gameOver;
	private static boolean bannerHidden;
	private static boolean hasTarget;
	private static int blinkTimer;
	private static int blinkCount;
	private static Image[] buttonIcons;
	private static int dpadSelected;
	private static Image menuImageA;
	private static Image menuImageB;
	private static Image menuImageC;
	private static Image menuImageD;
	private static Image bannerImage;
	private static boolean iconsVisible;
	private static boolean buildingsOn;
	private static boolean blinkActive;
	private static int scrollPos;
	private static int scrollTimer;
	private static int activeSlots;
	private static Sprite[] unitAnims;
	private static int[] unitIdSlots;
	private static Sprite[] fxAnims;
	private static byte[] fxTimers;
	private static byte spawnTimer;
	private static int liveEnemyCount;
	private static Sprite[] shotAnims;
	private static int[] shotIndexes;
	private static byte[] shotTimers;
	private static byte shotTimer;
	private static int shotsLeft;
	private static Sprite moveAnim;
	private static byte[] lastCells;
	private static byte moveTimer;
	private static Sprite moveFxAnim;
	private static byte hintLevel;
	private static Sprite popupAnim;
	private static int popupX;
	private static int popupY;
	private static short[] popupFrame;
	public static byte introMode;
	private static int[] spawnCells;
	private static int popupCount;
	public static boolean introDone2;
	public static byte menuState3;
	public static byte menuTarget;
	private static int countdownA;
	private static int[] menuItems;
	private static int menuCount;
	private static int[] pendingSlots;
	private static int pendingCount;
	public static long frameAccum = 0L;
	public static int touchX;
	public static int touchY;
	public static boolean storeReady = false;
	private static byte activeCount;
	private static Sprite[] spriteSlots;
	private static int[] spriteOwner;
	private static byte busyCount;
	private static int effectCount;
	private static Sprite[] effectSprites;
	private static byte[][] effectState;
	private static long effectTimer;
	public static int levelIndex;
	public static int currentLevelValue;
	public static int backupLevelValue;
	public static int levelCount;
	public static int savedLevel;
	public static int spawnX;
	public static int spawnY;
	public static int spawnStep;
	public static int startY;
	public static int maxGold;
	public static byte shieldTier;
	public static byte armorTier;
	public static byte moraleWeight;
	public static byte bootTier;
	public static int baseWidth;
	public static int baseHeightLoss;
	public static int foodGain;
	public static int baseCost;
	public static int costDrop;
	public static int costThreshold;
	public static int baseHappiness;
	public static int gemGain;
	public static int baseFunds;
	public static int fundsDrop;
	public static int fundsThreshold;
	public static boolean hasSave;
	public static short lastScore;
	private static Image titleImage;
	private static int titleIconA;
	private static int titleIconB;
	private static int statRowIconA;
	private static int statRowIconB;
	private static int statRowIconC;
	private static int statRowIconD;
	private static int statRowIconE;
	private static int deskIconA;
	private static int deskIconB;
	private static int buttonIconA;
	private static int buttonIconB;
	private static int titleIconC;
	private static int screenPage;
	public static boolean bossActive;
	private static int menuIconId;
	private static int menuItemId;
	private static int scrollCursor;
	private static int menuMode;
	private static Image titleImage2;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int scrollStartX;
	private static int scrollStartY;
	public static int[] cloudX;
	public static int[] cloudY;
	public static int titleSpriteX;
	public static int titleSpriteY;
	public static int menuSpriteX;
	public static int menuSpriteY;
	public static int startSpriteX;
	public static int startSpriteY;
	private static Sprite cloudSprite;
	private static Sprite titleSprite;
	private static Sprite menuSprite;
	private static Sprite logoSprite;
	private static int slideX;
	private static byte slideDirection;
	private static int frameCounter2;
	private static int scrollTarget;
	private static Image logoImage;
	public static byte difficulty2;
	private static int stepDelay;
	private static int slideProgress;
	private static int stepTimer;
	private static Image splashImage;
	public static int delayCounter;
	public static byte menuChoice2;
	public static byte scrollState;
	public static int pointsA;
	public static int mapWidthPx;
	public static int mapHeightPx;
	public static Sprite fishSprite;
	public static Sprite introScene;
	public static Sprite backdropB;
	public static Sprite backdropA;
	public static Image jumpImage;
	public static Image glowImage;
	public static int[] barPositions;
	public static int[] barSpeeds;
	public static int colCount;
	public static int pauseTicks;
	public static Sprite overlayScene;
	public static Sprite transitionScene;
	public static Sprite waveScene;
	public static Sprite bugSprite;
	public static Sprite noteSprite;
	public static int[] ballX;
	public static int[] ballY;
	public static int[] waveOffsetsB;
	public static int[] wormY;
	private static int labelCoinsIndex;
	private static int labelGoldIndex;
	private static int labelSpeedIndex;
	private static int labelTimeIndex;
	private static int labelScoreIndex;
	private static int labelBonusIndex;
	private static int labelWaveIndex;
	private static int labelSlotIndex;
	private static int labelMenuIndex;
	private static int labelShopIndex;
	private static int labelInfoIndex;
	private static int labelHeaderIndex;
	private static int labelFooterIndex;
	private static int labelPanelIndex;
	private static int shopPage;
	private static int shopCursor;
	private static String currentName;
	public static boolean initialized;
	private static int textX;
	private static int textY;
	private static short[] versionText;
	private static int versionY;
	private static int scrollPosition;
	private static Image versionImage;
	private static int splashY;
	private static int drawX;
	private static int drawY;
	private static int drawIndex;
	private static int cycleLength2;
	private static boolean running = true;
	private static long lastPaintTime = 0L;

	// Builds the CRC-32 lookup table once.
	private static final void initCrcTable() {
		// The early return keeps the table from being rebuilt on repeated calls.
		if (costs != null)
			return;
		int i, j;
		int c;
		costs = new int[256];
		for (i = 0; i < 256; i++) {
			c = i;
			j = 8;
			// Runs exactly 8 times, once per bit of the table index, taking the low bit first.
			while (--j >= 0)
				if ((c & 1) != 0)
					c = 0xedb88320 ^ c >>> 1;
				else
					c = c >>> 1;
			costs[i] = c;
		}
	}

	// Loads the palette chunks from /Pal.bin once; each entry is a length-prefixed byte block.
	private static final void loadPalette() {
		// Once a read has set frameData, later calls return at once.
		if (frameData != null)
			return;
		try {
			// The leading slash makes the resource name absolute rather than relative to the
			// package of M.
			DataInputStream dis = new DataInputStream(Class.forName("M")
					.getResourceAsStream("/Pal.bin"));
			// The count is one unsigned byte, 0 to 255. On an empty stream read gives -1, the
			// allocation throws and the catch leaves frameData null, so a later call tries again.
			int count = dis.read();
			frameData = new byte[count][];
			int k, l;
			short a;
			for (int i = 0; i < count; i++) {
				// Block lengths are signed 16-bit, so a block holds at most 32767 bytes; a larger
				// stored value reads as negative and the allocation throws.
				a = dis.readShort();
				frameData[i] = new byte[a];
				l = 0;
				k = a;
				for (; (l = dis.read(frameData[i], l, k)) < k; k -= l)
					;
			}
			dis.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Loads the palette swap styles from /Sty.bin once; the first block of each style holds one extra byte.
	private static final void loadStyles() {
		// Once a read has set mapLayers, later calls return at once.
		if (mapLayers != null)
			return;
		try {
			DataInputStream dis = new DataInputStream(Class.forName("M")
					.getResourceAsStream("/Sty.bin"));
			int i = 0, j, l, n, m, a;
			// The style count, the block count per style and the block size are each a single
			// unsigned byte, so each is at most 255.
			int count = dis.read();
			mapLayers = new byte[count][][];
			for (; i < count; i++) {
				j = dis.read();
				mapLayers[i] = new byte[j][];
				m = dis.read();
				l = 0;
				for (; l < j; l++) {
					n = 0;
					a = m;
					// The first block carries the palette index byte in front of the m colour
					// bytes. With m = 6, two RGB colours, block 0 is 7 bytes and each variant
					// block is 6.
					if (l == 0)
						a++;
					mapLayers[i][l] = new byte[a];
					for (; (n = dis.read(mapLayers[i][l], n, a)) < a; a -= n)
						;
				}
			}
			dis.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// Returns a copy of palette i with colours swapped by the given styles
	// (high byte: style index, low byte: variant; -1 entries are skipped).
	private static byte[] remapPalette(byte i, short[] a) {
		// Working on a copy leaves the stored block unchanged, and the copy leaves out the block's
		// last 4 bytes. loadPalette and loadStyles must have run and i must be a valid palette
		// index, or this throws.
		byte[] b = new byte[frameData[i].length - 4];
		System.arraycopy(frameData[i], 0, b, 0, b.length);
		int k, l, m, n;
		byte[] d, e;
		for (int j = 0; j < a.length; j++)
			if (a[j] != -1) {
				// Each entry packs a style index in the high byte and a variant in the low byte.
				// For example, 0x0203 selects style 2, variant 3, whose colours come from block 4,
				// because block 0 of a style holds the source colours. The masks undo sign
				// extension of the short.
				k = (a[j] >>> 8) & 0xff;
				l = (a[j]) & 0xff;
				d = mapLayers[k][0];
				// Byte 0 of a style's first block names the palette the style was made for; styles
				// for any other palette are skipped.
				if (d[0] != i)
					continue;
				e = mapLayers[k][l + 1];
				// Source colours in block 0 are RGB triples from byte 1 on, while a replacement
				// block holds them from byte 0, hence the copy from m - 1. Entries are applied in
				// order, so a later style, or a later triple of the same style, can match a colour
				// an earlier swap has just written.
				for (m = 1; m < d.length - 1; m += 3)
					for (n = 0; n < b.length; n += 3)
						if (b[n] == d[m] && b[n + 1] == d[m + 1]
								&& b[n + 2] == d[m + 2])
							System.arraycopy(e, m - 1, b, n, 3);
			}
		return b;
	}

	// Appends a big-endian 32-bit value to the buffer.
	private static final void writeInt(long i) {
		// The caller must leave at least 4 free bytes from bufferPos, which moves on by 4. The
		// most significant byte comes first, so 0x12345678 becomes 12 34 56 78. Taking a long lets
		// unsigned values from crc32 pass unchanged; bits above 32 are dropped.
		buffer[bufferPos++] = (byte) ((i >>> 24) & 0xff);
		buffer[bufferPos++] = (byte) ((i >>> 16) & 0xff);
		buffer[bufferPos++] = (byte) ((i >>> 8) & 0xff);
		buffer[bufferPos++] = (byte) ((i) & 0xff);
	}

	/**
	 * Computes the standard CRC-32 of l bytes of d starting at offset a. initCrcTable must have
	 * run first, because the table is read without a null check. With l of 0 the register stays -1
	 * and the result is 0. The standard check string "123456789" gives 0xCBF43926.
	 */
	private static long crc32(byte[] d, int a, int l) {
		int c, i;
		c = -1;
		while (--l >= 0)
			c = costs[(c ^ d[a++]) & 0xff] ^ c >>> 8;
		// Inverting and masking into a long keeps the result non-negative, in 0 to 0xFFFFFFFF, so
		// it can go straight to writeInt without sign extension getting in the way.
		return ~c & 0xffffffffl;
	}

}
