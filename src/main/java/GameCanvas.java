import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static, so it is shared by every instance of the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	/**
	 * Palette blocks read by loadPalette; null until that read runs.
	 */
	private static byte[][] paletteBlocks;
	/**
	 * Blocks per style, read by loadStyles. Block 0 holds a palette index and source colours, and
	 * each later block holds replacement colours of the same size.
	 */
	private static byte[][][] paletteStyles;
	private static byte[] pngBuffer;
	private static byte[] rawFrameBytes;
	/**
	 * writeInt appends here and advances this by 4 per call.
	 */
	private static int bufferPos;
	private static int chunkStart;
	/**
	 * Lookup table for crc32; null until initCrcTable fills it.
	 */
	private static int[] crcTable;
	public static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
			0, 0, 0, 0, 8, 3, 0, 0, 0 };
	public static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	private static char[] textChars;
	private static int imageIndex;
	private static int charCount;
	private static int glyphCount;
	private static byte spaceGlyphWidth;
	private static short[] glyphWidths;
	private static short[] glyphHeights;
	private static short[] glyphSourceX;
	private static short[] glyphSourceY;
	private static short[] glyphBaselineOffsets;
	private static Image[] glyphImages;
	private static int ascent;
	private static int lineHeight;
	public static int[][] commandKeyTable;
	public static int[][] commandRepeatTable;
	public static int[] heldCommands = new int[1];
	public static int[] commandEvents = new int[1];
	public static int heldCommandCount;
	public static int eventCount;
	private static int elapsedTicks;
	private static boolean paused = false;
	public static boolean awaitingTitleKey = false;
	private static int codeValue = 0;
	private static int codeDigits = 0;
	private static int codeModulus;
	public static boolean cheatEnabled = false;
	public static boolean demoMode = false;
	public static int clearColor;
	private static boolean dirty = false;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	private static short[][] clipRects = new short[30][4];
	private static byte clipCount = 0;
	private static short bufferHeight;
	private static short bufferWidth;
	private static short wrapOffsetX;
	private static short wrapOffsetY;
	private static boolean fullRedrawPending;
	private static int pendingDx;
	private static int pendingDy;
	private static int imageCount;
	private static short[][] tileImageInfo;
	public static Image[] frameImages;
	public static short[][] tileShapes;
	public static short shapeOffset;
	public static int[][] tilePatterns;
	public static short[] blockTypes;
	public static byte mapHeight;
	public static byte mapWidth;
	public static int offsetX;
	public static int offsetY;
	public static int originX = 0;
	public static int originY = 0;
	private static int viewWidth = 132;
	private static int viewHeight = 176;
	private static int bufferDrawX = 0;
	private static int bufferDrawY = 0;
	private static int boundsRight = 132;
	private static int bottomY = 176;
	private static byte tileImageStyle = -1;
	public static short[] tileImageColors = null;
	private static int currentTrack = -1;
	private static int queuedTrack = -1;
	/**
	 * players, playerLoaded and playerUseCounts all have 21 entries and must stay the same length.
	 */
	private static Player[] players = new Player[21];
	private static boolean[] playerLoaded = new boolean[21];
	private static byte[] playerUseCounts = new byte[21];
	public static int activePlayerIndex = -1;
	public static boolean playerActive = false;
	private static char[] punctuation = { '.', ',', ';', ':', '?', '!' };
	private static char charMin;
	private static char charMax;
	private static short[][] textRows;
	private static int cacheCount;
	private static short[][] cacheEntries;
	private static byte[] wordWidthCache;
	private static byte spaceAdvance;
	private static short[][] punctuationGlyphs;
	private static byte[] punctuationWidths;
	public static byte gameMode2;
	private static short[][] itemTable;
	private static short[][][] sceneTable;
	private static short sceneStackTop;
	private static short[] sceneHistory;
	private static short[] sceneBackTargets;
	private static short[][] currentScene;
	private static int currentSceneId;
	private static int cursorIndex;
	private static boolean useEnabled;
	private static boolean backEnabled;
	private static int lastCursor = -1;
	public static RecordStore recordStore = null;
	public static GameCanvas instance;
	private static Display display;
	public static int gameState;
	private static boolean loopRunning = true;
	private static boolean repaintEnabled = true;
	private static long lastTick;
	/**
	 * Captured during class initialization, not when a game starts.
	 */
	private static long frameTime = System.currentTimeMillis();
	public static boolean gamePaused = false;
	private static boolean stateChanged = false;
	public static Random random;
	private static boolean infoPanelOpen;
	private static boolean menuLocked;
	private static boolean levelEndPending;
	public static boolean soundEnabled = false;
	private static boolean firstTitleVisit = true;
	private static byte[] selectableTypes = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static long splashElapsed = 0L;
	private static Image bgImage = null;
	private static int[][] defaultCommandRepeatTable = { { 2, 200, 0, 0 }, { 3, 200, 0, 0 }, { 0, 200, 0, 0 }, { 1, 200, 0, 0 },
			{ 5, -1, 0, 0 }, { 4, 1000, 0, 0 }, { 6, 1000, 0, 0 } };
	private static int[][] defaultCommandKeyTable = { { 2, 52, -61 }, { 3, 54, -62 }, { 0, 50, -59 }, { 1, 56, -60 }, { 5, -1 },
			{ 4, -4, -26, 53, 53 }, { 6, 48 } };
	private static byte[] buildingTypes;
	private static byte[] cellX;
	private static byte[] cellY;
	private static byte[] cellState;
	private static byte[] cellHealth;
	private static byte[][] unitStats;
	private static byte[] tileIndex;
	public static byte[] buildingCountByType;
	public static int unitTotal;
	public static int roadCount;
	private static Image cursorCornerImage;
	private static Image arrowUpImage;
	private static Image arrowDownImage;
	private static Image iconRight;
	private static Image iconLeft;
	private static Image cursorImage;
	private static Image blockedMarkerImage;
	private static int cursorScreenX;
	private static int cursorScreenY;
	private static int cursorX;
	private static int cursorY;
	private static int cursorTilesX;
	private static int cursorTilesY;
	private static int cursorTileCode;
	private static long elapsedTime;
	private static byte cursorMode;
	private static boolean cursorCellValid;
	private static boolean itemSelectable;
	private static boolean keepPlacing;
	private static int placingType;
	private static int anchorX;
	private static int anchorY;
	private static boolean canMoveUp;
	private static boolean canMoveDown;
	private static boolean canMoveRight;
	private static boolean canMoveLeft;
	private static int roadLevel;
	private static int cursorOriginX;
	private static int cursorOriginY;
	private static int cursorOriginTile;
	public static byte[] statIndexByTileCode;
	public static int mapWidthInPixels;
	public static int mapPixelH;
	private static byte[] dataBuffer;
	public static int zoneTile24Count;
	public static int zoneTile23Count;
	public static int residentialZoneCount;
	public static int moraleBonus;
	private static int menuState;
	private static boolean canBuyFlag;
	private static int itemCategory;
	private static int itemIndex;
	private static boolean inspectingBuilding;
	private static Image[] itemImages;
	private static boolean levelWon;
	private static boolean landmarkBuilt;
	private static boolean overlayShown;
	public static boolean freePlayMode;
	private static boolean statsScreenOpen;
	public static boolean hasMoved;
	private static boolean specialItemSelected;
	private static long autoModeTimer;
	private static long autoBlinkTimer;
	private static byte infoPanelNeedsFullPaint = 1;
	private static boolean introQueued;
	public static int routeCount;
	public static int[] pathsPerRoute;
	public static int[] routeColors;
	public static byte[][][] routePointX;
	public static byte[][][] routePointY;
	public static boolean[][] walkable;
	public static int nameCount;
	public static String[] textLines;
	public static byte[] labelX;
	public static byte[] labelY;
	public static int markerCount;
	public static byte[] markerTypes;
	public static byte[] markerX;
	public static byte[] markerY;
	public static int locationCount;
	public static byte[] locationIds;
	public static byte[] locationX;
	public static byte[] locationY;
	public static int mapScrollX = 0;
	public static int mapScrollY = 0;
	public static int maxGridX = 0;
	public static int maxGridY = 0;
	public static byte[] partyIds = { 5, 2, 3, 4, 6 };
	public static int targetScrollX;
	public static int targetScrollY;
	public static int currentOrderIndex = 0;
	public static int selectedLocation = 0;
	public static Image[] markerImages;
	public static Image[] iconImages;
	public static Sprite locationSprite;
	public static Sprite cursorSprite;
	public static byte redrawState;
	public static byte mapMenuState;
	public static int labelWidth = 30;
	public static byte characterPanelPage = 0;
	public static int enemyCount = 0;
	public static byte mapFullRedraw = 1;
	public static String currentLabel;
	public static byte currentItemCode;
	public static String currentTrackName = "";
	private static boolean canSelect;
	public static short[] bestScores;
	public static int unlockedLevels = 1;
	public static byte savedResumeFlag;
	public static byte savedFreePlayFlag;
	private static byte selectedLevel;
	private static int pageNumber;
	private static int scrollOffset;
	private static int sceneSetIndex;
	private static boolean cloudVisible;
	private static int bombsTotal;
	private static boolean coinVisible;
	private static int loadingPercent;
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
	private static int textBoxX;
	private static int textBoxTop;
	private static int textBoxWidth;
	private static int textBoxHeight;
	private static int pageTextId;
	private static int autoScrollLine;
	private static int visibleLineCount;
	private static int pageLineCount;
	private static long autoScrollTimer;
	private static Image dialogBackground;
	private static boolean softKeyBlinking;
	private static boolean blinkPhase;
	private static int nextTrackIndex;
	private static byte[][] trackDefs;
	private static short[] trackTextIds;
	private static boolean canPlayTrack = true;
	private static boolean messageQueueBusy = true;
	public static boolean supplyOverflow;
	public static boolean supplyShortage;
	public static boolean chargeShortage;
	public static boolean chargeOverflow;
	private static int savedCursorFrame;
	public static int highestTierAnnounced;
	public static int lastTierAnnounced;
	/**
	 * The four queue arrays and labelTexts all have 10 entries; the queues start with -2 in every
	 * slot.
	 */
	private static byte[] queueTypes = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static int[] queueArgs = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static byte[] queueBannerTypes = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static byte[] queueParam2 = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static String[] labelTexts = { "", "", "", "", "", "", "", "", "", "" };
	private static int queueSlotIndex = 0;
	private static int money;
	private static int cityPopulation;
	private static int morale;
	private static int energy;
	private static int killCount;
	private static int comboA;
	private static int monthlyUpkeep;
	private static int currentYear;
	private static int currentMonth;
	private static int currentWeek;
	private static long tickAccumulator;
	private static int yearsElapsed;
	private static int monthsElapsed;
	private static int weeksElapsed;
	private static long timeStamp;
	private static int monthlyCharge;
	private static int bonusB;
	private static int monthlySupply;
	private static int chargeCapacity;
	private static int storedCharge;
	private static int supplyCapacity;
	private static int storedSupply;
	private static int populationTier;
	private static int highestTier;
	private static int deficitStartWeek;
	private static boolean threeQuartersReported;
	private static int flagLimit;
	private static int freeFlags;
	private static int flagsInUse;
	private static int[] cooldowns = { 0, 0, 0, 0, 6 };
	private static int[] stunTimers = { 0, 0, 0, 0, 0 };
	private static short[] attackPower = { -5, 5, 2, 4, 6 };
	private static byte[] attackType = { 1, 0, 1, 1, 0 };
	private static byte[] unitChance = { 1, 0, 1, 1, 0 };
	private static byte[] guarded = { 0, 0, 0, 0, 0 };
	private static short[] costsTable = { 10, 20, 20, 40, 2 };
	private static int[] guardTimers = { 0, 0, 0, 0, 0 };
	private static int[] curseTimers = { 0, 0, 0, 0, 0 };
	private static int[] skillLevels = { 5, 2, 3, 4, 6 };
	private static int[] secondaryIds = { 6, 4, 3, 2, 5 };
	private static int[] stakedFlags = { 0, 0, 0, 0, 0 };
	private static byte[] resetTimes = { 3, 1, 25, 4, 12 };
	private static int[] moveTimers = { 5, 2, 3, 4, 6 };
	private static byte[] statusFlags = { 64, 16, 64, 20, 64 };
	private static int lastAttackA;
	private static int lastAttackB;
	private static int extraScore;
	private static int[] mapCloudX;
	private static int[] mapCloudY;
	private static byte[] mapCloudSpeed;
	private static long mapCloudTimer;
	private static Sprite mapCloudSprite;
	private static int[] bubbleX;
	private static int[] bubbleY;
	private static byte[] bubbleSpeed;
	private static long bubbleTimer;
	private static Sprite[] bubbleSprites;
	private static byte mapEffectFlags = 0;
	private static Sprite[] blockSprites;
	private static byte[] blockCellX;
	private static byte[] blockCellY;
	private static Image panelImageA;
	private static Image panelImageB;
	private static Sprite loadingBarSprite;
	private static int levelTitleTextId;
	private static int levelSubtitleTextId;
	private static int levelHeaderTextId;
	private static int levelBodyTextId;
	private static int rankTextId;
	private static int loadingLabelTextId;
	private static int loadedLabelTextId;
	private static boolean loadFinished;
	private static boolean returningToMenu;
	private static byte levelScreenPending = 0;
	private static Image moraleIconHigh;
	private static Image moraleIconGood;
	private static Image moraleIconMid;
	private static Image moraleIconLow;
	private static Image coinIcon;
	private static Image goldIcon;
	private static Image goldDownIcon;
	private static Image iconLarge;
	private static Image defaultImage;
	public static Image backButtonIcon;
	public static int statusMessageId;
	private static int backButtonLabelId;
	private static boolean yearDashVisible;
	private static short[] dashText;
	private static short[] commaData;
	private static boolean statusShowsMorale;
	private static long hudTimer;
	private static Image imgFocus;
	private static Image imgHover;
	private static Image imgPress;
	private static Image demolishIcon;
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
	private static Image upIcon;
	private static Image downIcon;
	private static boolean choiceMenuOpen;
	private static boolean choiceMenuExpanded;
	private static boolean confirmBlinking;
	private static int blinkTimer;
	private static int blinkCount;
	private static Image[] buttonIcons;
	private static int dpadSelected;
	private static Image menuImageA;
	private static Image menuImageB;
	private static Image menuImageC;
	private static Image menuImageD;
	private static Image textBoxImage;
	private static boolean textBoxOpen;
	private static boolean textBoxSlideDone;
	private static boolean blinkActive;
	private static int scrollPos;
	private static int textBoxOpenTime;
	private static int activeSlots;
	private static Sprite[] unitAnims;
	private static int[] unitIdSlots;
	private static Sprite[] fxAnims;
	private static byte[] fxTimers;
	private static byte spawnTimer;
	private static int liveShotCount;
	private static Sprite[] shotAnims;
	private static int[] shotIndexes;
	private static byte[] shotTimers;
	private static byte shotTimer;
	private static int shotsLeft;
	private static Sprite moveAnim;
	private static byte[] moveTargetCell;
	private static byte moveTimer;
	private static Sprite moveFxAnim;
	private static byte moveFxTimer;
	private static Sprite popupAnim;
	private static int popupX;
	private static int popupY;
	private static short[] popupFrame;
	public static byte popupRoundsLeft;
	private static int[] popupTargetCells;
	private static int popupTargetCount;
	public static boolean popupHidden;
	public static byte shakeOffsetX;
	public static byte shakeOffsetY;
	private static int shakeCountdown;
	private static int[] shakeTargetTiles;
	private static int shakeTargetCount;
	private static int[] pendingSlots;
	private static int pendingCount;
	public static long frameAccum = 0L;
	public static int cursorJumpX;
	public static int cursorJumpY;
	public static boolean effectsInitialized = false;
	private static byte activeCount;
	private static Sprite[] spriteSlots;
	private static int[] spriteOwner;
	private static byte busyCount;
	private static int effectCount;
	private static Sprite[] effectSprites;
	private static byte[][] effectState;
	private static long effectTimer;
	public static int levelIndex;
	public static int savedGameLevel;
	public static int backupLevelValue;
	public static int levelCount;
	public static int freePlayLevel;
	public static int nextEventWeek;
	public static int eventIntervalWeeks;
	public static int spawnStep;
	public static int startY;
	public static int populationGoal;
	public static byte comboAScoreWeight;
	public static byte killCountScoreWeight;
	public static byte moraleWeight;
	public static byte energyScoreWeight;
	public static int comboABonusInitial;
	public static int comboABonus;
	public static int comboABonusDecayMonth;
	public static int killCountBonusInitial;
	public static int killCountBonus;
	public static int killCountBonusDecayMonth;
	public static int baseHappiness;
	public static int moraleDecayMonth;
	public static int energyBonusInitial;
	public static int energyBonus;
	public static int energyBonusDecayMonth;
	public static boolean hasSave;
	public static short lastScore;
	private static Image titleImage;
	private static int resultWonTextId;
	private static int resultLostTextId;
	private static int resultScoreLabelTextId;
	private static int moraleLabelTextId;
	private static int energyLabelTextId;
	private static int killCountLabelTextId;
	private static int comboALabelTextId;
	private static int resultWonHintTextId;
	private static int resultLostHintTextId;
	private static int resultStatsRightKeyTextId;
	private static int resultStatsLeftKeyTextId;
	private static int resultFirstPageRightKeyTextId;
	private static int screenPage;
	public static boolean helpScreenOpen;
	private static int helpPageTitleTextId;
	private static int helpPageBodyTextId;
	private static int scrollCursor;
	private static int helpPageIndex;
	private static Image titleScreenTitleImage;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int scrollStartX;
	private static int scrollStartY;
	public static int[] cloudX;
	public static int[] cloudY;
	public static int logoSpriteX;
	public static int logoSpriteY;
	public static int firstTitleBubbleX;
	public static int firstTitleBubbleY;
	public static int secondTitleBubbleX;
	public static int secondTitleBubbleY;
	private static Sprite cloudSprite;
	private static Sprite firstTitleBubbleSprite;
	private static Sprite secondTitleBubbleSprite;
	private static Sprite logoSprite;
	private static int slideX;
	private static byte slideDirection;
	private static int titleBlinkCounter;
	private static int scrollTarget;
	private static Image logoImage;
	public static byte titlePhase;
	private static int stepDelay;
	private static int slideTextId;
	private static int stepTimer;
	private static Image splashImage;
	public static int delayCounter;
	public static byte endingSceneIndex;
	public static byte scrollState;
	public static int endingScrollTarget;
	public static int mapWidthPx;
	public static int mapHeightPx;
	public static Sprite endingLeftFlyerSprite;
	public static Sprite endingHeroSprite;
	public static Sprite endingHeroAltPoseSprite;
	public static Sprite endingGatherFlyerSprite;
	public static Image jumpImage;
	public static Image glowImage;
	public static int[] endingFlyerX;
	public static int[] endingFlyerY;
	public static int endingHeroX;
	public static int endingHeroY;
	public static Sprite endingRightFlyerSprite;
	public static Sprite transitionScene;
	public static Sprite endingCloudSprite;
	public static Sprite bugSprite;
	public static Sprite noteSprite;
	public static int[] endingCloudX;
	public static int[] endingCloudY;
	public static int[] bugSpriteX;
	public static int[] bugSpriteY;
	private static int labelCoinsIndex;
	private static int monthlyInflowLabelTextId;
	private static int tradeGainLabelTextId;
	private static int tradeDrainLabelTextId;
	private static int chargeTradeGain;
	private static int supplyTradeGain;
	private static int chargeTradeDrain;
	private static int supplyTradeDrain;
	private static int statsTotalLabelTextId;
	private static int storedLabelTextId;
	private static int populationDemandLabelTextId;
	private static int populationTierLabelTextId;
	private static int labelFooterIndex;
	private static int statsPage;
	private static int statsRowCursor;
	private static int statsColumnCursor;
	private static String currentName;
	public static boolean aboutBoxOpen;
	private static int aboutTitleTextId;
	private static int versionLabelTextId;
	private static short[] versionText;
	private static int aboutBodyTextId;
	private static int scrollPosition;
	private static Image exitSplashImage;
	private static int exitSplashTextId;
	private static int drawX;
	private static int drawY;
	private static int drawIndex;
	private static int cycleLength2;
	private static boolean running = true;
	private static long lastPaintTime = 0L;

	// Builds the CRC-32 lookup table once.
	private static final void initCrcTable() {
		// The early return keeps the table from being rebuilt on repeated calls.
		if (crcTable != null)
			return;
		int i, j;
		int crc;
		crcTable = new int[256];
		for (i = 0; i < 256; i++) {
			crc = i;
			j = 8;
			// Runs exactly 8 times, once per bit of the table index, taking the low bit first.
			while (--j >= 0)
				if ((crc & 1) != 0)
					crc = 0xedb88320 ^ crc >>> 1;
				else
					crc = crc >>> 1;
			crcTable[i] = crc;
		}
	}

	// Loads the palette chunks from /Pal.bin once; each entry is a length-prefixed byte block.
	private static final void loadPalette() {
		// Once a read has set paletteBlocks, later calls return at once.
		if (paletteBlocks != null)
			return;
		try {
			// The leading slash makes the resource name absolute rather than relative to the
			// package of M.
			DataInputStream dis = new DataInputStream(Class.forName("GameMidlet")
					.getResourceAsStream("/Pal.bin"));
			// The count is one unsigned byte, 0 to 255. On an empty stream read gives -1, the
			// allocation throws and the catch leaves paletteBlocks null, so a later call tries again.
			int count = dis.read();
			paletteBlocks = new byte[count][];
			int remaining, offset;
			short length;
			for (int i = 0; i < count; i++) {
				// Block lengths are signed 16-bit, so a block holds at most 32767 bytes; a larger
				// stored value reads as negative and the allocation throws.
				length = dis.readShort();
				paletteBlocks[i] = new byte[length];
				offset = 0;
				remaining = length;
				for (int readCount; (readCount = dis.read(paletteBlocks[i], offset, remaining)) < remaining; remaining -= readCount)
					offset += readCount;
			}
			dis.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Loads the palette swap styles from /Sty.bin once; the first block of each style holds one extra byte.
	private static final void loadStyles() {
		// Once a read has set paletteStyles, later calls return at once.
		if (paletteStyles != null)
			return;
		try {
			DataInputStream dis = new DataInputStream(Class.forName("GameMidlet")
					.getResourceAsStream("/Sty.bin"));
			int i = 0, blockCount, l, offset, blockSize, remaining;
			// The style count, the block count per style and the block size are each a single
			// unsigned byte, so each is at most 255.
			int count = dis.read();
			paletteStyles = new byte[count][][];
			for (; i < count; i++) {
				blockCount = dis.read();
				paletteStyles[i] = new byte[blockCount][];
				blockSize = dis.read();
				l = 0;
				for (; l < blockCount; l++) {
					offset = 0;
					remaining = blockSize;
					// The first block carries the palette index byte in front of the blockSize colour
					// bytes. With blockSize = 6, two RGB colours, block 0 is 7 bytes and each variant
					// block is 6.
					if (l == 0)
						remaining++;
					paletteStyles[i][l] = new byte[remaining];
					for (int readCount; (readCount = dis.read(paletteStyles[i][l], offset, remaining)) < remaining; remaining -= readCount)
						offset += readCount;
				}
			}
			dis.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// Returns a copy of the given palette with colours swapped by the given styles
	// (high byte: style index, low byte: variant; -1 entries are skipped).
	private static byte[] remapPalette(byte palette, short[] entries) {
		// Working on a copy leaves the stored block unchanged, and the copy leaves out the block's
		// last 4 bytes. loadPalette and loadStyles must have run and palette must be a valid palette
		// index, or this throws.
		byte[] colors = new byte[paletteBlocks[palette].length - 4];
		System.arraycopy(paletteBlocks[palette], 0, colors, 0, colors.length);
		int style, variant, m, n;
		byte[] source, replacement;
		for (int j = 0; j < entries.length; j++)
			if (entries[j] != -1) {
				// Each entry packs a style index in the high byte and a variant in the low byte.
				// For example, 0x0203 selects style 2, variant 3, whose colours come from block 4,
				// because block 0 of a style holds the source colours. The masks undo sign
				// extension of the short.
				style = (entries[j] >>> 8) & 0xff;
				variant = (entries[j]) & 0xff;
				source = paletteStyles[style][0];
				// Byte 0 of a style's first block names the palette the style was made for; styles
				// for any other palette are skipped.
				if (source[0] != palette)
					continue;
				replacement = paletteStyles[style][variant + 1];
				// Source colours in block 0 are RGB triples from byte 1 on, while a replacement
				// block holds them from byte 0, hence the copy from m - 1. Entries are applied in
				// order, so a later style, or a later triple of the same style, can match a colour
				// an earlier swap has just written.
				for (m = 1; m < source.length - 1; m += 3)
					for (n = 0; n < colors.length; n += 3)
						if (colors[n] == source[m] && colors[n + 1] == source[m + 1]
								&& colors[n + 2] == source[m + 2])
							System.arraycopy(replacement, m - 1, colors, n, 3);
			}
		return colors;
	}

	// Appends a big-endian 32-bit value to pngBuffer.
	private static final void writeInt(long value) {
		// The caller must leave at least 4 free bytes from bufferPos, which moves on by 4. The
		// most significant byte comes first, so 0x12345678 becomes 12 34 56 78. Taking a long lets
		// unsigned values from crc32 pass unchanged; bits above 32 are dropped.
		pngBuffer[bufferPos++] = (byte) ((value >>> 24) & 0xff);
		pngBuffer[bufferPos++] = (byte) ((value >>> 16) & 0xff);
		pngBuffer[bufferPos++] = (byte) ((value >>> 8) & 0xff);
		pngBuffer[bufferPos++] = (byte) ((value) & 0xff);
	}

	/**
	 * Computes the standard CRC-32 of length bytes of data starting at offset. initCrcTable must have
	 * run first, because the table is read without a null check. With length 0 the register stays -1
	 * and the result is 0. The standard check string "123456789" gives 0xCBF43926.
	 */
	private static long crc32(byte[] data, int offset, int length) {
		int crc, i;
		crc = -1;
		while (--length >= 0)
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		// Inverting and masking into a long keeps the result non-negative, in 0 to 0xFFFFFFFF, so
		// it can go straight to writeInt without sign extension getting in the way.
		return ~crc & 0xffffffffl;
	}


    /*
     * Assembles an indexed PNG in buffer from the frame held in rawFrameBytes,
     * writing the rows in the order given by the transform mode.
     */
    private static final Image buildImage(byte style, short[] colors, byte mode) {
        int outW = rawFrameBytes[0] & 255;
        int outH = rawFrameBytes[1] & 255;
        if (style == -1) {
            style = rawFrameBytes[2];
        }
        if (style == -1) {
            style = 0;
        }
        int dataLen = 0;
        int imgData = 0;
        // Modes with bit 4 or 16 set (4, 5, 6, 16, 17, 18) rotate the frame by a quarter turn, so
        // the output width and height trade places.
        if ((mode & 20) != 0) {
            int tmp = outW;
            outW = outH;
            outH = tmp;
        }
        // Each paletteBlocks entry holds the PLTE payload followed by its 4-byte CRC. The unchanged
        // palette can therefore be copied whole, but a remapped one needs its CRC recomputed.
        imgData = paletteBlocks[style].length - 4;
        int palSize = 0;
        System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
        // IHDR stores width and height as 4-byte big-endian values, and only the low bytes are
        // written, so frames are limited to 255x255.
        pngBuffer[19] = (byte)outW;
        pngBuffer[23] = (byte)outH;
        bufferPos = 29;
        // The CRC covers the 4-byte "IHDR" type and its 13 data bytes, starting after the 8-byte
        // signature and the length field.
        writeInt(crc32(pngBuffer, 12, 17));
        writeInt(imgData);
        chunkStart = bufferPos;
        writeInt(0x504C5445L); // "PLTE"
        if (colors == null) {
            System.arraycopy(paletteBlocks[style], 0, pngBuffer, bufferPos, imgData + 4);
            bufferPos += imgData + 4;
        } else {
            byte[] pal = remapPalette(style, colors);
            System.arraycopy(pal, 0, pngBuffer, bufferPos, imgData);
            bufferPos += imgData;
            writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart));
        }
        writeInt(1L);
        chunkStart = bufferPos;
        writeInt(0x74524E53L); // "tRNS"
        // A single tRNS entry of 0 makes palette index 0 fully transparent and leaves every other
        // index opaque.
        pngBuffer[bufferPos++] = 0;
        writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart));
        // Each scanline is one filter byte (0, no filter) plus outW palette indices. For example,
        // a 16x8 frame gives 17*8 = 136 bytes. One stored block holds at most 65535 bytes.
        dataLen = (outW + 1) * outH;
        // The 11 extra bytes are the 2-byte zlib header, the 1-byte block header, 4 bytes of
        // LEN/NLEN and the 4-byte Adler-32 trailer.
        writeInt(dataLen + 11);
        chunkStart = bufferPos;
        writeInt(0x49444154L); // "IDAT"
        // zlib header followed by a single stored deflate block
        pngBuffer[bufferPos++] = 120;
        pngBuffer[bufferPos++] = -38;
        pngBuffer[bufferPos++] = 1;
        pngBuffer[bufferPos++] = (byte)(dataLen & 255);
        pngBuffer[bufferPos++] = (byte)(dataLen >>> 8 & 255);
        // The stored block's NLEN field must be the ones' complement of LEN, so each of these two
        // bytes complements the LEN byte written two positions earlier.
        pngBuffer[bufferPos] = (byte)(~pngBuffer[bufferPos - 2] & 255);
        ++bufferPos;
        pngBuffer[bufferPos] = (byte)(~pngBuffer[bufferPos - 2] & 255);
        ++bufferPos;
        int dataStart = bufferPos;
        if (mode == 0) {
            int srcPos = 4;
            for (int y = 0; y < outH; ++y) {
                pngBuffer[bufferPos++] = 0;
                System.arraycopy(rawFrameBytes, srcPos, pngBuffer, bufferPos, outW);
                bufferPos += outW;
                srcPos += outW;
            }
            // untransformed data already ends with its own checksums
            System.arraycopy(rawFrameBytes, srcPos, pngBuffer, bufferPos, 8);
            bufferPos += 8;
        } else if (mode == 2) {
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + (y + 1) * outW - 1;
                pngBuffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    pngBuffer[bufferPos++] = rawFrameBytes[srcPos--];
                }
            }
        } else if (mode == 1) {
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + (outH - y - 1) * outW;
                pngBuffer[bufferPos++] = 0;
                System.arraycopy(rawFrameBytes, srcPos, pngBuffer, bufferPos, outW);
                bufferPos += outW;
            }
        } else if (mode == 4) {
            int baseY = 4 + (outW - 1) * outH;
            for (int y = 0; y < outH; ++y) {
                int srcPos = baseY + y;
                pngBuffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    pngBuffer[bufferPos++] = rawFrameBytes[srcPos];
                    srcPos -= outH;
                }
            }
        } else if (mode == 8 || mode == 3) {
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + (outH - y) * outW - 1;
                pngBuffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    pngBuffer[bufferPos++] = rawFrameBytes[srcPos--];
                }
            }
        } else if (mode == 16) {
            int baseY = 4 + outH - 1;
            for (int y = 0; y < outH; ++y) {
                int srcPos = baseY - y;
                pngBuffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    pngBuffer[bufferPos++] = rawFrameBytes[srcPos];
                    srcPos += outH;
                }
            }
        } else if (mode == 6 || mode == 17) {
            int baseY = 4 + outH * outW - 1;
            for (int y = 0; y < outH; ++y) {
                int srcPos = baseY - y;
                pngBuffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    pngBuffer[bufferPos++] = rawFrameBytes[srcPos];
                    srcPos -= outH;
                }
            }
        } else if (mode == 5 || mode == 18) {
            int baseY = 0;
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + y;
                pngBuffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    pngBuffer[bufferPos++] = rawFrameBytes[srcPos];
                    srcPos += outH;
                }
            }
        }
        // Any transform reorders the pixels, so the stored Adler-32 and CRC no longer match and
        // are recomputed here.
        if (mode != 0) {
            // Adler-32 of the scanlines, then the IDAT CRC
            int adler1 = 1;
            int adler2 = 0;
            for (int i = 0; i < dataLen; ++i) {
                int data = pngBuffer[dataStart + i] & 255;
                adler1 = (adler1 + data) % 65521;
                adler2 = (adler2 + adler1) % 65521;
            }
            writeInt(adler2 << 16 | adler1);
            writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart));
        }
        System.arraycopy(pngTrailer, 0, pngBuffer, bufferPos, pngTrailer.length);
        bufferPos += pngTrailer.length;
        return Image.createImage(pngBuffer, 0, bufferPos);
    }


    public static final void initBuffers() {
        allocBuffers(7000);
    }


    public static final void allocBuffers(int englishSize) {
        loadPalette();
        loadStyles();
        if (pngBuffer == null) {
            // Buffers are kept once allocated, so a later call with a different size reuses the
            // earlier arrays.
            pngBuffer = new byte[englishSize + 512 + 349];
        }
        if (rawFrameBytes == null) {
            rawFrameBytes = new byte[englishSize];
        }
        initCrcTable();
    }


    public static final void releasePngBuffers() {
        pngBuffer = null;
        rawFrameBytes = null;
        crcTable = null;
    }


    public static final Image loadFrame(short frameId, byte style, short[] colors, byte mode) {
        // The high byte selects the resource file and the low byte the entry. For example, 0x0305
        // reads entry 5 of "/03".
        int fileIndex = frameId >>> 8 & 255;
        int entry = frameId & 255;
        try {
            String filename = fileIndex > 0 && fileIndex < 10 ? "/0" + fileIndex : "/" + fileIndex;
            DataInputStream stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(filename));
            // The file starts with one byte and then a 2-byte offset per entry. skipped counts the
            // bytes consumed so far, so the second skip lands at the absolute offset read from the
            // table.
            int skipped = (int)stream.skip(1 + 2 * entry);
            int skipBytes = stream.readUnsignedShort();
            skipped += 2;
            stream.skip(skipBytes - skipped);
            int length = stream.readShort();
            int done = 0;
            while (done < length) {
                int count = stream.read(rawFrameBytes, done, length - done);
                if (count < 0) {
                    break;
                }
                done += count;
            }
            stream.close();
        }
        catch (Exception exception) {
        }
        return buildImage(style, colors, mode);
    }


    public static final Image[] loadFrames(byte file, Image[] images, short[] frames, short[][] frameInfo, byte style, short[] colors) {
        try {
            String filename = file > 0 && file < 10 ? "/0" + file : "/" + file;
            DataInputStream stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(filename));
            stream.skip(1L);
            int skipBytes = stream.readUnsignedShort();
            stream.skip(skipBytes - 3);
            int set = 0;
            short curSet = -1;
            // Sets are read forward only, so frames must be ordered with non-decreasing set
            // numbers. Frames that are -1 or already loaded are skipped without reading.
            for (int i = 0; i < frames.length; ++i) {
                short frame = frames[i];
                if (frame == -1 || images[frame] != null) continue;
                short frameSet = frameInfo[frame][0];
                if (frameSet != curSet) {
                    curSet = frameSet;
                    while (set != frameSet) {
                        skipBytes = stream.readShort();
                        stream.skip(skipBytes);
                        ++set;
                    }
                    int length = stream.readShort();
                    int done = 0;
                    while (done < length) {
                        int count = stream.read(rawFrameBytes, done, length - done);
                        if (count < 0) {
                            break;
                        }
                        done += count;
                    }
                    ++set;
                }
                byte mode = (byte)frameInfo[frame][1];
                short[] frameColors = colors;
                // With no caller colors, a frame's own pair from frameInfo is packed into a single
                // colors entry as (high << 8) + low.
                if (colors == null && frameInfo[frame][2] != -1 && frameInfo[frame][3] != -1) {
                    frameColors = new short[1];
                    frameColors[0] = (short)((frameInfo[frame][2] << 8) + frameInfo[frame][3]);
                }
                images[frame] = buildImage(style, frameColors, mode);
            }
            stream.close();
        }
        catch (Exception exception) {
        }
        return images;
    }


    public static final Image loadFrame(short frameId, byte style, short[] colors) {
        return loadFrame(frameId, style, colors, (byte)0);
    }


    public static final Image[] loadFrameList(byte file, Image[] images, short[] frames, short[][] frameInfo, byte style, short[] colors) {
        return loadFrames(file, images, frames, frameInfo, style, colors);
    }


    private static final void allocGlyphTables() {
        glyphWidths = new short[glyphCount];
        glyphHeights = new short[glyphCount];
        glyphSourceX = new short[glyphCount];
        glyphSourceY = new short[glyphCount];
        glyphBaselineOffsets = new short[glyphCount];
        glyphImages = new Image[1];
    }


    private static final void loadGlyphImage(String imagePath, int index) {
        if (glyphImages[index] == null) {
            try {
                glyphImages[index] = Image.createImage(imagePath);
            }
            catch (IOException e) {}
        }
    }


    private static final void readGlyphTable(String imagePath, int imageSlot, DataInputStream stream) {
        try {
            // The stored count excludes one slot, so one is added before the tables are sized.
            glyphCount = stream.readShort() + 1;
            prepareGlyphs();
            for (int j = 1; j < glyphCount; ++j) {
                char fontChar = stream.readChar();
                int index = indexOfChar(fontChar);
                glyphWidths[index] = (short)stream.readUnsignedByte();
                glyphHeights[index] = (short)stream.readUnsignedByte();
                glyphSourceX[index] = (short)stream.readUnsignedByte();
                glyphSourceY[index] = (short)stream.readUnsignedByte();
                glyphBaselineOffsets[index] = (short)stream.readUnsignedByte();
            }
        }
        catch (IOException ex) {
        }
        loadGlyphImage(imagePath, imageSlot);
    }


    private static final void drawGlyph(Graphics g, int glyph, int dx, int dy) {
        int x = dx;
        // The glyph is raised by its per-glyph offset. It is then clipped to its cell, and the
        // sheet is shifted so the source rectangle lands at x, y. Anchor 20 is TOP|LEFT.
        int y = dy - glyphBaselineOffsets[glyph];
        int width = glyphWidths[glyph];
        int height = glyphHeights[glyph];
        int srcX = glyphSourceX[glyph] & 255;
        int srcY = glyphSourceY[glyph] & 255;
        g.setClip(x, y, width, height);
        g.drawImage(glyphImages[imageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }


    private static final void resetGlyphTables() {
        glyphImages = new Image[1];
        glyphWidths = new short[glyphCount];
        glyphHeights = new short[glyphCount];
        glyphSourceX = new short[glyphCount];
        glyphSourceY = new short[glyphCount];
        glyphBaselineOffsets = new short[glyphCount];
    }


    private static final void initCharTable() {
        textChars = new char[glyphCount];
        if (glyphCount >= 10) {
            // Digits '0' to '9' take glyph indices 0 to 9, so drawNumber can use each digit value
            // directly as a glyph index.
            for (int i = 0; i < 10; ++i) {
                textChars[i] = (char)(48 + i);
            }
            charCount = 10;
        }
    }


    /**
     * An unknown character is appended as a new glyph index. textChars has only glyphCount slots.
     */
    private static final int indexOfChar(char c) {
        for (int i = 0; i < charCount; ++i) {
            if (textChars[i] != c) continue;
            return i;
        }
        textChars[charCount] = c;
        return ++charCount - 1;
    }


    private static final void prepareGlyphs() {
        if (glyphCount == 0) {
            return;
        }
        allocGlyphTables();
        initCharTable();
        imageIndex = 0;
        resetGlyphTables();
    }


    private static final void loadFont(String resourceName, String imgLoc, int imgIndex) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(resourceName));
            byte height = stream.readByte();
            byte baseline = stream.readByte();
            spaceGlyphWidth = stream.readByte();
            ascent = baseline;
            lineHeight = height;
            readGlyphTable(imgLoc, imgIndex, stream);
            // After the table is read, the space character's advance width is set to the value
            // read at the start of the stream.
            int index = indexOfChar(' ');
            glyphWidths[index] = spaceGlyphWidth;
            stream.close();
            System.gc();
        }
        catch (Exception ex) {
        }
        System.gc();
    }


    private static final void loadFontSheet(int sheet, int imgIndex) {
        loadFont("/fn" + sheet, "/fn" + sheet + ".png", imgIndex);
    }


    private static final void drawGlyphs(Graphics g, short[] glyphs, int x, int y) {
        if (glyphs == null) {
            return;
        }
        int gx = x;
        int gy = y;
        int gy2 = y + ascent;
        for (int rx = 0; rx < glyphs.length; ++rx) {
            drawGlyph(g, glyphs[rx], gx, gy2);
            gx += glyphWidths[glyphs[rx]] + 1;
        }
    }


    private static final void drawAligned(Graphics g, short[] glyphs, int x, int y, int align) {
        int gx = x;
        int gy = y;
        // Alignment bits are the Graphics anchor constants. TOP | LEFT draws unchanged.
        if ((align & Graphics.BASELINE) != 0) {
            gy -= ascent;
        } else if ((align & Graphics.BOTTOM) != 0) {
            gy -= getLineHeight();
        } else if ((align & Graphics.VCENTER) != 0) {
            gy -= getLineHeight() >> 1;
        }
        if ((align & Graphics.HCENTER) != 0) {
            gx -= measureGlyphs(glyphs) >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            gx -= measureGlyphs(glyphs);
        }
        drawGlyphs(g, glyphs, gx, gy);
    }


    /**
     * Only non-negative values render digits. For example, 407 gives glyphs {4, 0, 7}, and a
     * negative value gives an empty array.
     */
    private static final void drawNumber(Graphics g, int value, int x, int y, int align) {
        short[] glyphs;
        if (value == 0) {
            glyphs = new short[1];
            glyphs[0] = 0;
        } else {
            int len = 0;
            for (int i = value; i > 0; i /= 10) {
                ++len;
            }
            glyphs = new short[len];
            int i = value;
            for (int j = len - 1; j >= 0; --j) {
                glyphs[j] = (short)(i % 10);
                i /= 10;
            }
        }
        drawAligned(g, glyphs, x, y, align);
    }


    private static final void drawText(Graphics g, String text, int x, int y, int align) {
        drawAligned(g, encodeText(text), x, y, align);
    }


    private static final void drawText(Graphics g, String text, int x, int y) {
        drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }


    private static final int measureGlyphs(short[] glyphs) {
        if (glyphs == null) {
            return 0;
        }
        int width = 0;
        int len = glyphs.length;
        for (int i = 0; i < len; ++i) {
            // Every glyph advances by its width plus one pixel of spacing.
            width += glyphWidths[glyphs[i]] + 1;
        }
        return width;
    }


    private static final int getLineHeight() {
        return lineHeight;
    }


    /**
     * Returns null as soon as any character has no glyph.
     */
    private static short[] encodeText(String text) {
        int index;
        int i;
        char[] chars = text.toCharArray();
        short[] codes = new short[chars.length];
        int len = chars.length;
        for (i = 0; i < len; ++i) {
            for (index = 0; index < charCount && chars[i] != textChars[index]; ++index) {
            }
            if (index == charCount) {
                return null;
            }
            codes[i] = (short)(index & 255);
        }
        return codes;
    }


    private static final boolean sameSequence(short[] a, short[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        boolean same = true;
        int i = a.length - 1;
        while (i >= 0) {
            if (a[i] != b[i]) {
                same = false;
                break;
            }
            --i;
        }
        return same;
    }


    /**
     * heldCommands holds one entry, so only the first held command is kept until it is released.
     */
    private static final void pushKey(int down) {
        if (heldCommandCount < 1) {
            heldCommands[heldCommandCount] = down;
            ++heldCommandCount;
        }
    }


    private static final void popKey(int up) {
        for (int i = 0; i < heldCommandCount; ++i) {
            if (heldCommands[i] != up) continue;
            int count = heldCommandCount - 1 - i;
            System.arraycopy(heldCommands, i + 1, heldCommands, i, count);
            if (heldCommandCount > 0) {
                --heldCommandCount;
            }
            // The slot is revisited after the shift, so every matching entry is removed.
            --i;
        }
    }


    private static final boolean isKeyPressed(int value) {
        if (indexOfKey(value) >= 0) {
            return true;
        }
        return false;
    }


    private static final int indexOfKey(int value) {
        for (int i = 0; i < heldCommandCount; ++i) {
            if (heldCommands[i] != value) continue;
            return i;
        }
        return -1;
    }


    public final void keyPressed(int unicode) {
        boolean followFound = false;
        int command = -1;
        // The first key press after music starts only clears that flag.
        if (awaitingTitleKey) {
            awaitingTitleKey = false;
            return;
        }
        if (paused) {
            resetInputState();
            return;
        }
        if (commandKeyTable == null) {
            return;
        }
        // digits typed in state 15 form a rolling eight-digit code
        if (unicode >= 48 && unicode <= 57 && gameState == 15) {
            if (codeDigits == 8) {
                codeValue %= codeModulus;
                --codeDigits;
            }
            codeValue = codeValue * 10 + (unicode - 48);
            ++codeDigits;
            // The codes are checked only while no timed key event is pending.
            if (codeDigits == 8 && eventCount < 1) {
                if (codeValue == 84836316) {
                    cheatEnabled = true;
                }
                if (codeValue == 61363848) {
                    demoMode = true;
                }
            }
        }
        // Each commandKeyTable row is a command in column 0 followed by the key codes that map to it.
        // The first match wins.
        for (int i = 0; i < commandKeyTable.length; ++i) {
            for (int j = 1; j < commandKeyTable[i].length; ++j) {
                if (unicode != commandKeyTable[i][j]) continue;
                followFound = true;
                command = commandKeyTable[i][0];
                break;
            }
            if (!followFound) continue;
            break;
        }
        if (command != -1) {
            pushKey(command);
        }
    }


    public final void keyReleased(int unicode) {
        boolean followFound = false;
        int command = -1;
        if (paused) {
            resetInputState();
            return;
        }
        if (commandKeyTable == null) {
            return;
        }
        for (int i = 0; i < commandKeyTable.length; ++i) {
            for (int j = 1; j < commandKeyTable[i].length; ++j) {
                if (unicode != commandKeyTable[i][j]) continue;
                followFound = true;
                command = commandKeyTable[i][0];
                break;
            }
            if (!followFound) continue;
            break;
        }
        if (command != -1) {
            popKey(command);
        }
    }


    public static final void computeCodeModulus() {
        codeModulus = 1;
        for (int i = 1; i < 8; ++i) {
            codeModulus *= 10;
        }
    }


    public static final void resetInputState() {
        heldCommandCount = 0;
        eventCount = 0;
        codeValue = 0;
        codeDigits = 0;
        elapsedTicks = 0;
    }


    private static final void setKeyMaps(int[][] keyLookupFollow, int[][] keyLookupCallback) {
        commandKeyTable = keyLookupFollow;
        commandRepeatTable = keyLookupCallback;
        resetInputState();
    }


    /**
     * commandRepeatTable rows are {key, maxDuration, startTime, heldTime}. Without commandRepeatTable, every held
     * command is reported once per update.
     */
    public static final void pollCommandEvents(long time) {
        int iTime = elapsedTicks;
        elapsedTicks += (int)time;
        eventCount = 0;
        if (commandRepeatTable == null) {
            eventCount = heldCommandCount;
            System.arraycopy(heldCommands, 0, commandEvents, 0, heldCommandCount);
            return;
        }
        for (int i = 0; i < commandRepeatTable.length; ++i) {
            int key = commandRepeatTable[i][0];
            int maxDuration = commandRepeatTable[i][1];
            int startTime = commandRepeatTable[i][2];
            int duration = commandRepeatTable[i][3];
            if (!isKeyPressed(key)) continue;
            boolean trigger = false;
            // The key counts as held continuously when its hold ended exactly at the previous tick
            // total. It then fires again only after heldTime reaches maxDuration, and a negative
            // maxDuration prevents repeats. Otherwise the hold restarts and fires immediately.
            if (startTime + duration == iTime) {
                commandRepeatTable[i][3] = commandRepeatTable[i][3] + (int)time;
                if (duration >= maxDuration && maxDuration >= 0) {
                    trigger = true;
                }
            } else {
                commandRepeatTable[i][2] = elapsedTicks;
                commandRepeatTable[i][3] = 0;
                trigger = true;
            }
            // commandEvents has one slot, so at most one event is reported per update.
            if (!trigger || eventCount >= 1) continue;
            commandEvents[eventCount] = key;
            ++eventCount;
        }
    }


    public static final void setViewport(int x, int y, int w, int h, int sprW, int sprH) {
        originX = x;
        originY = y;
        viewWidth = w;
        viewHeight = h;
        createBuffer(viewWidth, viewHeight);
    }


    public static final void renderFrame(Graphics g) {
        flushPending(g);
    }


    private static final void createBuffer(int w, int h) {
        backBuffer = null;
        // Creation is retried until it succeeds, so this does not return while the image cannot be
        // created.
        while (backBuffer == null) {
            try {
                backBuffer = Image.createImage(w, h);
            }
            catch (Exception e) {
            }
        }
        screenGraphics = backBuffer.getGraphics();
        // bufferWidth receives the buffer width and bufferHeight its height. The scroll and flush
        // code compares against them in that sense.
        bufferWidth = (short)w;
        bufferHeight = (short)h;
    }


    public static final void releaseBuffer() {
        screenGraphics = null;
        backBuffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
    }


    private static final void flushPending(Graphics g) {
        for (int i = 0; i < clipCount; ++i) {
            short[] elem = clipRects[i];
            int x2 = elem[0] + wrapOffsetX;
            int y2 = elem[1] + wrapOffsetY;
            int w = elem[2];
            int h = elem[3];
            g.setClip(originX + elem[0], originY + elem[1], w, h);
            int rb = x2 + w;
            g.drawImage(backBuffer, bufferDrawX, bufferDrawY, Graphics.TOP | Graphics.LEFT);
            // When scrolled, pending rectangles that cross the right or bottom edge are drawn
            // again from the shifted copies at boundsRight and bottomY.
            if (wrapOffsetX != 0 || wrapOffsetY != 0) {
                if (rb > bufferWidth) {
                    g.drawImage(backBuffer, boundsRight, bufferDrawY, Graphics.TOP | Graphics.LEFT);
                }
                if (y2 + h > bufferHeight) {
                    g.drawImage(backBuffer, bufferDrawX, bottomY, Graphics.TOP | Graphics.LEFT);
                    if (rb > bufferWidth) {
                        g.drawImage(backBuffer, boundsRight, bottomY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // All pending rectangles are consumed by a single flush.
        clipCount = 0;
        dirty = false;
    }


    public static final void requestRedraw() {
        fullRedrawPending = true;
    }


    private static final void resetScroll() {
        wrapOffsetX = 0;
        wrapOffsetY = 0;
        bufferDrawX = originX;
        bufferDrawY = originY;
        boundsRight = bufferDrawX + viewWidth;
        bottomY = bufferDrawY + viewHeight;
        drawMap(screenGraphics, 0, 0, bufferWidth, bufferHeight, 0, 0);
    }


	// Scrolls the wrapping back buffer and redraws only the strips that became visible.
	private static final void scrollMap(int dx,int dy){
		if(dx!=0){
			// Crossing the right edge of the wrapping buffer takes two steps: scroll exactly to
			// the edge, then wrap wrapOffsetX to 0 and scroll the rest. With bufferWidth 132,
			// wrapOffsetX 120 and a step of 20, that is 12 then 8.
			if(wrapOffsetX+dx>bufferWidth){
				dx=wrapOffsetX+dx-bufferWidth;
				scrollMap(bufferWidth-wrapOffsetX,0);
				wrapOffsetX=0;
			}else if(wrapOffsetX+dx<0){
				dx+=wrapOffsetX;
				scrollMap(-wrapOffsetX,0);
				wrapOffsetX=bufferWidth;
			}
			short previousX=wrapOffsetX;
			wrapOffsetX+=dx;
			short stripX;
			int stripWidth;
			int sourceX;
			if(dx<0){
				stripX=wrapOffsetX;
				stripWidth=-dx;
				sourceX=wrapOffsetX;
			}else{
				stripX=previousX;
				stripWidth=dx;
				// A rightward strip shows map content one buffer width further on; with
				// bufferWidth 132 and wrapOffsetX now 20 the source is -112.
				sourceX=-((bufferWidth-wrapOffsetX)%bufferWidth);
			}
			offsetX-=dx;
			// The strip may wrap vertically, so the part below wrapOffsetY is drawn first and the
			// part above it only when wrapOffsetY is not 0.
			drawMap(screenGraphics,stripX,wrapOffsetY,stripWidth,bufferHeight-wrapOffsetY,sourceX,wrapOffsetY);
			if(wrapOffsetY!=0){
				drawMap(screenGraphics,stripX,0,stripWidth,wrapOffsetY,sourceX,wrapOffsetY-bufferHeight);
			}
		}
		if(dy!=0){
			if(wrapOffsetY+dy>bufferHeight){
				dy=wrapOffsetY+dy-bufferHeight;
				scrollMap(0,bufferHeight-wrapOffsetY);
				wrapOffsetY=0;
			}else if(wrapOffsetY+dy<0){
				dy+=wrapOffsetY;
				scrollMap(0,-wrapOffsetY);
				wrapOffsetY=bufferHeight;
			}
			short previousY=wrapOffsetY;
			wrapOffsetY+=dy;
			short stripY;
			int stripHeight;
			int sourceY;
			if(dy<0){
				stripY=wrapOffsetY;
				stripHeight=-dy;
				sourceY=wrapOffsetY;
			}else{
				stripY=previousY;
				stripHeight=dy;
				sourceY=-((bufferHeight-wrapOffsetY)%bufferHeight);
			}
			offsetY-=dy;
			drawMap(screenGraphics,wrapOffsetX,stripY,bufferWidth-wrapOffsetX,stripHeight,wrapOffsetX,sourceY);
			if(wrapOffsetX != 0){
				drawMap(screenGraphics,0,stripY,wrapOffsetX,stripHeight,wrapOffsetX-bufferWidth,sourceY);
			}
		}
	}



	public static final void flushScroll(){
		if(pendingDx!=0 || pendingDy!=0){
			if(!fullRedrawPending){
				// Steps smaller than the buffer are scrolled incrementally. A jump of a full
				// buffer or more reuses nothing, so only the offsets move and the whole view is
				// redrawn.
				if(Math.abs(pendingDx*1)<bufferWidth && Math.abs(pendingDy*1)<bufferHeight){
					scrollMap(pendingDx*1,pendingDy*1);
				}else{
					offsetX-=pendingDx*1;
					offsetY-=pendingDy*1;
					requestRedraw();
				}
				// bufferDrawX and bufferDrawY give where the visible view starts inside the wrapped buffer;
				// boundsRight and bottomY follow from them.
				bufferDrawX=originX-wrapOffsetX;
				bufferDrawY=originY-wrapOffsetY;
				boundsRight=bufferDrawX+viewWidth;
				bottomY=bufferDrawY+viewHeight;
			}else{
				// While fullRedrawPending is set only the offsets move; the full refresh below replaces any
				// strip drawing.
				offsetX-=pendingDx*1;
				offsetY-=pendingDy*1;
			}
			pendingDx=0;
			pendingDy=0;
		}
		if(fullRedrawPending){
			fullRedrawPending=false;
			refreshAll();
		}
	}



	private static final void refreshAll(){
		resetScroll();
		markWholeViewDirty();
	}



	// Queues a clip rectangle clamped to the view; falls back to the full view when the queue overflows.
	public static final void addClipRect(int x,int y,int width,int height){
		// Once the full view is queued, any further rectangle is already covered.
		if(dirty){
			return;
		}
		boolean visible = true;
		if(x<0){
			// A rectangle that ends at or before the left edge is dropped, e.g. x -10 with width
			// 10.
			if(-x>=width){
				visible = false;
			}
			width+=x;
			x=0;
		}
		if(y<0){
			if(-y>=height){
				visible = false;
			}
			height+=y;
			y=0;
		}
		if(x+width>viewWidth){
			if(x>=viewWidth){
				visible = false;
			}
			width=viewWidth-x;
		}
		if(y+height>viewHeight){
			if(y>=viewHeight){
				visible = false;
			}
			height=viewHeight-y;
		}
		if(!visible){
			return;
		}
		clipCount++;
		// clipCount goes back to 1 whenever it passes 30, so the queue index stays within 0 to 29
		// and the byte counter cannot overflow.
		if(clipCount>clipRects.length){
			width=viewWidth;
			height=viewHeight;
			x=0;
			y=0;
		}
		// A full-view rectangle replaces everything queued before it.
		if(x == 0 && y == 0 && width == viewWidth && height == viewHeight){
			clipCount=1;
			dirty=true;
		}
		clipRects[clipCount-1][0]=(short)x;
		clipRects[clipCount-1][1]=(short)y;
		clipRects[clipCount-1][2]=(short)width;
		clipRects[clipCount-1][3]=(short)height;
	}



	private static final void markWholeViewDirty(){
		if(!dirty){
			addClipRect(0,0,viewWidth,viewHeight);
		}
	}



	/**
	 * Scrolling waits for flushScroll; the full view is queued for redraw meanwhile.
	 */
	public static final void nudgeView(int dx,int dy){
		pendingDx+=dx;
		pendingDy+=dy;
		markWholeViewDirty();
	}


	private static final void loadImageSet(DataInputStream tileSetIn,DataInputStream baseTilesIn){
		try{
			shapeOffset=(short)tileSetIn.readUnsignedByte();
			tileShapes=new short[shapeOffset+baseTilesIn.readUnsignedByte()][];
			boolean[] used=new boolean[imageCount];
			// Shapes from the first stream take indices 0 to shapeOffset-1 and those from the
			// second follow; both mark the images they use in the same array.
			readFrameTable(tileSetIn,0,shapeOffset,used);
			readFrameTable(baseTilesIn,shapeOffset,tileShapes.length-shapeOffset,used);
			if(frameImages==null){
				frameImages=new Image[imageCount];
			}
			int usedCount=0;
			// Images no shape refers to are dropped; the next loop lists the used indices in
			// ascending order.
			for(int i=0;i<used.length;i++){
				if(used[i]){
					usedCount++;
				}else{
					frameImages[i]=null;
				}
			}
			short[] usedIndices=new short[usedCount];
			usedCount=0;
			for(short index=0;index<imageCount;index+=1){
				if(used[index]){
					usedIndices[usedCount]=index;
					usedCount++;
				}
			}
			loadFrames((byte)0,frameImages,usedIndices,tileImageInfo,tileImageStyle,tileImageColors);
		}catch(IOException ex){}
	}



	private static final void readFrameTable(DataInputStream in,int firstIndex,int count,boolean[] used){
		try{
			for(int i=0;i<count;i++){
				// Each record is four bytes: image index, two counts and one skipped byte. Image
				// index 255 means no image; any other value must be below imageCount.
				short image=(short)in.readUnsignedByte();
				if(image!=255){
					used[image]=true;
				}
				short firstCount=(short)in.readUnsignedByte();
				short secondCount=(short)in.readUnsignedByte();
				// Only the three header values are filled; the slots for the two counts stay zero.
				tileShapes[i+firstIndex]=new short[3+firstCount+secondCount];
				tileShapes[i+firstIndex][0]=image;
				tileShapes[i+firstIndex][1]=firstCount;
				tileShapes[i+firstIndex][2]=secondCount;
				in.readByte();
			}
		}catch(IOException ex){}
	}


	private static final void clearImages(){
		frameImages=null;
	}



	private static final void drawTile(int x,int y,int shapeIndex,int clipX,int clipY,int clipWidth,int clipHeight,Graphics g){
		short[] shape=tileShapes[shapeIndex];
		// 16 is the 16-pixel tile size; the clip is the tile intersected with the strip being
		// redrawn. Anchor 20 is TOP | LEFT.
		g.setClip(x,y,16,16);
		g.clipRect(clipX,clipY,clipWidth,clipHeight);
		if(shape[0]!=255){
			g.drawImage(frameImages[shape[0]],x,y,Graphics.TOP | Graphics.LEFT);
		}
	}



	private static final void loadImageDescs(){
		try{
			DataInputStream dataInputStream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/t"));
			dataInputStream.readByte();
			imageCount=dataInputStream.readUnsignedByte();
			tileImageInfo=new short[imageCount][4];
			byte[] sharedBytes=new byte[imageCount];
			for(int i=0;i<imageCount;i++){
				tileImageInfo[i][0]=(short)dataInputStream.readUnsignedByte();
				tileImageInfo[i][1]=(short)dataInputStream.readUnsignedByte();
				byte pairBytes=dataInputStream.readByte();
				tileImageInfo[i][2]=-1;
				tileImageInfo[i][3]=-1;
				// pairBytes counts bytes, two per pair; only the last pair is kept, and -1 remains when pairBytes
				// is 0.
				for(int j=0;j<pairBytes;j+=2){
					tileImageInfo[i][2]=(short)dataInputStream.readUnsignedByte();
					tileImageInfo[i][3]=(short)dataInputStream.readUnsignedByte();
				}
				dataInputStream.readShort();
				sharedBytes[i]=(byte)dataInputStream.readShort();
			}
			dataInputStream.close();
			System.gc();
			setSharedBytes(sharedBytes);
		}catch(ClassNotFoundException ex){}
			catch(IOException ex){
		}
	}



	private static final void drawMap(Graphics g,int x,int y,int width,int height,int sourceX,int sourceY){
		int left=x-16;
		int top=y-16;
		int right=x+width;
		int bottom=y+height;
		g.setColor(clearColor);
		g.setClip(x,y,width,height);
		g.fillRect(x,y,width,height);
		// Both start one tile early because the loops add 16 before each use, so the first tile
		// lands exactly at sourceX+offsetX.
		int startX=sourceX+offsetX-16;
		int startY=sourceY+offsetY-16;
		int tileX=startX;
		for(int i=0;i<mapWidth;i++){
			tileX+=16;
			int tileY=startY;
			for(int j=0;j<mapHeight;j++){
				tileY+=16;
				// Passing the right edge of the strip ends both loops; passing the bottom ends
				// only the current column. Tiles wholly left of or above the strip are skipped.
				if(tileX>right){
					j=mapHeight;
					i=mapWidth;
				}else if(tileY>bottom){
					j=mapHeight;
				}else if(tileX>=left && tileY>=top){
					// Tiles are stored column by column; the low byte is the shape index.
					drawTile(tileX,tileY,blockTypes[i*mapHeight+j]&255,x,y,width,height,g);
				}
			}
		}
	}



	public static final void loadTileMap(int level,int param_2){
		String path="/m"+level;
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(path));
			dataInputStream.readByte();
			readMapHeader(dataInputStream);
			skipAnimRecords(dataInputStream,param_2,true);
			short[] array=new short[dataInputStream.readUnsignedByte()];
			for(int i=0;i<array.length;i++){
				array[i]=dataInputStream.readShort();
			}
			dataInputStream.close();
			System.gc();
			// Image descriptors must be read before the tile sets, since loadImageSet sizes its
			// arrays from imageCount. A read failure stops loading and leaves whatever was already
			// set.
			loadImageDescs();
			path="/ts"+level;
			dataInputStream=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(path));
			dataInputStream.readByte();
			DataInputStream dataInputStream2=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/bt"));
			dataInputStream2.readByte();
			loadImageSet(dataInputStream,dataInputStream2);
			dataInputStream2.close();
			dataInputStream.close();
			System.gc();
			requestRedraw();
		}catch(ClassNotFoundException ex){}
			catch(IOException ex){
		}
	}



	public static final void resetMap(){
		mapHeight=0;
		mapWidth=0;
		clearColor=0;
		clearImages();
		blockTypes=null;
	}



	private static final void skipAnimRecords(DataInputStream in,int param_2,boolean param_3){
		try{
			int k=in.readUnsignedByte();
			for(int i=0;i<k;i++){
				in.readShort();
				in.readByte();
				int j=0;
				in.readByte();
				int k2=0;
			}
		}catch(IOException ex){}
	}



	// Reads the map size and the tile indices; each column is stored bottom to top.
	private static final void readMapHeader(DataInputStream in){
		try{
			mapWidth=in.readByte();
			mapHeight=in.readByte();
			clearColor=0;
			in.readByte();
			in.readByte();
			in.readByte();
			blockTypes=new short[mapHeight*mapWidth];
			for(int i=0;i<mapWidth;i++){
				for(int j2=0;j2<mapHeight;j2+=1){
					// Rows are stored reversed: with mapHeight 10 the first byte of a column goes
					// to row 9. The high byte is kept, and one byte per tile is skipped.
					blockTypes[i*mapHeight+mapHeight-j2-1]=(short)((blockTypes[i*mapHeight+mapHeight-j2-1]&65280)+in.readUnsignedByte());
					in.readByte();
				}
			}
		}catch(IOException ex2){}
	}


	private static final void setTile(int x,int y,int shapeIndex,boolean fromSecondSet){
		if(fromSecondSet){
			// Adding shapeOffset selects a shape from the second stream; the sum must stay below
			// 256 or it spills into the high byte.
			blockTypes[x*mapHeight+y]=(short)((blockTypes[x*mapHeight+y]&65280)+(short)(shapeIndex+shapeOffset));
		}else{
			blockTypes[x*mapHeight+y]=(short)((blockTypes[x*mapHeight+y]&65280)+(short)shapeIndex);
		}
	}



	// Each entry packs x in bits 0-7, y in bits 8-15 and the tile in bits 16 and up.
	public static final void loadAnimTable(String path){
		// The table is read only once; later calls keep it even when given another path.
		if(tilePatterns!=null){
			return;
		}
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(path));
			int i=dataInputStream.readByte();
			tilePatterns=new int[i][];
			for(int j=0;j<i;j++){
				int k=dataInputStream.readByte();
				tilePatterns[j]=new int[k];
				for(int l=0;l<k;l++){
					int[] entries=tilePatterns[j];
					entries[l]=(entries[l]&-256)+dataInputStream.readByte();
					// The y byte is stored negated.
					entries[l]=(entries[l]&-65281)+((byte)-dataInputStream.readByte()<<8);
					entries[l]=(entries[l]&65535)+(dataInputStream.readByte()<<16);
				}
			}
			dataInputStream.close();
			System.gc();
		}catch(ClassNotFoundException ex){}
			catch(IOException ex2){
		}
	}



	public static final void setTilesFromTable(int index,int col,int row){
		for(int i=0;i<tilePatterns[index].length;i++){
			// Offsets are signed bytes, so a y of -2 puts the tile two rows above row.
			setTile((byte)tilePatterns[index][i]+col,(byte)(tilePatterns[index][i]>>>8)+row,tilePatterns[index][i]>>>16&65535,true);
		}
	}


	public static final void playMidi(int slot,String path,boolean param_3){
		loadPlayer(slot,path,"audio/midi",true,param_3);
		// The first track loaded becomes current and the second is queued to follow it; later
		// calls only load.
		if(currentTrack==-1){
			currentTrack=slot;
		}else if(queuedTrack==-1){
			queuedTrack=slot;
		}
	}



	public static final void releasePlayer(int slot){
		// playerUseCounts counts users of a slot; the player is closed only when the last one releases
		// it.
		if(playerUseCounts[slot]>0){
			playerUseCounts[slot]--;
			if(playerUseCounts[slot]==0){
				try{
					players[slot].close();
					players[slot]=null;
				}catch(Exception ex){}
				playerLoaded[slot]=false;
			}
			// The track markers are cleared on every release, even while other users keep the
			// player open.
			if(slot==currentTrack){
				currentTrack=-1;
			}else if(queuedTrack==slot){
				queuedTrack=-1;
			}
		}
	}



	public static final void releaseAllPlayers(){
		for(int i=0;i<players.length;i++){
			if(players[i]!=null){
				// Forcing the count to 1 makes the single release below close the player.
				playerUseCounts[i]=1;
				stopPlayer(i);
				releasePlayer(i);
				players[i]=null;
			}
		}
		currentTrack=-1;
		queuedTrack=-1;
	}


	public static final void startPlayer(int slot){
		if(slot!=-1 && slot!=activePlayerIndex && players[slot]!=null){
			// A playing player is not restarted.
			if(players[slot].getState() != Player.STARTED){
				try{
					players[slot].start();
				}catch(Exception ex){}
			}
			playerActive=true;
		}
	}


	private static final void stopPlayerSafe(int slot){
		try{
			players[slot].stop();
		}catch(Exception ex){}
	}



	private static final void startPlayerSafe(int slot){
		try{
			players[slot].start();
		}catch(Exception ex){}
	}



	public static final void stopPlayer(int slot){
		closePlayer(slot,false);
	}


	public static final void closePlayer(int slot,boolean deallocate){
		try{
			if(players[slot]!=null){
				players[slot].stop();
			}
			if(deallocate){
				players[slot].deallocate();
			}
		}catch(Exception ex){}
		// These are reset even when stopping fails.
		activePlayerIndex=-1;
		playerActive=false;
	}


	private static final void onPlayerEvent(Player player,String event,Object eventData){
		try{
			if(event.equals(DEVICE_AVAILABLE)){
				startPlayer(activePlayerIndex);
			}else if(event.equals(DEVICE_UNAVAILABLE)){
				stopPlayer(activePlayerIndex);
			}else if(event.equals(END_OF_MEDIA)){
				// When the current track ends, a queued track replaces it and the old slot is
				// released; with nothing queued the same track starts again.
				if(player.equals(players[currentTrack])){
					// Switch to the queued track, or loop the current one
					if(queuedTrack!=-1){
						releasePlayer(currentTrack);
						currentTrack=queuedTrack;
						queuedTrack=-1;
						startPlayer(currentTrack);
					}else{
						try{
							player.start();
						}catch(Exception ex){}
					}
				}
			}else if(event.equals("recordStopped") || event.equals("stopped")){
				player.deallocate();
			}
		}catch(Exception ex3){}
	}



	private static final void loadPlayer(int slot,String path,String contentType,boolean param_4,boolean param_5){
		try{
			// A player is created only for the first user of a slot; every call raises the count,
			// to be matched by one releasePlayer.
			if(playerUseCounts[slot]==0){
				playerLoaded[slot]=param_5;
				Class midletClass=Class.forName("GameMidlet");
				InputStream inputStream=midletClass.getClass().getResourceAsStream(path);
				players[slot]=Manager.createPlayer(inputStream,contentType);
				players[slot].realize();
				// The thread yields until realize finishes.
				while(players[slot].getState()!=Player.REALIZED){
					Thread.yield();
				}
				VolumeControl volumeControl=(VolumeControl)((Controllable)players[slot]).getControl("VolumeControl");
				volumeControl.setLevel(25);
				players[slot].addPlayerListener(instance);
			}
			playerUseCounts[slot]++;
		}catch(Exception ex){}
	}



	private static final void initGlyphCache(){
		short[] space=encodeText(" ");
		// The width of a space is added to every word width in wordEntryWidth.
		spaceAdvance=(byte)measureGlyphs(space);
		// 1024 entries match the 10-bit word index packed by wordEntryWidth; no more distinct words
		// fit.
		cacheEntries=new short[1024][];
		wordWidthCache=new byte[1024];
		punctuationWidths=new byte[punctuation.length];
		punctuationGlyphs=new short[punctuation.length][];
		cacheCount=0;
		for(int i=0;i<punctuationWidths.length;i++){
			String mark="";
			mark=mark+punctuation[i];
			punctuationGlyphs[i]=encodeText(mark);
		}
		// punctuationGlyphs must be filled first, since this measures each punctuation mark.
		rebuildPunctuation();
		textRows=new short[317][];
	}



	private static final int punctuationIndex(char mark){
		int result=-1;
		for(int i=0;i<punctuation.length;i++){
			if(punctuation[i]==mark){
				// Indices start at 1 so that 0 means no punctuation, which punctuationWidth turns
				// into width 0.
				result=i+1;
			}
		}
		return result;
	}



	private static final int singleCharIndex(String text){
		int result=-1;
		if(text.length()==1){
			char c=text.charAt(0);
			// -1 when the text is not exactly one character or lies outside charMin to charMax.
			result=c-charMin;
			if(result<0 || result>charMax-charMin){
				result=-1;
			}
		}
		return result;
	}



	private static final int cacheIndex(short[] word){
		int index=-1;
		for(int i=0;i<cacheCount;i++){
			if(sameSequence(word,cacheEntries[i])){
				index=i;
				break;
			}
		}
		if(index==-1){
			index=cacheCount;
			// A word not found is appended, and its index stays the same afterwards.
			cacheCount++;
			cacheEntries[index]=word;
		}
		return index;
	}



	private static final String readString(DataInputStream in){
		String result=null;
		try{
			result=in.readUTF();
		}catch(IOException ex){}
		return result;
	}


	// Splits text after each space and line break, keeping the separator with the word.
	private static String[] splitWords(String text){
		int count=0;
		for(int pos=0;pos!=-1;pos=text.indexOf(" ",pos)){
			pos++;
			count++;
		}
		for(int pos=0;pos!=-1;pos=text.indexOf("\n",pos)){
			pos++;
			count++;
		}
		// Each count loop adds one extra, so the total is separators plus one: "a b\nc" gives "a
		// ", "b\n", "c".
		count--;
		if(count==0){
			count=1;
		}
		String[] words=new String[count];
		int pos=0;
		for(int j=0;j<count;j++){
			int newline=text.indexOf("\n",pos);
			int space=text.indexOf(" ",pos);
			if(newline==-1){
				newline=9999999;
			}
			if(space == -1){
				space=9999999;
			}
			int end=space;
			if(newline<space){
				end=newline;
			}
			end++;
			// 9999999 plus 1 means neither separator follows, so the rest of the text is the last
			// word; text ending in a separator yields an empty last word.
			if(end==10000000){
				words[j]=text.substring(pos);
			}else{
				words[j]=text.substring(pos,end);
				pos=end;
			}
		}
		return words;
	}



	private static final int punctuationWidth(int mark){
		byte width=0;
		if(mark!=0){
			width=punctuationWidths[mark-1];
		}
		return width;
	}



	// Bits 0-9 hold the word index, bits 10-13 the trailing punctuation, bit 14 marks a generated word.
	private static final int wordEntryWidth(short nIndex){
		short[] glyphs=null;
		int width=0;
		int word=nIndex&1023;
		int total=wordWidthCache[word];
		// Generated words are always measured afresh; others use wordWidthCache, where 0 means not yet
		// measured. A word 20 wide with a comma 3 wide and a space 4 wide gives 27.
		if((nIndex&16384)!=0){
			glyphs=statText(nIndex&1023);
			width=measureGlyphs(glyphs);
			width+=punctuationWidth((nIndex&15360)>>10);
			total=width+spaceAdvance;
		}else if(total==0){
			glyphs=cacheEntries[word];
			width=measureGlyphs(glyphs);
			width+=punctuationWidth((nIndex&15360)>>10);
			total=width+spaceAdvance;
		}
		return total;
	}



	private static final void rebuildPunctuation(){
		for(int i=0;i<wordWidthCache.length;i++){
			wordWidthCache[i]=0;
		}
		for(int i=0;i<punctuationWidths.length;i++){
			punctuationWidths[i]=(byte)measureGlyphs(punctuationGlyphs[i]);
		}
	}



	private static final void loadStringTable(){
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/I"));
			int j=dataInputStream.readByte();
			itemTable=new short[j][];
			for(int k=0;k<j;k++){
				itemTable[k]=encodeText(readString(dataInputStream));
			}
			dataInputStream.close();
		}catch(Exception ex){}
	}



	private static final void loadPageStrings(int page){
		try{
			DataInputStream dataInputStream=new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/P"+gameMode2));
			// The page table holds one short per page, each an offset counted from the end of that
			// entry.
			dataInputStream.skip(2*page);
			int offset=dataInputStream.readShort();
			dataInputStream.skip(offset);
			int index=0;
			short count=0;
			try{
				// If the header cannot be read the count stays 0 and nothing is stored.
				index=dataInputStream.readShort();
				count=dataInputStream.readShort();
			}catch(IOException ex){}
			for(int l=0;l<count;l++){
				// Strings go to consecutive indices starting at the one read from the header.
				buildGlyphRow(index,readString(dataInputStream));
				index++;
			}
			dataInputStream.close();
			System.gc();
		}catch(Exception ex){}
	}


    // Each entry packs: 0x8000 line break, 0x4000 single-character glyph,
    // 0x3c00 trailing punctuation index, 0x3ff word index (0x3ff = blank).
    private static final void buildGlyphRow(int index, String text)
    {
        String words[] = splitWords(text);
        textRows[index] = new short[words.length];
        for(int i = 0; i < words.length; i++)
        {
            String word = words[i];
            int entry = 0;
            // A lone character that is not the last token is a bare separator. It becomes a blank
            // entry, flagged as a break if it is a newline.
            if(word.length() == 1 && i != words.length - 1)
            {
                if(word.charAt(word.length() - 1) == '\n')
                    entry = 0 | 0x8000;
                entry |= 0x3ff;
            } else
            {
                if(word.charAt(word.length() - 1) == '\n')
                    entry = 0 | 0x8000;
                // Every token but the last is read as ending with one separator, so its
                // punctuation sits one place from the end. The last token has no separator.
                int tail = 2;
                if(i == words.length - 1)
                    tail = 1;
                int k;
                if((k = punctuationIndex(word.charAt(word.length() - tail))) != -1)
                {
                    // The punctuation index must fit in 4 bits, 0 to 15.
                    entry |= k << 10 & 0x3c00;
                    word = word.substring(0, word.length() - tail);
                } else
                {
                    // With no punctuation, only the separator is cut, and nothing is cut from the
                    // last token.
                    word = word.substring(0, word.length() - (tail - 1));
                }
                if((k = singleCharIndex(word)) != -1)
                    entry |= 0x4000 | k;
                else
                    entry |= cacheIndex(encodeText(word));
            }
            // Bit 15 makes the short negative, so readers test it with & 0x8000, not by sign.
            textRows[index][i] = (short)(entry & 0xffff);
        }

    }


    /**
     * Counts the lines row takes when wrapped to maxWidth, with the same breaks as
     * drawWrappedText, except that a word too wide for maxWidth is forced onto a line of its own. An
     * empty row gives 0. Example: widths 10, 10, 10 with maxWidth = 25 give 2 lines, the third word
     * opening the second.
     */
    private static final int countLines(int row, int maxWidth)
    {
        short entries[] = textRows[row];
        int pos = 0;
        int lineWidth = 0;
        int lines = 0;
        do
        {
            if(pos >= entries.length)
                break;
            lineWidth += wordEntryWidth(entries[pos]);
            if(lineWidth > maxWidth || (entries[pos] & 0x8000) != 0)
            {
                if((entries[pos] & 0x8000) != 0)
                {
                    // A break on a word that overflowed ends two lines: the one before it and the
                    // one it starts.
                    if(lineWidth > maxWidth)
                        lines++;
                    pos++;
                } else
                if(lineWidth == wordEntryWidth(entries[pos]))
                    pos++;
                lineWidth = 0;
                lines++;
            } else
            {
                pos++;
            }
        } while(true);
        // A trailing line without a break still counts.
        if(lineWidth != 0)
            lines++;
        return lines;
    }


    /**
     * Total row width less spaceAdvance, the same amount drawTextRange takes off a line's width
     * when it aligns it.
     */
    private static final int textRowWidth(int row)
    {
        short entries[] = textRows[row];
        int total = 0;
        for(int k = 0; k < entries.length; k++)
            total += wordEntryWidth(entries[k]);

        return total - spaceAdvance;
    }


    public static final void drawTextLine(Graphics g, int row, int x, int y, int anchor)
    {
        drawTextRange(g, row, 0, textRows[row].length, x, y, anchor);
    }


    /**
     * Draws entries start (inclusive) to end (exclusive) of row at x, y with anchor. Blank
     * entries (1023) draw nothing but still advance x.
     */
    public static final void drawTextRange(Graphics g, int row, int start, int end, int x, int y, int anchor)
    {
        short entries[] = textRows[row];
        int penX = x;
        int anchorBits = anchor;
        // HCENTER and RIGHT are done by moving the start x, and the bit is then cleared so each
        // glyph is not aligned again. Example: a 50 px range with spaceAdvance 2 is centred by
        // shifting left 24.
        if((anchor & Graphics.HCENTER) != 0)
        {
            int centerWidth = 0;
            for(int j4 = start; j4 < end; j4++)
                centerWidth += wordEntryWidth(entries[j4]);

            penX -= centerWidth - spaceAdvance >> 1;
            anchorBits &= ~Graphics.HCENTER;
        } else
        if((anchor & Graphics.RIGHT) != 0)
        {
            int rightWidth = 0;
            for(int k4 = start; k4 < end; k4++)
                rightWidth += wordEntryWidth(entries[k4]);

            penX -= rightWidth - spaceAdvance;
            anchorBits &= ~Graphics.RIGHT;
        }
        int glyphAnchor = anchorBits | Graphics.TOP;
        for(int l4 = start; l4 < end; l4++)
        {
            short word = (short)(entries[l4] & 0x3ff);
            if((entries[l4] & 0x4000) != 0)
                drawAligned(g, statText(word), penX, y, glyphAnchor);
            else
            if(word != 1023 && cacheEntries[word] != null)
                drawAligned(g, cacheEntries[word], penX, y, glyphAnchor);
            penX += wordEntryWidth(entries[l4]);
            short mark;
            // Punctuation indexes are stored 1-based, with 0 meaning none. The mark is drawn
            // against the right end of the advance just made.
            if((mark = (short)((entries[l4] & 0x3c00) >> 10)) != 0)
                drawAligned(g, punctuationGlyphs[mark - 1], (penX - punctuationWidth(mark)) - spaceAdvance, y, glyphAnchor);
        }

    }


    /**
     * Draws row wrapped into a box at x, top, width and height, skipping the first skipLines
     * lines as if scrolled above the top. anchor holds Graphics anchor bits. Returns true when the
     * text ran out inside the box, false once the next line would pass top + height.
     */
    public static final boolean drawWrappedText(Graphics g, int row, int x, int top, int width, int height, 
            int skipLines, int anchor)
    {
        short entries[] = textRows[row];
        int lineX = x;
        // lineY starts skipLines line pitches above top. Lines are only drawn once lineY reaches top, so the
        // skipped ones are measured but not painted.
        int lineY = top - skipLines * (getLineHeight() + 3);
        int pitch = getLineHeight() + 3;
        // For HCENTER or RIGHT the x moves to the middle or edge of the box, and drawTextRange
        // then shifts back by half or all of the line width.
        if((anchor & Graphics.HCENTER) != 0)
            lineX += width >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0)
            lineX += width;
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        do
        {
            if(pos >= entries.length)
                break;
            lineWidth += wordEntryWidth(entries[pos]);
            if(lineWidth > width || (entries[pos] & 0x8000) != 0)
            {
                // A break is consumed here only if its word still fits. Otherwise the word moves
                // down and its break fires on the next line.
                if((entries[pos] & 0x8000) != 0 && lineWidth <= width)
                    pos++;
                if(lineY >= top)
                    drawTextRange(g, row, lineStart, pos, lineX, lineY, anchor);
                lineStart = pos;
                lineWidth = 0;
                // The bottom check runs before looking for more words, so false may also come
                // right after the final line. Example: top = 0, height = 50, pitch 13: after the line at
                // 26, 39 + 13 > 50.
                if((lineY += pitch) + pitch > top + height)
                    return false;
            } else
            {
                pos++;
            }
        } while(true);
        if(pos != lineStart && lineY >= top)
            drawTextRange(g, row, lineStart, pos, lineX, lineY, anchor);
        return true;
    }


    /**
     * Steps the cursor by step with wraparound, passing over entries whose type has selectableTypes 0.
     * lastCursor holds the starting index. If the walk gets back to it, one more call with step = 0
     * leaves the cursor there.
     */
    private static final void moveSelection(int step)
    {
        if(lastCursor == -1)
            lastCursor = cursorIndex;
        cursorIndex += step;
        // Java's % keeps the sign, so a step below 0 is wrapped by hand. Example: length 5, index
        // 0, step = -1 gives -1, then 4.
        cursorIndex %= currentScene.length;
        if(cursorIndex < 0)
            cursorIndex += currentScene.length;
        if(selectableTypes[currentScene[cursorIndex][0]] == 0)
            if(lastCursor == cursorIndex)
            {
                if(step == 0)
                {
                    lastCursor = -1;
                    return;
                }
                moveSelection(step = 0);
            } else
            {
                moveSelection(step);
            }
        lastCursor = -1;
    }


    private static final void loadSceneSet(int set)
    {
        // Example: set = 3 loads resource "mn3".
        loadSceneTable("mn" + set);
    }


    /**
     * Opens scene set "mn" + mode and its scene 0: 0 the boot menu, 1 the title, 2 the in-game menu.
     */
    private static final void openSceneSet(int mode)
    {
        sceneSetIndex = mode;
        loadSceneSet(mode);
        useEnabled = true;
        backEnabled = true;
        // A failed load leaves the tables as they were, possibly still null.
        if(sceneTable != null && sceneTable.length > 0)
            changeScene(0);
    }


    /**
     * The level count, the first byte of /Z. Any error gives 0.
     */
    private static final int readLevelCount()
    {
        try
        {
            DataInputStream stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/Z"));
            int i = stream.readUnsignedByte();
            stream.close();
            return i;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }


    /**
     * Reads a short scene count, then per scene a back target and an entry count, then per entry a
     * type, a length n and n shorts. Each entry is stored as {type, nextFree, data...}. The
     * history ring is emptied. A read error is swallowed and leaves the tables as far as they were
     * filled.
     */
    private static final void loadSceneTable(String path)
    {
        try
        {
            DataInputStream stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream(path));
            short sceneCount = stream.readShort();
            int nextFree = 0;
            sceneTable = new short[sceneCount][][];
            sceneBackTargets = new short[sceneCount];
            sceneStackTop = -1;
            sceneHistory = new short[8];
            for(int l0 = 0; l0 < 8; l0++)
                sceneHistory[l0] = -1;

            for(int l = 0; l < sceneCount; l++)
            {
                sceneBackTargets[l] = stream.readShort();
                short entryCount = stream.readShort();
                sceneTable[l] = new short[entryCount][];
                for(int j1 = 0; j1 < entryCount; j1++)
                {
                    short type = stream.readShort();
                    short length = stream.readShort();
                    sceneTable[l][j1] = new short[length + 2];
                    sceneTable[l][j1][0] = type;
                    sceneTable[l][j1][1] = (short)nextFree;
                    for(int i3 = 2; i3 < length + 2; i3++)
                        sceneTable[l][j1][i3] = stream.readShort();

                }

            }

            stream.close();
        }
        catch(Exception exception)
        {
        }
    }


    public static final void updateSceneMenu(long dt)
    {
        processCommands();
    }


    // The time half of the scene menu: updateSceneMenu takes the input, this advances the arrow pulse and
    // queues the whole view, so that the map under the menu is copied back before its entries.
    private static final void addElapsed(long dt)
    {
        blinkTimer = (int)(blinkTimer + dt);
        addClipRect(0, 0, 132, 176);
    }


    private static final void drawSceneEntries(Graphics g)
    {
        drawStatusBar(g);
        for(int i = 0; i < currentScene.length; i++)
            drawSceneEntry(g, currentScene[i]);

    }


    // Scenes are kept in an 8-slot ring buffer so that -1 steps back to the previous one.
    private static final void changeScene(int sceneId)
    {
        // -1 pops the history. Any other negative sets gameState 666, which stepState has no case
        // for, so its default branch runs.
        if(sceneId < 0)
        {
            if(sceneId != -1)
            {
                gameState = 666;
                return;
            }
            if(sceneStackTop < 0)
            {
                return;
            }
            // The current slot is cleared first, so popping past the oldest entry finds -1 and
            // empties the history without changing scene.
            sceneHistory[sceneStackTop] = -1;
            if(sceneStackTop == 0)
                sceneStackTop = 7;
            else
                sceneStackTop--;
            if(sceneHistory[sceneStackTop] == -1)
            {
                sceneStackTop = -1;
                return;
            }
            sceneId = sceneHistory[sceneStackTop];
        } else
        {
            // Scene 0 restarts the history at slot 0. Other scenes are pushed, overwriting the
            // oldest after 8.
            if(sceneId == 0)
                sceneStackTop = 0;
            else
            if(++sceneStackTop == sceneHistory.length)
                sceneStackTop = 0;
            sceneHistory[sceneStackTop] = (short)sceneId;
        }
        currentScene = sceneTable[sceneId];
        // currentSceneId keeps the current scene id, which goBackScene uses to look up sceneBackTargets.
        currentSceneId = sceneId;
        for(int i = 0; i < currentScene.length; i++)
        {
            // Each entry is initialised with cursorIndex set to its own position.
            cursorIndex = i;
            initSceneEntry(currentScene[i]);
        }

        // Starting from -1, a step of 1 puts the cursor on the first selectable entry.
        cursorIndex = -1;
        moveSelection(1);
    }


    /**
     * Command codes: 0 up, 1 down, 2 left, 3 right, 4 use, 5 back.
     */
    private static final void processCommands()
    {
        for(int i = 0; i < eventCount; i++)
        {
            int command;
            if((command = commandEvents[i]) == 0)
                moveCursor(0, -1);
            if(command == 1)
                moveCursor(0, 1);
            if(command == 2)
                moveCursor(-1, 0);
            if(command == 3)
                moveCursor(1, 0);
            if(command == 4)
            {
                useCurrentItem();
                // Use and back can change the scene, so zeroing eventCount ends the loop and drops
                // the rest of the queue.
                eventCount = 0;
            }
            if(command == 5)
            {
                goBackScene();
                eventCount = 0;
            }
        }

        eventCount = 0;
    }


    private static final void moveCursor(int dx, int dy)
    {
        moveSceneEntry(currentScene[cursorIndex], dx, dy);
    }


    private static final void useCurrentItem()
    {
        if(useEnabled)
            activateSceneEntry(currentScene[cursorIndex]);
    }


    /**
     * sceneBackTargets holds each scene's back target. Below -1 clears the history and leaves to the
     * menu, -1 pops the history, and 0 or more opens that scene.
     */
    private static final void goBackScene()
    {
        if(!backEnabled)
            return;
        if(sceneBackTargets[currentSceneId] < -1)
        {
            sceneStackTop = -1;
            returnToMenu();
            return;
        }
        changeScene(sceneBackTargets[currentSceneId]);
    }


    private static final void openSaveStore()
    {
        recordStore = openOrCreateStore();
    }


    private static final void closeSaveStore()
    {
        closeRecordStore(recordStore);
    }


    /**
     * listRecordStores gives null when the suite has no record stores, and only then is "CAESAR"
     * created. Otherwise an existing "CAESAR" is opened without creating.
     */
    private static final RecordStore openOrCreateStore()
    {
        RecordStore store = null;
        String names[] = null;
        try
        {
            names = RecordStore.listRecordStores();
        }
        catch(Exception exception1) { }
        if(names != null)
        {
            try
            {
                for(int i = 0; i < names.length; i++)
                    if(names[i].compareTo("CAESAR") == 0)
                        return RecordStore.openRecordStore("CAESAR", false);

            }
            catch(Exception exception) { }
        } else
        {
            try
            {
                store = RecordStore.openRecordStore("CAESAR", true);
            }
            catch(Exception exception2) { }
        }
        return store;
    }


    private static final void closeRecordStore(RecordStore store)
    {
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(Exception exception) { }
            return;
        }
        return;
    }


    /**
     * Returns null for a null store, a failed read, or a record with no data. The two placeholder
     * records from writeRecord read back this way.
     */
    private static final ByteArrayInputStream readRecord(int recordId, RecordStore store)
    {
        ByteArrayInputStream stream = null;
        if(store != null)
        {
            try
            {
                byte data[];
                if((data = store.getRecord(recordId)) != null)
                    stream = new ByteArrayInputStream(data);
            }
            catch(Exception exception) { }
        }
        return stream;
    }


    private static final boolean writeRecord(int recordId, ByteArrayOutputStream out, RecordStore store)
    {
        // A null store or any RMS error gives false.
        boolean saved = false;
        try
        {
            byte data[] = out.toByteArray();
            // A new store first gets IDs 1 and 2 as empty records, since setRecord needs the ID to
            // exist. This lets recordId of 1 or 2 be set on a fresh store.
            if(store.getNextRecordID() == 1)
            {
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
            }
            store.setRecord(recordId, data, 0, data.length);
            saved = true;
        }
        catch(Exception exception) { }
        return saved;
    }


    private static final boolean saveRecord(int recordId, ByteArrayOutputStream out)
    {
        return writeRecord(recordId, out, recordStore);
    }


    private static final ByteArrayInputStream loadRecord(int recordId)
    {
        return readRecord(recordId, recordStore);
    }


    /**
     * Dispatches on the entry type in entry[0], and types outside 0 to 9 do nothing. initSceneEntry,
     * activateSceneEntry and moveSceneEntry follow the same rule.
     */
    private static final void drawSceneEntry(Graphics g, short entry[])
    {
        switch(entry[0])
        {
        case 0:
            drawSlotHeader(g, entry);
            return;

        case 1:
            drawItemBar(g, entry);
            return;

        case 2:
            drawItemBar(g, entry);
            return;

        case 3:
            drawTextBoxEntry(g, entry);
            return;

        case 4:
            drawItemWithLabel(g, entry);
            return;

        case 5:
            drawLevelChoiceEntry(g, entry);
            return;

        case 6:
            drawStatusLine(g, entry);
            return;

        case 7:
            drawScoreList(g, entry);
            return;

        case 8:
            drawTotalScore(g, entry);
            return;

        case 9:
            drawTextBoxEntry(g, entry);
            return;
        }
    }


    private static final void initSceneEntry(short entry[])
    {
        switch(entry[0])
        {
        case 0:
            return;

        case 1:
            initActionEntry(entry);
            return;

        case 2:
            initToggleEntry(entry);
            return;

        case 3:
            resetEntryScroll(entry);
            return;

        case 4:
            initCycleEntry(entry);
            return;

        case 5:
            initLevelChoiceEntry(entry);
            return;

        case 6:
            resetEntryScroll(entry);
            return;

        case 7:
            resetEntryScroll(entry);
            return;

        case 8:
            return;

        case 9:
            initLevelTextEntry(entry);
            return;
        }
    }


    private static final void activateSceneEntry(short entry[])
    {
        switch(entry[0])
        {
        case 0:
            return;

        case 1:
            selectEntry(entry);
            return;

        case 2:
            confirmSelection(entry);
            return;

        case 3:
            activateTextBoxEntry(entry);
            return;

        case 4:
            selectEntry(entry);
            return;

        case 5:
            confirmLevelChoice(entry);
            return;

        case 6:
            return;

        case 7:
            return;

        case 8:
            return;

        case 9:
            activateTextBoxEntry(entry);
            return;
        }
    }


    private static final void moveSceneEntry(short entry[], int dx, int dy)
    {
        switch(entry[0])
        {
        case 0:
            return;

        case 1:
            moveListSelection(entry, dx, dy);
            return;

        case 2:
            stepSelection(entry, dx, dy);
            return;

        case 3:
            scrollScores(entry, dx, dy);
            return;

        case 4:
            moveSelectionWrapped(entry, dx, dy);
            return;

        case 5:
            stepLevelChoice(entry, dx, dy);
            return;

        case 6:
            return;

        case 7:
            scrollScores(entry, dx, dy);
            return;

        case 8:
            return;

        case 9:
            scrollScores(entry, dx, dy);
            return;
        }
    }


    /**
     * Ids 9 and above 11 do nothing.
     */
    private static final void runAction(int action)
    {
        switch(action)
        {
        case 0:
            setSoundEnabled(true);
            return;

        case 1:
            setSoundEnabled(false);
            return;

        case 2:
            startLevel(selectedLevel);
            return;

        case 3:
            startLevel((byte) -1);
            return;

        case 4:
            restartLevel();
            return;

        case 5:
            enableFreePlay();
            return;

        case 6:
            disableFreePlay();
            return;

        case 7:
            continueSavedGame();
            return;

        case 8:
            showLoadingBar();
            return;

        case 9:
            return;

        case 10:
            openAboutBox();
            return;

        case 11:
            leaveToTitle();
            return;
        }
    }


    private static final boolean isSelected(short entry[])
    {
        return entry == currentScene[cursorIndex];
    }


    private static final int levelLimit()
    {
        return cheatEnabled || demoMode ? levelCount : Math.min(unlockedLevels, levelCount);
    }


    /**
     * Target step after an entry's actions: 0 or more opens that scene, -1 stays, and below -1
     * clears the history and leaves to the menu, as a Back target does.
     */
    private static final void goToEntryTarget(short entry[])
    {
        if(entry[4] >= 0)
            changeScene(entry[4]);
        else
        if(entry[4] <= -2)
        {
            sceneStackTop = -1;
            returnToMenu();
        }
    }


    private static final void drawSlotHeader(Graphics g, short entry[])
    {
        drawTextLine(g, entry[2], 66, entry[3], Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Type 1 draws row e[2]. Type 2 draws its current caption, row e[2] + e[1], between pulsing
     * arrows while selected.
     */
    private static final void drawItemBar(Graphics g, short entry[])
    {
        // Text leaves a glyph-sized clip behind, so each entry starts from the full screen.
        g.setClip(0, 0, 132, 176);
        if(isSelected(entry))
        {
            g.setColor(16774591);
            g.fillRect(4, entry[3] - 1, 124, getLineHeight() + 3);
        }
        if(entry[0] == 1)
        {
            drawTextLine(g, entry[2], 66, entry[3], Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawTextLine(g, entry[2] + entry[1], 66, entry[3], Graphics.TOP | Graphics.HCENTER);
        if(isSelected(entry))
        {
            int blink = getBlinkPhase();
            g.drawImage(iconLeft, 8 - blink, entry[3], Graphics.TOP | Graphics.LEFT);
            g.drawImage(iconRight, 124 + blink, entry[3], Graphics.TOP | Graphics.RIGHT);
        }
    }


    /**
     * Label row e[2] on the left, value row e[6] + e[1] on the right. The value ends one arrow
     * width short of 126, so the arrows fit either side of it while selected.
     */
    private static final void drawItemWithLabel(Graphics g, short entry[])
    {
        g.setClip(0, 0, 132, 176);
        int valueRow = entry[6] + entry[1];
        int valueX = 124 - iconRight.getWidth();
        if(isSelected(entry))
        {
            g.setColor(16774591);
            g.fillRect(4, entry[3] - 1, 124, getLineHeight() + 3);
        }
        drawTextLine(g, entry[2], 6, entry[3], Graphics.TOP | Graphics.LEFT);
        drawTextLine(g, valueRow, valueX, entry[3], Graphics.TOP | Graphics.RIGHT);
        if(isSelected(entry))
        {
            int blink = getBlinkPhase();
            g.drawImage(iconLeft, valueX - textRowWidth(valueRow) - 2 - blink, entry[3], Graphics.TOP | Graphics.RIGHT);
            g.drawImage(iconRight, valueX + 2 + blink, entry[3], Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * A framed level selector: row e[2], then level e[1] + 1 with its best score on the right.
     */
    private static final void drawLevelChoiceEntry(Graphics g, short entry[])
    {
        g.setClip(0, 0, 132, 176);
        int textHeight = getLineHeight();
        int boxHeight = 2 * textHeight + 8;
        int numberY = entry[3] + textHeight + 4;
        g.setColor(16774591);
        g.fillRect(4, entry[3], 124, boxHeight);
        drawFrame(g, 4, entry[3], 124, boxHeight);
        drawTextLine(g, entry[2], 66, entry[3] + 2, Graphics.TOP | Graphics.HCENTER);
        drawNumber(g, entry[1] + 1, 66, numberY, Graphics.TOP | Graphics.HCENTER);
        if(isSelected(entry))
        {
            int blink = getBlinkPhase();
            if(entry[1] > 0)
                g.drawImage(iconLeft, 8 - blink, numberY, Graphics.TOP | Graphics.LEFT);
            if(entry[1] < levelLimit() - 1)
                g.drawImage(iconRight, 124 + blink, numberY, Graphics.TOP | Graphics.RIGHT);
        }
        if(bestScores[entry[1]] > 0)
            drawNumber(g, bestScores[entry[1]], 122, numberY, Graphics.TOP | Graphics.RIGHT);
    }


    /**
     * A text box of height e[5] at y e[3], scrolled by e[1] lines. Type 9 shows the row of the
     * current level, e[2] + levelIndex.
     */
    private static final void drawTextBoxEntry(Graphics g, short entry[])
    {
        g.setClip(0, 0, 132, 176);
        int row = entry[2] + (entry[0] == 9 ? Math.max(levelIndex, 0) : 0);
        int top = entry[3];
        int height = entry[5];
        g.setColor(16774591);
        g.fillRect(2, top - 2, 128, height + 4);
        drawFrame(g, 2, top - 2, 128, height + 4);
        drawWrappedText(g, row, 4, top, 124, height, entry[1], Graphics.TOP | Graphics.LEFT);
        if(entry[1] > 0)
            g.drawImage(arrowUpImage, 128, top, Graphics.TOP | Graphics.RIGHT);
        if(countLines(row, 124) > entry[1] + height / (getLineHeight() + 3))
            g.drawImage(arrowDownImage, 128, top + height, Graphics.BOTTOM | Graphics.RIGHT);
    }


    private static final void drawStatusLine(Graphics g, short entry[])
    {
        drawTextLine(g, entry[2], 66, entry[3], Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Header row e[2], then e[4] lines of level number and best score from level e[1] on.
     */
    private static final void drawScoreList(Graphics g, short entry[])
    {
        g.setClip(0, 0, 132, 176);
        int pitch = getLineHeight() + 3;
        drawTextLine(g, entry[2], 66, entry[3], Graphics.TOP | Graphics.HCENTER);
        for(int j = 0; j < entry[4] && entry[1] + j < levelCount; j++)
        {
            int rowY = entry[3] + (j + 1) * pitch;
            drawNumber(g, entry[1] + j + 1, 10, rowY, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, bestScores[entry[1] + j], 122, rowY, Graphics.TOP | Graphics.RIGHT);
        }

        if(entry[1] > 0)
            g.drawImage(arrowUpImage, 128, entry[3] + pitch, Graphics.TOP | Graphics.RIGHT);
        if(entry[1] + entry[4] < levelCount)
            g.drawImage(arrowDownImage, 128, entry[3] + (entry[4] + 1) * pitch, Graphics.BOTTOM | Graphics.RIGHT);
    }


    private static final void drawTotalScore(Graphics g, short entry[])
    {
        int total = 0;
        for(int j = 0; j < bestScores.length; j++)
            total += bestScores[j];

        drawTextLine(g, entry[2], 6, entry[3], Graphics.TOP | Graphics.LEFT);
        drawNumber(g, total, 126, entry[3], Graphics.TOP | Graphics.RIGHT);
    }


    private static final void initActionEntry(short entry[])
    {
        entry[1] = 0;
    }


    /**
     * A sound on/off pair (actions 0 and 1) starts on the current setting, any other pair on 0.
     */
    private static final void initToggleEntry(short entry[])
    {
        entry[1] = (short)(entry[5] == 0 && entry[6] == 1 && !soundEnabled ? 1 : 0);
    }


    private static final void initCycleEntry(short entry[])
    {
        entry[1] = (short)Math.min(1, entry[5] - 1);
    }


    private static final void initLevelChoiceEntry(short entry[])
    {
        entry[1] = (short)Math.max(0, Math.min(levelIndex, levelLimit() - 1));
    }


    private static final void resetEntryScroll(short entry[])
    {
        entry[1] = 0;
    }


    private static final void initLevelTextEntry(short entry[])
    {
        resetEntryScroll(entry);
    }


    /**
     * Type 1 runs all its actions, type 4 the action of the choice shown (-1 is none).
     */
    private static final void selectEntry(short entry[])
    {
        if(entry[0] == 1)
        {
            for(int i = 5; i < entry.length; i++)
                runAction(entry[i]);

        } else
        if(entry[7 + entry[1]] != -1)
            runAction(entry[7 + entry[1]]);
        goToEntryTarget(entry);
    }


    private static final void confirmSelection(short entry[])
    {
        runAction(entry[5 + entry[1]]);
        goToEntryTarget(entry);
    }


    private static final void activateTextBoxEntry(short entry[])
    {
        for(int i = 6; i < entry.length; i++)
            runAction(entry[i]);

        goToEntryTarget(entry);
    }


    private static final void confirmLevelChoice(short entry[])
    {
        levelIndex = entry[1];
        selectedLevel = (byte)entry[1];
        for(int i = 5; i < entry.length; i++)
            runAction(entry[i]);

        goToEntryTarget(entry);
    }


    private static final void moveListSelection(short entry[], int dx, int dy)
    {
        if(dy != 0)
            moveSelection(dy);
    }


    private static final void stepSelection(short entry[], int dx, int dy)
    {
        if(dy != 0)
            moveSelection(dy);
        else
        if(dx != 0)
            entry[1] = (short)(1 - entry[1]);
    }


    private static final void moveSelectionWrapped(short entry[], int dx, int dy)
    {
        if(dy != 0)
            moveSelection(dy);
        else
        if(dx != 0)
            entry[1] = (short)((entry[1] + dx + entry[5]) % entry[5]);
    }


    private static final void stepLevelChoice(short entry[], int dx, int dy)
    {
        if(dy != 0)
            moveSelection(dy);
        else
            entry[1] = (short)Math.max(0, Math.min(entry[1] + dx, levelLimit() - 1));
    }


    /**
     * Up and down scroll the text or list. Past either end the cursor moves on instead.
     */
    private static final void scrollScores(short entry[], int dx, int dy)
    {
        if(dy == 0)
            return;
        int maxScroll;
        if(entry[0] == 7)
            maxScroll = Math.max(0, levelCount - entry[4]);
        else
            maxScroll = Math.max(0, countLines(entry[2] + (entry[0] == 9 ? Math.max(levelIndex, 0) : 0), 124) - entry[5] / (getLineHeight() + 3));
        if(entry[1] + dy >= 0 && entry[1] + dy <= maxScroll)
            entry[1] += dy;
        else
            moveSelection(dy);
    }


    /**
     * Sound on or off, saved in record 1 with the resume flags left as they are.
     */
    private static final void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        if(!enabled)
            stopPlayer(0);
        else
        if(gameState == 15)
            playMusic("/s01");
        transferSettings(true, true);
    }


    private static final void restartLevel()
    {
        releaseArrays();
        startLevel(freePlayMode ? freePlayLevel : levelIndex);
        hasSave = false;
        returningToMenu = false;
        overlayShown = false;
        gameState = 13;
    }


    private static final void enableFreePlay()
    {
        freePlayMode = true;
        levelIndex = -1;
    }


    /**
     * Free play off. It runs right before action 2 in every normal start, so the level played
     * (levelIndex, which scores and the next level follow) is the one action 2 prepares.
     */
    private static final void disableFreePlay()
    {
        freePlayMode = false;
        levelIndex = selectedLevel;
    }


    /**
     * Continues a game saved while playing: state 4 then loads record 2.
     */
    private static final void continueSavedGame()
    {
        if(savedResumeFlag != 1)
            return;
        hasSave = true;
        freePlayMode = savedFreePlayFlag == 1;
        startLevel(savedGameLevel);
        returningToMenu = false;
        overlayShown = false;
        gameState = 13;
    }


    private static final void showLoadingBar()
    {
        returningToMenu = false;
        overlayShown = false;
        resetInputState();
        gameState = 13;
    }


    // Text rows of the about box, and the version shown in it.
    private static final int R_ABOUT_TITLE = 257;
    private static final int R_VERSION_LABEL = 258;
    private static final int R_ABOUT_TEXT = 259;
    private static final String VERSION = "1,0";


    private static final void openAboutBox()
    {
        aboutTitleTextId = R_ABOUT_TITLE;
        versionLabelTextId = R_VERSION_LABEL;
        aboutBodyTextId = R_ABOUT_TEXT;
        versionText = encodeText(VERSION);
        initAboutBox();
        aboutBoxOpen = true;
        canSelect = true;
    }


    /**
     * From the game it saves and releases the level first. State 13 reloads the text, and 7 goes
     * on to the title (14).
     */
    private static final void leaveToTitle()
    {
        if(gameState == 9)
        {
            transferGame(true);
            releaseArrays();
            overlayShown = false;
        }
        returningToMenu = true;
        hasSave = false;
        gameState = 13;
    }


    /**
     * In the game it closes the scene overlay. Back on the title root leaves through the exit
     * splash (21), and the boot menu goes on to the title.
     */
    private static final void returnToMenu()
    {
        if(gameState == 9)
        {
            overlayShown = false;
            mapFullRedraw = 1;
            backButtonIcon = defaultImage;
            statusMessageId = -1;
            requestRedraw();
            addClipRect(0, 0, 132, 176);
            updateView();
            resetInputState();
        } else
        if(gameState == 15)
            gameState = 21;
        else
            runAction(11);
    }


    /**
     * One step of the state machine. dt is passed through to timers and handlers, and it also seeds
     * random in states 4 and 19.
     */
    private static final void stepState(long dt)
    {
        pollCommandEvents(dt);
        if(stateChanged)
            stateChanged = false;
        switch(gameState)
        {
        // Any state without a case, such as 666 from changeScene, stops the loop and restarts from
        // 2.
        default:
            setRunning(false);
            gameState = 2;
            break;

        case 2:
            advanceSplash(dt, 19);
            break;

        case 3:
            advanceSplash(dt, 20);
            // Running is resumed only once the delay has moved the state to 20.
            if(gameState == 20)
            {
                setRunning(true);
                return;
            }
            break;

        case 4:
            setRunning(false);
            releaseTitleImages();
            setProgress(1);
            releaseBuffer();
            System.gc();
            frameImages = null;
            random = new Random();
            random.setSeed(dt);
            setProgress(10);
            loadPageStrings(2);
            setProgress(13);
            loadPageStrings(0);
            setProgress(17);
            loadPageStrings(1);
            setProgress(18);
            loadPageStrings(3);
            setProgress(20);
            loadTrackTable();
            loadPanelImages();
            setProgress(25);
            initLevelSlots();
            loadItemStats();
            setProgress(45);
            initArrays();
            cursorScreenX = 0;
            cursorScreenY = 12;
            setProgress(50);
            loadInfoPanelImages();
            setProgress(55);
            loadIcons();
            setProgress(60);
            loadMap();
            resetStats();
            setProgress(65);
            openSceneSet(2);
            loadLevel(backupLevelValue);
            setProgress(95);
            // Bit 1 of mapEffectFlags enables initBubbles, and bit 0 enables initMapClouds.
            if((mapEffectFlags & 2) >> 1 == 1)
                initBubbles();
            if((mapEffectFlags & 1) == 1)
                initMapClouds();
            initBlocks();
            setProgress(100);
            releasePngBuffers();
            loadFinished = true;
            // A saved game is transferred only after the level is built.
            if(hasSave)
            {
                transferGame(false);
                resetSprites();
                hasSave = false;
            }
            requestRedraw();
            flushScroll();
            // Marks the whole 132x176 area from the origin for repaint.
            addClipRect(0, 0, 132, 176);
            gameState = 5;
            setRunning(true);
            break;

        case 5:
            processLevelReadyInput();
            System.gc();
            break;

        case 10:
            update(dt);
            break;

        case 13:
            setRunning(false);
            // loadingPercent steps from 10 to 100, with a repaint after each stage.
            loadingPercent = 10;
            repaintScreen();
            releaseEnding();
            initBuffers();
            loadingPercent = 30;
            repaintScreen();
            loadLevelScreen();
            loadingPercent = 40;
            repaintScreen();
            initGlyphCache();
            loadingPercent = 60;
            repaintScreen();
            loadStringTable();
            System.gc();
            loadingPercent = 90;
            setProgress(10);
            loadPageStrings(4);
            loadingPercent = 100;
            gameState = 7;
            viewChanged = false;
            // There is no break, so state 13 falls through to 7 in the same step.
            setRunning(true);

        case 7:
            repaintScreen();
            System.gc();
            // returningToMenu sends the loader to the menu (14), otherwise to the game (4).
            if(returningToMenu)
            {
                gameState = 14;
                return;
            }
            gameState = 4;
            break;

        case 8:
            handleResultInput(dt);
            break;

        case 9:
            if(levelEndPending)
            {
                for(queueSlotIndex = 0; queueSlotIndex < queueTypes.length; queueSlotIndex++)
                {
                    // -2 is the empty-slot value the queue arrays start with.
                    queueTypes[queueSlotIndex] = -2;
                    queueArgs[queueSlotIndex] = -2;
                    queueBannerTypes[queueSlotIndex] = -2;
                    queueParam2[queueSlotIndex] = -2;
                    labelTexts[queueSlotIndex] = "";
                }

                queueSlotIndex = 0;
                lastScore = computeTotalScore();
                // levelIndex -1 means there is no level to score. Otherwise the best score per
                // level is kept.
                if(levelIndex != -1 && lastScore > bestScores[levelIndex])
                    bestScores[levelIndex] = lastScore;
                // gameState is -1 while arrays are released, then 8.
                gameState = -1;
                releaseArrays();
                loadResultImages();
                gameState = 8;
                if(levelWon)
                    playMusic("/s19");
                else
                    playMusic("/s20");
                break;
            }
            updateScreen(dt);
            break;

        case 12:
            stopPlayer(0);
            releasePlayer(0);
            GameMidlet.quit();
            break;

        case 14:
            setRunning(false);
            releasePanelImages();
            releaseIcons();
            System.gc();
            releaseBuffer();
            System.gc();
            setProgress(10);
            // initEffects runs only on the first visit to state 14.
            if(!effectsInitialized)
            {
                initEffects();
                effectsInitialized = true;
            }
            frameImages = null;
            openSceneSet(1);
            setKeyMaps(defaultCommandKeyTable, defaultCommandRepeatTable);
            setProgress(40);
            startTitle();
            loadPageStrings(3);
            setProgress(50);
            loadPageStrings(1);
            setProgress(55);
            loadPageStrings(4);
            setProgress(60);
            initTitleMap();
            setProgress(70);
            loadTitleImages();
            initScrollBounds();
            setProgress(90);
            initTitleSprites();
            releasePngBuffers();
            setProgress(100);
            gameState = 15;
            // The first pass resets difficulty and skips the text shown on later returns.
            if(firstTitleVisit)
            {
                titlePhase = 0;
                awaitingTitleKey = true;
                firstTitleVisit = false;
            } else
            {
                playMusic("/s01");
            }
            requestRedraw();
            flushScroll();
            addClipRect(0, 0, 132, 176);
            setRunning(true);
            break;

        case 15:
            updateTitleScreen(dt);
            break;

        case 16:
            stopPlayer(0);
            releaseAllPlayers();
            releaseBuffer();
            System.gc();
            setProgress(1);
            setKeyMaps(defaultCommandKeyTable, defaultCommandRepeatTable);
            setProgress(10);
            initEndingScroll();
            setProgress(30);
            prepareEndingMap();
            setProgress(60);
            loadEndingSprites();
            setProgress(80);
            loadEndingExtras();
            initEndingLayout();
            setProgress(100);
            playMusic("/s22");
            gameState = 17;
            break;

        case 17:
            updateEnding(dt);
            break;

        case 19:
            setRunning(false);
            advanceSplash(dt, 19);
            System.gc();
            computeCodeModulus();
            levelCount = readLevelCount();
            bestScores = new short[levelCount];
            gameMode2 = 0;
            initBuffers();
            prepareGlyphs();
            loadFontSheet(0, 0);
            transferSettings(false, true);
            setRunning(false);
            charMin = '\u25E6';
            charMax = '\u266B';
            random = new Random();
            random.setSeed(dt);
            loadStringTable();
            returningToMenu = true;
            initGlyphCache();
            loadFrameImages();
            loadCursorImages();
            initStatusBar();
            loadPageStrings(4);
            openSceneSet(0);
            setKeyMaps(defaultCommandKeyTable, defaultCommandRepeatTable);
            gameState = 3;
            break;

        case 20:
            updateSceneMenu(dt);
            addElapsed(dt);
            break;

        case 21:
            setRunning(false);
            releaseArrays();
            loadSplashImage();
            gameState = 22;
            setRunning(true);
            break;

        case 22:
            handleSplashInput(dt);
            break;
        }
    }


    private static final void resetFrame()
    {
        if(gamePaused)
            stateChanged = true;
        mapFullRedraw = 1;
        infoPanelNeedsFullPaint = 1;
        levelScreenPending = 1;
        // In state 10 the full repaint is skipped. Other states repaint the whole 132x176 area.
        if(gameState != 10)
        {
            addClipRect(0, 0, 132, 176);
            repaintScreen();
        }
        resetInputState();
        if(gameState == 15 && soundEnabled)
            startPlayerSafe(3);
    }


	/**
	 * The HUD, cursor and map resources load once, on the first state 9 update with no transition,
	 * dialog, shop or end-of-level flag set. With sound on, states 9 and 10 stop player 0 on every
	 * update, and state 15 jumps to state 3.
	 */
	private static final void updateMenuState() {
		if (gameState == 9) {
			// 首次空闲时加载 HUD 资源
			if (!choiceMenuOpen && !infoPanelOpen && !textBoxOpen && !helpScreenOpen && !overlayShown && !statsScreenOpen && !menuLocked) {
				setModeIdle();
				resetAnchor();
				setMenuState();
				choiceMenuOpen = true;
				backButtonIcon = defaultImage;
				statusMessageId = -1;
			}
			if (soundEnabled) {
				stopPlayer(0);
				return;
			}
		} else if (gameState == 10) {
			if (soundEnabled) {
				stopPlayer(0);
				return;
			}
		} else if (gameState == 15 && soundEnabled) {
			stopPlayerSafe(3);
		}
	}


	/**
	 * Ignored while sound is off. Exceptions are swallowed so that none escapes into the player's
	 * event thread.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (soundEnabled) {
			try {
				// At end of media, the device state is reset before the current player is stopped.
				if (event.equals(END_OF_MEDIA)) {
					playerActive = false;
					currentTrack = -1;
					if (activePlayerIndex != -1) {
						stopPlayer(activePlayerIndex);
					}
				} else {
					onPlayerEvent(player, event, data);
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
	}


	private static final void drawScreenForState(Graphics gc) {
		switch (gameState) {
			case 2:
				drawSplash(gc, "/B.png");
				return;
			case 3:
			case 19:
				drawSplash(gc, "/D.png");
				return;
			// The selector background is drawn only while levelScreenPending is set. Its icons are released
			// and System.gc() is called straight after, to keep memory low. Only state 5 also sets
			// loadFinished.
			case 4:
				// 只在第一帧加载 selector 图片
				if (levelScreenPending != 0) {
					loadLevelScreen();
					drawLevelScreen(gc);
					releaseLevelScreen();
					System.gc();
					levelScreenPending = 0;
				}
				drawLoadingBar(gc);
				return;
			case 5:
				if (levelScreenPending != 0) {
					loadLevelScreen();
					drawLevelScreen(gc);
					releaseLevelScreen();
					System.gc();
					levelScreenPending = 0;
					loadFinished = true;
				}
				drawLoadingBar(gc);
				return;
			case 7:
				drawLevelScreen(gc);
				return;
			case 8:
				drawResultScreen(gc);
				return;
			case 9:
				paintScreen(gc);
				if (!softKeyBlinking) {
					drawStatusBar(gc);
				}
				drawBackButton(gc);
				return;
			case 10:
				paintMap(gc);
				drawStatusBar(gc);
				drawBackButton(gc);
				return;
			case 13: // 开屏黑屏
				gc.setClip(0, 0, 132, 176);
				gc.setColor(0);
				gc.fillRect(0, 0, 132, 176);
				return;
			case 14:
				if (levelScreenPending != 0) {
					loadLevelScreen();
					drawLevelScreen(gc);
					releaseLevelScreen();
					System.gc();
					levelScreenPending = 0;
				}
				drawLoadingBar(gc);
				return;
			case 15:
				paintTitleScreen(gc);
				if (titlePhase == -1) {
					if (helpScreenOpen) {
						drawSubMenu(gc);
						backButtonIcon = defaultImage;
						drawBackButton(gc);
						drawStatusBar(gc);
						return;
					}
					if (aboutBoxOpen) {
						drawAboutBox(gc);
						backButtonIcon = defaultImage;
						drawBackButton(gc);
						drawStatusBar(gc);
						return;
					}
					drawSceneEntries(gc);
					drawBackButton(gc);
					return;
				}
				// With an open submenu, only the background is drawn.
				break;
			case 16:
				if (levelScreenPending != 0) {
					loadLevelScreen();
					drawLevelScreen(gc);
					releaseLevelScreen();
					System.gc();
					levelScreenPending = 0;
				}
				drawLoadingBar(gc);
				return;
			case 17:
				paintEnding(gc);
				return;
			case 20:
				gc.setClip(0, 0, 132, 176);
				gc.setColor(9480353);
				gc.fillRect(0, 0, 132, 176);
				drawSceneEntries(gc);
				drawBackButton(gc);
				return;
			case 22:
				drawSplash(gc);
				break;
			default:
				break;
		}
	}


	// 累计时间，超过 2 秒后切换到指定状态
	private static final void advanceSplash(long elapsed, int nextState) {
		splashElapsed += elapsed;
		if (splashElapsed > 2000L) {
			gameState = (byte) nextState;
			bgImage = null;
			splashElapsed = 0L;
		}
	}


	/**
	 * The image is loaded once and kept in bgImage until advanceSplash clears it. A failed load
	 * leaves it null. Anchor 3 is HCENTER | VCENTER, so the image centres on the 132x176 screen.
	 */
	private static final void drawSplash(Graphics gc, String path) {
		if (bgImage == null) {
			try {
				bgImage = Image.createImage(path);
			} catch (Exception e) {}
		}
		gc.setClip(0, 0, 132, 176);
		gc.setColor(16777215);
		gc.fillRect(0, 0, 132, 176);
		gc.drawImage(bgImage, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
	}


	public static final void setSharedBytes(byte[] data) {
		dataBuffer = data;
	}


	/**
	 * Item-specific ids read the arrays at currentOrderIndex, so currentOrderIndex must stay within 0..4.
	 */
	private static final String formatStat(int id) {
		String text = "";
		switch (id) {
			case 0:
				text = text + costsTable[currentOrderIndex];
				break;
			case 84:
				text = text + enemyCount;
				break;
			case 85:
				text = text + (12 - stunTimers[currentOrderIndex]);
				break;
			case 86:
				text = text + (3 - moveTimers[currentOrderIndex]);
				break;
			case 90:
				text = text + cooldowns[currentOrderIndex];
				break;
			case 92:
				// Items that are boosted or have flag bit 6 set show a value moved 20 further out.
				// A modifier of -5 shows -15, and 5 shows 25. Otherwise the absolute value is
				// shown: -5 shows 5.
				if (guarded[currentOrderIndex] != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1) {
					text = text + Math.abs(attackPower[currentOrderIndex]);
					break;
				}
				if (attackPower[currentOrderIndex] < 0) {
					text = text + (Math.abs(attackPower[currentOrderIndex]) - 20);
					break;
				}
				text = text + (Math.abs(attackPower[currentOrderIndex]) + 20);
				break;
			case 122:
				text = text + (12 - curseTimers[currentOrderIndex]);
				break;
			case 125:
				text = text + guardTimers[currentOrderIndex];
				break;
			case 127:
				text = text + currentLabel;
				break;
			// Unlike case 132, this total includes freeFlags.
			case 128:
				{
					int total = freeFlags;
					for (int n = 0; n < stakedFlags.length; n++) {
						total += stakedFlags[n];
					}
					text = text + total;
					break;
				}
			case 132:
				{
					int total = 0;
					for (int n = 0; n < stakedFlags.length; n++) {
						total += stakedFlags[n];
					}
					text = text + total;
					break;
				}
			case 133:
				text = text + populationGoal;
				break;
			// Unknown ids return an empty string.
			default:
				break;
		}
		return text;
	}


	private static short[] statText(int id) {
		return encodeText(formatStat(id));
	}


	/**
	 * A single-line box is used when there is neither text nor a choice. The divider appears only
	 * in the tall box. The HUD is skipped under a popup, except in state 20.
	 */
	private static final void drawDialogBox(Graphics gc) {
		gc.setClip(0, 0, 132, 176);
		if (currentSceneId == 0 && bombsTotal == 0) {
			gc.setColor(16774591);
			gc.fillRect(18, 146, 95, 16);
			drawFrame(gc, 16, 144, 99, 20);
		} else {
			gc.setColor(16774591);
			gc.fillRect(18, 126, 95, 36);
			drawFrame(gc, 16, 124, 99, 40);
			if (blinkPhase) {
				gc.setColor(6186617);
				gc.drawLine(16, 144, 113, 144);
			}
		}
		if (canSelect) {
			backButtonIcon = defaultImage;
		} else {
			backButtonIcon = null;
		}
		if (!softKeyBlinking || gameState == 20) {
			drawStatusBar(gc);
		}
	}


	/**
	 * Does nothing once 512 buildings exist. A slot is free only when its type is 0 and flag bit
	 * 0x40 is clear. If no slot is free, nothing is charged. The cost is spec[4] * 10, so a spec
	 * cost of 3 deducts 30.
	 */
	private static final void placeBuilding(int type, int x, int y) {
		if (unitTotal >= 512) {
			return;
		}
		int placed = 0;
		int slot = 0;
		// 找到第一个空闲槽位
		while (slot < buildingTypes.length) {
			if (buildingTypes[slot] != 0 || (cellState[slot] & 0x40) != 0) {
				slot++;
				continue;
			}
			buildingTypes[slot] = (byte) type;
			cellX[slot] = (byte) x;
			cellY[slot] = (byte) y;
			cellState[slot] = 0;
			// spec[1] is the starting value of cellHealth.
			cellHealth[slot] = unitStats[type][1];
			placed = 1;
			unitTotal++;
			break;
		}
		if (placed == 0) {
			return;
		}
		money -= unitStats[type][4] * 10;
		buildingCountByType[type]++;
		adjustArmyPower((byte) type, true);
		adjustBonuses((byte) type, true);
		byte tileId = unitStats[type][12];
		if (tileLevel(tileId) != -1) {
			keepPlacing = true;
		} else {
			keepPlacing = false;
		}
		// spec[7] picks the stat. spec[8] is the amount, multiplied by 20 for capacities, so 5
		// adds 100.
		switch (unitStats[type][7]) {
			case 1:
				chargeCapacity += 1000;
				monthlyCharge += unitStats[type][8] * 20;
				break;
			case 2:
				bonusB += unitStats[type][8] * 20;
				break;
			case 4:
				moraleBonus += unitStats[type][8];
				break;
			case 5:
				// Zone capacity comes from the spec of the building listed in statIndexByTileCode for
				// tile 24, 23 or 22, not from the placed type. Any tile other than 24 or 23 counts
				// as residential.
				supplyCapacity += 250;
				if (tileId == 24) {
					zoneTile24Count++;
					monthlySupply += unitStats[statIndexByTileCode[24]][8] * 20;
					break;
				}
				if (tileId == 23) {
					zoneTile23Count++;
					monthlySupply += unitStats[statIndexByTileCode[23]][8] * 20;
					break;
				}
				residentialZoneCount++;
				monthlySupply += unitStats[statIndexByTileCode[22]][8] * 20;
				break;
			case 6:
				morale += unitStats[type][8];
				break;
			case 7:
				killCount += unitStats[type][8];
				break;
			case 8:
				landmarkBuilt = true;
				// Assigned, not added: a later landmark replaces the earlier bonus.
				freeFlags = unitStats[type][8];
				break;
			case 9:
				energy += unitStats[type][8];
				break;
			case 10:
				extraScore += unitStats[type][8];
				break;
			default:
				break;
		}
		// The tile is written last, after every counter has been updated.
		placeTile(unitStats[type][12], x, y);
	}


	/**
	 * Re-stamps the map tile of every slot with a nonzero type. Flag bits are not checked.
	 */
	public static final void restoreBuildingTiles() {
		for (int n = 0; n < buildingTypes.length; n++) {
			if (buildingTypes[n] != 0) {
				placeTile(unitStats[buildingTypes[n]][12], cellX[n], cellY[n]);
			}
		}
	}


	// 放置道路块；与已有道路交叉时换成交叉块
	private static final void placeRoadPiece(int tile, int x, int y) {
		short current;
		if ((current = getTile(x, y)) != 4 && current != 33) {
			if (current != 5 && current != 32) {
				placeTile(tile, x, y);
				return;
			}
			placeTile(33, x, y);
			return;
		}
		placeTile(34, x, y);
	}


	// preview 为 true 时只绘制预览，否则沿拖拽线修建道路
	private static final void processRoadDrag(boolean preview, Graphics gc) {
		int horizontal = 0;
		if (cursorY == anchorY) {
			horizontal = 1;
		}
		int step = 1;
		int length;
		if (horizontal != 0) {
			length = Math.abs(cursorX - anchorX);
			if (cursorX - anchorX < 0) {
				step = -1;
			}
		} else {
			length = Math.abs(cursorY - anchorY);
			if (cursorY - anchorY < 0) {
				step = -1;
			}
		}
		for (int n = 0; n <= length; n++) {
			int cellX;
			int cellY;
			if (horizontal != 0) {
				cellX = anchorX + n * step;
				cellY = anchorY;
			} else {
				cellX = anchorX;
				cellY = anchorY + n * step;
			}
			if (preview) {
				// Cells are 16 pixels. The preview sits 12 pixels below the cell's map position.
				drawMarker(gc, cellX * 16 + offsetX, cellY * 16 + offsetY + BORDER_TOP);
			} else {
				money -= unitStats[itemIndex][4] * 10;
				updateRoadPiece(cellX, cellY, roadLevel);
			}
		}
		// Clearing the start point to -1 ends the drag, so a second commit cannot rebuild the same
		// line.
		if (!preview) {
			anchorX = -1;
			anchorY = -1;
		}
	}


	// 根据四邻道路选择本格及邻格的道路块形状
	private static final void updateRoadPiece(int x, int y, int level) {
		roadCount++;
		short up = getTile(x, y - 1);
		short down = getTile(x, y + 1);
		short left = getTile(x - 1, y);
		short right = getTile(x + 1, y);
		int hasLeft = 0;
		int hasRight = 0;
		int hasUp = 0;
		int hasDown = 0;
		if (isRoadTile(up)) {
			hasUp = 1;
			int neighborLevel = roadLevelOf(up);
			if (roadShapeOf(up) == 15) {
				if (neighborLevel == 2) {
					placeRoadPiece(61, x, y - 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(60, x, y - 1);
				} else {
					short here = getTile(x, y);
					if (level <= 0 && here != 5 && here != 32 && roadLevelOf(getTile(x, y - 2)) <= 0) {
						placeRoadPiece(10, x, y - 1);
					} else {
						placeRoadPiece(13, x, y - 1);
					}
				}
			} else if (roadShapeOf(up) == 8) {
				if (neighborLevel == 2) {
					placeRoadPiece(49, x, y - 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(48, x, y - 1);
				} else {
					placeRoadPiece(9, x, y - 1);
				}
			} else if (roadShapeOf(up) != 10 && roadShapeOf(up) != 13) {
				if (neighborLevel == 0) {
					placeRoadPiece(5, x, y - 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(58, x, y - 1);
				} else {
					placeRoadPiece(59, x, y - 1);
				}
			} else if (up == 34 && level == 0 && roadLevelOf(getTile(x, y - 2)) == 0) {
				placeRoadPiece(10, x, y - 1);
			} else if (roadShapeOf(up) == 10 && neighborLevel == 0
					&& (level == 0 && roadLevelOf(getTile(x, y - 2)) > 0 || level > 0 && roadLevelOf(getTile(x, y - 2)) == 0)) {
				placeRoadPiece(13, x, y - 1);
			}
		}
		if (isRoadTile(down)) {
			hasDown = 1;
			int neighborLevel = roadLevelOf(down);
			if (roadShapeOf(down) == 13) {
				if (neighborLevel == 2) {
					placeRoadPiece(61, x, y + 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(60, x, y + 1);
				} else {
					short here = getTile(x, y);
					if (level <= 0 && here != 5 && here != 32 && roadLevelOf(getTile(x, y + 2)) <= 0) {
						placeRoadPiece(10, x, y + 1);
					} else {
						placeRoadPiece(13, x, y + 1);
					}
				}
			} else if (roadShapeOf(down) == 8) {
				if (neighborLevel == 2) {
					placeRoadPiece(53, x, y + 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(52, x, y + 1);
				} else {
					placeRoadPiece(8, x, y + 1);
				}
			} else if (roadShapeOf(down) != 10 && roadShapeOf(down) != 15) {
				if (neighborLevel == 0) {
					placeRoadPiece(5, x, y + 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(58, x, y + 1);
				} else {
					placeRoadPiece(59, x, y + 1);
				}
			} else if (down == 34 && level == 0 && roadLevelOf(getTile(x, y + 2)) == 0) {
				placeRoadPiece(10, x, y + 1);
			} else if (roadShapeOf(down) == 10 && neighborLevel == 0
					&& (level == 0 && roadLevelOf(getTile(x, y + 2)) > 0 || level > 0 && roadLevelOf(getTile(x, y + 2)) == 0)) {
				placeRoadPiece(13, x, y + 1);
			}
		}
		if (isRoadTile(left)) {
			hasLeft = 1;
			int neighborLevel = roadLevelOf(left);
			if (roadShapeOf(left) != 15 && roadShapeOf(left) != 13 && roadShapeOf(left) != 10) {
				if (roadShapeOf(left) == 12) {
					if (neighborLevel == 2) {
						placeRoadPiece(63, x - 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(62, x - 1, y);
					} else {
						short here = getTile(x, y);
						if (level <= 0 && here != 4 && here != 33 && roadLevelOf(getTile(x - 2, y)) <= 0) {
							placeRoadPiece(11, x - 1, y);
						} else {
							placeRoadPiece(14, x - 1, y);
						}
					}
				} else if (roadShapeOf(left) == 8) {
					if (neighborLevel == 2) {
						placeRoadPiece(51, x - 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(50, x - 1, y);
					} else {
						placeRoadPiece(6, x - 1, y);
					}
				} else if (left == 35 && level == 0 && roadLevelOf(getTile(x - 2, y)) == 0) {
					placeRoadPiece(11, x - 1, y);
				} else if (roadShapeOf(left) == 11 && neighborLevel == 0
						&& (level == 0 && roadLevelOf(getTile(x - 2, y)) > 0 || level > 0 && roadLevelOf(getTile(x - 2, y)) == 0)) {
					placeRoadPiece(14, x - 1, y);
				}
			} else if (neighborLevel == 0) {
				placeRoadPiece(5, x - 1, y);
			} else if (neighborLevel == 1) {
				placeRoadPiece(58, x - 1, y);
			} else {
				placeRoadPiece(59, x - 1, y);
			}
		}
		if (isRoadTile(right)) {
			hasRight = 1;
			int neighborLevel = roadLevelOf(right);
			if (roadShapeOf(right) != 15 && roadShapeOf(right) != 13 && roadShapeOf(right) != 10) {
				if (roadShapeOf(right) == 14) {
					if (neighborLevel == 2) {
						placeRoadPiece(63, x + 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(62, x + 1, y);
					} else {
						short here = getTile(x, y);
						if (level <= 0 && here != 4 && here != 33 && roadLevelOf(getTile(x + 2, y)) <= 0) {
							placeRoadPiece(11, x + 1, y);
						} else {
							placeRoadPiece(14, x + 1, y);
						}
					}
				} else if (roadShapeOf(right) == 8) {
					if (neighborLevel == 2) {
						placeRoadPiece(55, x + 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(54, x + 1, y);
					} else {
						placeRoadPiece(7, x + 1, y);
					}
				} else if (right == 35 && level == 0 && roadLevelOf(getTile(x + 2, y)) == 0) {
					placeRoadPiece(11, x + 1, y);
				} else if (roadShapeOf(right) == 11 && neighborLevel == 0
						&& (level == 0 && roadLevelOf(getTile(x + 2, y)) > 0 || level > 0 && roadLevelOf(getTile(x + 2, y)) == 0)) {
					placeRoadPiece(14, x + 1, y);
				}
			} else if (neighborLevel == 0) {
				placeRoadPiece(5, x + 1, y);
			} else if (neighborLevel == 1) {
				placeRoadPiece(58, x + 1, y);
			} else {
				placeRoadPiece(59, x + 1, y);
			}
		}
		// Left and right only: a level 0 cell uses piece 11 only while neither side neighbour has
		// a level above 0, otherwise 14.
		if (hasUp == 0 && hasDown == 0 && hasLeft != 0 && hasRight != 0) {
			if (level == 2) {
				placeRoadPiece(63, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(62, x, y);
				return;
			}
			if (roadLevelOf(right) <= 0 && roadLevelOf(left) <= 0) {
				placeRoadPiece(11, x, y);
				return;
			}
			placeRoadPiece(14, x, y);
			return;
		}
		if (hasUp != 0 && hasDown == 0 && hasLeft == 0 && hasRight == 0) {
			if (level == 2) {
				placeRoadPiece(53, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(52, x, y);
				return;
			}
			placeRoadPiece(8, x, y);
			return;
		}
		if (hasUp == 0 && hasDown != 0 && hasLeft == 0 && hasRight == 0) {
			if (level == 2) {
				placeRoadPiece(49, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(48, x, y);
				return;
			}
			placeRoadPiece(9, x, y);
			return;
		}
		if (hasUp == 0 && hasDown == 0 && hasLeft == 0 && hasRight != 0) {
			if (level == 2) {
				placeRoadPiece(51, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(50, x, y);
				return;
			}
			placeRoadPiece(6, x, y);
			return;
		}
		if (hasUp == 0 && hasDown == 0 && hasLeft != 0 && hasRight == 0) {
			if (level == 2) {
				placeRoadPiece(55, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(54, x, y);
				return;
			}
			placeRoadPiece(7, x, y);
			return;
		}
		// Up and down only: the same rule as the horizontal case, with pieces 10 and 13.
		if (hasUp != 0 && hasDown != 0 && hasLeft == 0 && hasRight == 0) {
			if (level == 2) {
				placeRoadPiece(61, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(60, x, y);
				return;
			}
			if (roadLevelOf(up) <= 0 && roadLevelOf(down) <= 0) {
				placeRoadPiece(10, x, y);
				return;
			}
			placeRoadPiece(13, x, y);
			return;
		}
		// No road neighbours: an isolated piece for the given level.
		if (hasUp == 0 && hasDown == 0 && hasLeft == 0 && hasRight == 0) {
			if (level == 0) {
				placeRoadPiece(12, x, y);
				return;
			}
			if (level == 1) {
				placeRoadPiece(56, x, y);
				return;
			}
			placeRoadPiece(57, x, y);
			return;
		}
		// Any other mix of neighbours, such as a corner, a T or all four, falls through to the
		// general piece for the level.
		if (level == 0) {
			placeRoadPiece(5, x, y);
			return;
		}
		if (level == 1) {
			placeRoadPiece(58, x, y);
			return;
		}
		placeRoadPiece(59, x, y);
	}


	// 拆除道路后重新计算四邻道路块
	private static final void removeRoad(int x, int y) {
		fillCell(x, y, 0);
		roadCount--;
		short up;
		if (isRoadTile(up = getTile(x, y - 1))) {
			updateRoadPiece(x, y - 1, roadLevelOf(up));
		}
		short down = getTile(x, y + 1);
		if (isRoadTile(getTile(x, y + 1))) {
			updateRoadPiece(x, y + 1, roadLevelOf(down));
		}
		short left;
		if (isRoadTile(left = getTile(x - 1, y))) {
			updateRoadPiece(x - 1, y, roadLevelOf(left));
		}
		short right;
		if (isRoadTile(right = getTile(x + 1, y))) {
			updateRoadPiece(x + 1, y, roadLevelOf(right));
		}
	}


    /**
     * The shape code follows setSizeFromCode: shape 1 is two tiles tall, so (x, y+1) is covered
     * too, and shape 3 is a 2x2 block. Field 12 equal to 18 selects layer 1, and anything else
     * selects layer 2.
     */
    private static final void restoreGroundTiles(byte type, int x, int y) {
        byte shape = unitStats[type][0];
        int layer;
        if (unitStats[type][12] == 18) {
            layer = 1;
        } else {
            layer = 2;
        }

        fillCell(x, y, layer);
        switch (shape) {
            case 1:
                fillCell(x, y + 1, layer);
                break;
            case 3:
                fillCell(x, y + 1, layer);
                fillCell(x + 1, y, layer);
                fillCell(x + 1, y + 1, layer);
        }

    }


    /**
     * Codes 8..15 give group 0, 16..23 give group 1 and 24..31 give group 2. The eight comparisons
     * cover each run of eight consecutive codes, so code 19 gives group 1. Codes 32 and 33 give 2,
     * and every other code gives 0.
     */
    private static final int roadLevelOf(int code) {
        int group = 0;

        int step;
        for (step = 0; step <= 16; step += 8) {
            if (code == step + 8 || code == step + 9 || code == step + 10 || code == step + 11
                    || code == step + 13 || code == step + 15 || code == step + 12 || code == step + 14) {
                return group;
            }

            ++group;
        }

        step = code == 32 ? 2 : (code == 33 ? 2 : (code == 34 ? 0 : (code == 35 ? 0 : 0)));
        return step;
    }


    /**
     * Codes 8..31 fold onto 8..15, keeping the position inside their run of eight, so code 19
     * gives 11. Codes 32 and 34 give 10, codes 33 and 35 give 11, and anything else gives -1.
     */
    private static final int roadShapeOf(int code) {
        for (int value = 0; value <= 16; value += 8) {
            if (code == value + 8) {
                return 8;
            }

            if (code == value + 9) {
                return 9;
            }

            if (code == value + 10) {
                return 10;
            }

            if (code == value + 11) {
                return 11;
            }

            if (code == value + 13) {
                return 13;
            }

            if (code == value + 15) {
                return 15;
            }

            if (code == value + 12) {
                return 12;
            }

            if (code == value + 14) {
                return 14;
            }
        }

        return code == 32 ? 10 : (code == 33 ? 11 : (code == 34 ? 10 : (code == 35 ? 11 : -1)));
    }


    /**
     * Tiles 32 and 33 override the requested layer with tile rows 4 and 3.
     */
    private static final void fillCell(int x, int y, int layer) {
        short tile;
        if ((tile = getTile(x, y)) == 32) {
            placeTile(4, x, y);
        } else if (tile == 33) {
            placeTile(3, x, y);
        } else {
            placeTile(layer, x, y);
        }

    }


    /**
     * Tile classes 1 and 5 leave through removeTile and touch neither the slot arrays nor the
     * counters below.
     */
    private static final void removeAt(int x, int y) {
        int tileClass;
        if ((tileClass = getTileClass(x, y)) == 1 || tileClass == 5) {
            removeRoad(x, y);
            return;
        }

        int slot = 0;

        byte state;
        // This scan does not stop at the first hit. Every building's slot at (x, y) is cleared and
        // decrements unitTotal, unless one of them has state bit 2 set (a house), which ends the
        // scan there; the house's counters are then undone below, as for its zone.
        for (slot = 0; slot < cellX.length; ++slot) {
            if (cellX[slot] == x && cellY[slot] == y && buildingTypes[slot] != 0) {
                tryAcquireSprite(slot);
                buildingTypes[slot] = 0;
                --unitTotal;
                if (((state = cellState[slot]) & 2) == 2) {
                    applyFlagPenalty(state);
                    // -3 is ~2, so only state bit 2 is cleared and the other flags survive.
                    cellState[slot] &= -3;
                    break;
                }
            }
        }

        byte type;
        // Each category in field 7 undoes its own counter, using field 8 as the amount. Categories
        // 6, 7 and 9 are clamped at 0, but categories 1, 2, 4, 5 and 10 may go negative.
        if ((type = getTileType(x, y)) != -1) {
            adjustArmyPower(type, false);
            adjustBonuses(type, false);
            --buildingCountByType[type];
            short value = getTileValue(x, y);
            switch (unitStats[type][7]) {
                case 1:
                    chargeCapacity -= 1000;
                    monthlyCharge -= unitStats[type][8] * 20;
                    break;
                case 2:
                    bonusB -= unitStats[type][8] * 20;
                    break;
                default:
                    break;
                case 4:
                    moraleBonus -= unitStats[type][8];
                    break;
                case 5:
                    supplyCapacity -= 250;
                    // Tile values 24 and 23 pair with statIndexByTileCode[24] and statIndexByTileCode[23]. Every
                    // other value falls to residentialZoneCount and statIndexByTileCode[22], so statIndexByTileCode needs at least
                    // 25 entries.
                    if (value == 24) {
                        --zoneTile24Count;
                        monthlySupply -= unitStats[statIndexByTileCode[24]][8] * 20;
                    } else if (value == 23) {
                        --zoneTile23Count;
                        monthlySupply -= unitStats[statIndexByTileCode[23]][8] * 20;
                    } else {
                        --residentialZoneCount;
                        monthlySupply -= unitStats[statIndexByTileCode[22]][8] * 20;
                    }
                    break;
                case 6:
                    morale -= unitStats[type][8];
                    if (morale < 0) {
                        morale = 0;
                    }
                    break;
                case 7:
                    killCount -= unitStats[type][8];
                    if (killCount < 0) {
                        killCount = 0;
                    }
                    break;
                case 8:
                    landmarkBuilt = false;
                    freeFlags = 0;
                    flagsInUse = 0;
                    break;
                case 9:
                    energy -= unitStats[type][8];
                    if (energy < 0) {
                        energy = 0;
                    }
                    break;
                case 10:
                    extraScore -= unitStats[type][8];
            }

            restoreGroundTiles(type, x, y);
        }

    }


    /**
     * Flag 8 with flag 16 costs 30 cityPopulation, flag 8 alone costs 20 and flag 16 alone costs 15. The
     * result never drops below 0.
     */
    private static final void applyFlagPenalty(int flags) {
        if ((flags & 8) == 8) {
            if ((flags & 16) == 16) {
                cityPopulation -= 30;
            } else {
                cityPopulation -= 20;
            }
        } else if ((flags & 16) == 16) {
            cityPopulation -= 15;
        }

        if (cityPopulation < 0) {
            cityPopulation = 0;
        }

    }


    /**
     * Unlisted codes return -1. Codes c and c+8 in 16..31 map to neighbouring indices n and n+1,
     * for example 16 to 56 and 24 to 57.
     */
    public static final int mapIndex(int code) {
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            default:
                return -1;
            case 8:
                return 12;
            case 9:
                return 5;
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 7;
            case 13:
                return 9;
            case 14:
                return 6;
            case 15:
                return 8;
            case 16:
                return 56;
            case 17:
                return 58;
            case 18:
                return 60;
            case 19:
                return 62;
            case 20:
                return 54;
            case 21:
                return 48;
            case 22:
                return 50;
            case 23:
                return 52;
            case 24:
                return 57;
            case 25:
                return 59;
            case 26:
                return 61;
            case 27:
                return 63;
            case 28:
                return 55;
            case 29:
                return 49;
            case 30:
                return 51;
            case 31:
                return 53;
            case 32:
                return 33;
            case 33:
                return 34;
            case 34:
                return 13;
            case 35:
                return 14;
            case 36:
                return -1;
            case 49:
                return -1;
            case 50:
                return -1;
        }
    }


    /**
     * One exception ends the whole block. Every field assigned after the failing call keeps its
     * previous value, which is null on first load.
     */
    private static final void loadCursorImages() {
        try {
            cursorCornerImage = loadFrame((short) 25093, (byte) -1, null);
            cursorImage = loadFrame((short) 25089, (byte) -1, null);
            blockedMarkerImage = loadFrame((short) 25092, (byte) -1, null);
            arrowUpImage = loadFrame((short) 25094, (byte) -1, null);
            arrowDownImage = loadFrame((short) 25097, (byte) -1, null);
            iconLeft = loadFrame((short) 25096, (byte) -1, null);
            iconRight = loadFrame((short) 25091, (byte) -1, null);
        } catch (Exception e) {
        }

    }


    private static final void processInput(long delta) {
        boolean moved = false;

        // Events 0..3 move the cursor up, down, left and right, event 4 acts and event 5 backs
        // out.
        for (int i = 0; i < eventCount; ++i) {
            switch (commandEvents[i]) {
                case 0:
                    if (cursorMode == 0) {
                        // In mode 0 a negative cursorTileCode means the cursor sits on a non-origin cell
                        // of a multi-tile object, and bits of -cursorTileCode add one extra step so the
                        // cursor leaves the object. At the origin it steps by one going up or
                        // left, and by the full footprint going down or right.
                        if (cursorY == cursorOriginY) {
                            --cursorY;
                        } else {
                            cursorY -= (-cursorTileCode >> 3 & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        // In mode 3 each direction is allowed only by the flag updateView computed
                        // for it: canMoveUp for up, canMoveDown, canMoveLeft, and canMoveRight for right.
                        if (canMoveUp) {
                            --cursorY;
                        }
                    } else {
                        --cursorY;
                    }

                    moved = true;
                    break;
                case 1:
                    if (cursorMode == 0) {
                        if (cursorY == cursorOriginY) {
                            cursorY += cursorTilesY;
                        } else {
                            cursorY += (-cursorTileCode >> 2 & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        if (canMoveDown) {
                            ++cursorY;
                        }
                    } else {
                        ++cursorY;
                    }

                    moved = true;
                    break;
                case 2:
                    if (cursorMode == 0) {
                        if (cursorX == cursorOriginX) {
                            --cursorX;
                        } else {
                            cursorX -= (-cursorTileCode >> 1 & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        if (canMoveLeft) {
                            --cursorX;
                        }
                    } else {
                        --cursorX;
                    }

                    moved = true;
                    break;
                case 3:
                    if (cursorMode == 0) {
                        if (cursorX == cursorOriginX) {
                            cursorX += cursorTilesX;
                        } else {
                            cursorX += (-cursorTileCode & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        if (canMoveRight) {
                            ++cursorX;
                        }
                    } else {
                        ++cursorX;
                    }

                    moved = true;
                    break;
                case 4:
                    if (cursorMode == 1) {
                        if (cursorCellValid) {
                            placeBuilding(placingType, cursorX, cursorY);
                            requestRedraw();
                            if (!keepPlacing) {
                                setModeIdle();
                            } else if (unitTotal >= 512) {
                                setModeIdle();
                            }

                            moved = true;
                        }
                    } else if (cursorMode == 2) {
                        if (cursorCellValid) {
                            setModeSelect();
                            moved = true;
                        }
                    } else if (cursorMode == 3) {
                        // This path does not set moved, so elapsedTime keeps growing.
                        // setModeTarget refreshes the view by itself.
                        processRoadDrag(false, null);
                        requestRedraw();
                        resetAnchor();
                        setModeTarget();
                    } else if (!messageQueueBusy) {
                        setMenuState();
                    }
                    break;
                case 5:
                    if (cursorMode == 0) {
                        gameState = 10;
                    } else if (cursorMode == 3) {
                        resetAnchor();
                        setModeTarget();
                    } else {
                        setModeIdle();
                        moved = true;
                    }
            }
        }

        // Any move resets the idle timer. Otherwise delta accumulates, so elapsedTime measures
        // time since the last move.
        if (moved) {
            elapsedTime = 0L;
            updateView();
        } else {
            elapsedTime += delta;
        }
    }


    private static final void updateView() {
        if (cursorY < 0) {
            cursorY = 0;
        }

        if (cursorX < 0) {
            cursorX = 0;
        }

        // Mode 0 clamps a single cell. The other modes keep the whole footprint inside the map:
        // with mapWidth 20 and a two-wide cursor, cursorX stops at 18.
        if (cursorMode == 0) {
            if (cursorX >= mapWidth) {
                cursorX = mapWidth - 1;
            }

            if (cursorY >= mapHeight) {
                cursorY = mapHeight - 1;
            }
        } else {
            if (cursorX + cursorTilesX - 1 >= mapWidth) {
                cursorX = mapWidth - cursorTilesX;
            }

            if (cursorY + cursorTilesY - 1 >= mapHeight) {
                cursorY = mapHeight - cursorTilesY;
            }
        }

        if (cursorMode == 2) {
            canMoveUp = getOffMapFlags(cursorX, cursorY - 1) == 0;
            canMoveDown = getOffMapFlags(cursorX, cursorY + 1) == 0;
            canMoveLeft = getOffMapFlags(cursorX - 1, cursorY) == 0;
            canMoveRight = getOffMapFlags(cursorX + 1, cursorY) == 0;
            cursorCellValid = isWalkable2(cursorX, cursorY);
            statusMessageId = 118;
        } else if (cursorMode == 3) {
            statusMessageId = 119;
            // The first update after resetAnchor fixes the anchor. Once the cursor leaves it along
            // one axis, only moves along that axis stay enabled, so the path stays straight.
            if (anchorX == -1) {
                anchorX = cursorX;
                anchorY = cursorY;
            }

            if (anchorX == cursorX && anchorY == cursorY) {
                canMoveUp = isWalkable2(cursorX, cursorY - 1);
                canMoveDown = isWalkable2(cursorX, cursorY + 1);
                canMoveLeft = isWalkable2(cursorX - 1, cursorY);
                canMoveRight = isWalkable2(cursorX + 1, cursorY);
            } else if (anchorY == cursorY) {
                canMoveLeft = isWalkable2(cursorX - 1, cursorY);
                canMoveRight = isWalkable2(cursorX + 1, cursorY);
                canMoveUp = false;
                canMoveDown = false;
            } else {
                canMoveUp = isWalkable2(cursorX, cursorY - 1);
                canMoveDown = isWalkable2(cursorX, cursorY + 1);
                canMoveLeft = false;
                canMoveRight = false;
            }
        } else if (cursorMode == 0) {
            cursorTileCode = getTile(cursorX, cursorY);
        } else {
            cursorCellValid = canPlace();
            statusMessageId = 119;
        }

        // A negative tile value stores the offset back to its object's origin: bit 1 of -cursorTileCode
        // means one column left, and bit 3 means one row up.
        if (cursorTileCode < 0) {
            cursorOriginX = cursorX - (-cursorTileCode >> 1 & 1);
            cursorOriginY = cursorY - (-cursorTileCode >> 3 & 1);
        } else {
            cursorOriginX = cursorX;
            cursorOriginY = cursorY;
        }

        if (cursorMode == 0) {
            cursorOriginTile = getTile(cursorOriginX, cursorOriginY);
            byte statIndex;
            int group;
            if (cursorOriginTile > 0) {
                if (isRoadTile(cursorOriginTile)) {
                    setSizeFromCode(0);
                    if ((group = roadLevelOf(cursorOriginTile)) == 2) {
                        statusMessageId = 56;
                    } else if (group == 1) {
                        statusMessageId = 54;
                    } else {
                        statusMessageId = 0;
                    }
                } else if ((statIndex = tileIndex[cursorOriginTile]) != -1) {
                    setSizeFromCode(unitStats[statIndex][0]);
                    // The border id is twice stat field 6.
                    statusMessageId = 0 + unitStats[statIndex][6] * 2;
                } else {
                    cursorTilesX = 1;
                    cursorTilesY = 1;
                    if (cursorOriginTile == 49) {
                        statusMessageId = 4;
                    } else if (cursorOriginTile == 51) {
                        statusMessageId = 6;
                    } else if (cursorOriginTile == 53) {
                        statusMessageId = 8;
                    } else {
                        statusMessageId = 117;
                    }
                }
            } else {
                cursorTilesX = 1;
                cursorTilesY = 1;
                statusMessageId = 117;
            }
        }

        cursorScreenX = cursorOriginX * 16 + offsetX;
        cursorScreenY = cursorOriginY * 16 + offsetY;
        int boxW = cursorTilesX * 16;
        int boxH = cursorTilesY * 16;
        int scrollX = 0;
        // Scrolling happens only when the map exceeds the view, and it keeps a 16-pixel margin
        // round the box. With a one-tile box at cursorScreenX 110 the limit is 132-32=100, so scrollX is
        // 10. The result is clamped against offsetX and mapWidthInPixels so the view does not pass the
        // map edge.
        if (mapWidthInPixels > 132) {
            if (cursorScreenX > 132 - (16 + boxW)) {
                scrollX = cursorScreenX - (132 - (16 + boxW));
                if (-offsetX + scrollX + 132 > mapWidthInPixels) {
                    scrollX = offsetX - 132 + mapWidthInPixels;
                }
            } else if (cursorScreenX < 16) {
                scrollX = cursorScreenX - 16;
                if (offsetX - scrollX > 0) {
                    scrollX = offsetX;
                }
            }
        }

        int scrollY = 0;
        if (mapPixelH > 154) {
            if (cursorScreenY > 154 - (16 + boxH)) {
                scrollY = cursorScreenY - (154 - (16 + boxH));
                if (-offsetY + scrollY + 154 > mapPixelH) {
                    scrollY = offsetY - 154 + mapPixelH;
                }
            } else if (cursorScreenY < 16) {
                scrollY = cursorScreenY - 16;
                if (offsetY - scrollY > 0) {
                    scrollY = offsetY;
                }
            }
        }

        nudgeView(scrollX, scrollY);
        cursorScreenX -= scrollX;
        cursorScreenY -= scrollY;
        // 12 is the same top offset passed to setViewport in initArrays.
        cursorScreenY += 12;
    }


    private static final void startPlacingBuilding(int type) {
        placingType = type;
        byte shape;
        setSizeFromCode(shape = unitStats[placingType][0]);
        // A placement shape is never negative, so cursorOriginX and cursorOriginY follow the cursor
        // directly.
        cursorTileCode = shape;
        cursorMode = 1;
        cursorCellValid = canPlace();
        backButtonIcon = iconLarge;
        updateView();
    }


    private static final void setModeIdle() {
        cursorMode = 0;
        backButtonIcon = defaultImage;
        keepPlacing = false;
        updateView();
    }


    private static final void setModeTarget() {
        cursorMode = 2;
        setSizeFromCode(0);
        updateView();
        backButtonIcon = iconLarge;
    }


    /**
     * Unlike the other mode setters this does not call updateView. processInput marks the event as
     * a move, and its call after the loop refreshes the view.
     */
    private static final void setModeSelect() {
        cursorMode = 3;
        setSizeFromCode(0);
        backButtonIcon = iconLarge;
    }


    private static final void resetAnchor() {
        anchorX = -1;
        anchorY = -1;
    }


    // Bit 1 of the shape code makes the cursor two tiles wide, bit 0 two tiles high.
    private static final void setSizeFromCode(int shape) {
        cursorTilesX = (shape >> 1 & 1) + 1;
        cursorTilesY = (shape & 1) + 1;
    }


    /**
     * Every cell of the footprint must have the required class: 0 normally, and 7 when
     * specialItemSelected is set. The far corner is checked only for a 2x2 footprint.
     */
    private static final boolean canPlace() {
        int required = 0;
        if (specialItemSelected) {
            required = 7;
        }

        if (getTileClass(cursorX, cursorY) != required) {
            return false;
        } else {
            if (cursorTilesX == 2) {
                if (getTileClass(cursorX + 1, cursorY) != required) {
                    return false;
                }

                if (cursorTilesY == 2 && getTileClass(cursorX + 1, cursorY + 1) != required) {
                    return false;
                }
            }

            if (cursorTilesY == 2 && getTileClass(cursorX, cursorY + 1) != required) {
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * buttonIcons needs at least four entries. Tile classes not listed in the switch leave
     * menuState unchanged.
     */
    private static final void setMenuState() {
        backButtonIcon = iconLarge;
        statusMessageId = -1;
        buttonIcons[0] = tabIcon;
        buttonIcons[2] = imgHover;
        buttonIcons[1] = null;
        buttonIcons[3] = imgSub;
        int found;
        switch (getTileClass(cursorOriginX, cursorOriginY)) {
            case 0:
            case 7:
                buttonIcons[1] = imgFocus;
                menuState = 0;
                break;
            case 1:
            case 5:
                if (moveTargetCell[0] == cursorOriginX && moveTargetCell[1] == cursorOriginY) {
                    buttonIcons[3] = null;
                    if (moveFxTimer > 0) {
                        menuState = 4;
                    } else if (freeFlags > 0) {
                        buttonIcons[1] = imgMark;
                        menuState = 8;
                    } else {
                        menuState = 4;
                    }
                } else {
                    buttonIcons[1] = imgFocus;
                    buttonIcons[3] = demolishIcon;
                    menuState = 1;
                }
                break;
            case 6:
                found = 0;

                // The first active slot at the origin with state bit 1 or bit 4 decides the menu.
                // If no such slot exists, state 6 is offered.
                for (int slot = 0; slot < buildingTypes.length; ++slot) {
                    if (buildingTypes[slot] != 0 && cellX[slot] == cursorOriginX && cellY[slot] == cursorOriginY) {
                        if ((cellState[slot] & 1) != 0) {
                            found = 1;
                            if ((cellState[slot] & 32) != 32) {
                                if (freeFlags > 0) {
                                    buttonIcons[1] = imgMark;
                                    menuState = 7;
                                } else {
                                    buttonIcons[1] = null;
                                    menuState = 4;
                                }
                            } else {
                                buttonIcons[1] = null;
                                menuState = 4;
                            }

                            buttonIcons[3] = null;
                            break;
                        }

                        if ((cellState[slot] & 4) != 0) {
                            found = 1;
                            buttonIcons[3] = null;
                            break;
                        }
                    }
                }

                if (found == 0) {
                    buttonIcons[1] = imgPress;
                    buttonIcons[3] = demolishIcon;
                    menuState = 6;
                }
                break;
            case 2:
            case 4:
                menuState = 4;
        }

        requestRedraw();
        choiceMenuOpen = true;
    }


    private static final void loadItemStats() {
        try {
            DataInputStream stream;
            // The path "/sb" is absolute, so the class only supplies the resource loader. An end
            // of stream is caught as IOException and leaves unitStats partly filled.
            byte count = (stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/sb")))
                    .readByte();
            // The count is a signed byte, so more than 127 records gives a negative size and
            // throws.
            unitStats = new byte[count][15];
            tileIndex = new byte[127];

            int i;
            for (i = 0; i < 127; ++i) {
                tileIndex[i] = -1;
            }

            // Each record is a tile id followed by 13 stat bytes, which fill fields 0..11 and 14.
            // Field 12 is filled per level in loadLevel, and field 13 is not set here. Tile ids
            // must be 0..126, and a repeated id maps to the later record.
            for (i = 0; i < count; ++i) {
                byte tileId = stream.readByte();
                tileIndex[tileId] = (byte) i;
                unitStats[i][0] = stream.readByte();
                unitStats[i][1] = stream.readByte();
                unitStats[i][2] = stream.readByte();
                unitStats[i][3] = stream.readByte();
                unitStats[i][4] = stream.readByte();
                unitStats[i][5] = stream.readByte();
                unitStats[i][6] = stream.readByte();
                unitStats[i][7] = stream.readByte();
                unitStats[i][8] = stream.readByte();
                unitStats[i][9] = stream.readByte();
                unitStats[i][10] = stream.readByte();
                unitStats[i][11] = stream.readByte();
                unitStats[i][14] = stream.readByte();
            }

            stream.close();
            System.gc();
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        }

    }


    /**
     * This must run after loadItemStats, because buildingCountByType is sized from unitStats. The 512 slots
     * match the unitTotal limit in processInput.
     */
    private static final void initArrays() {
        setViewport(0, 12, 132, 154, 0, 12);

        buildingCountByType = new byte[unitStats.length];
        buildingTypes = new byte[512];
        cellState = new byte[512];
        cellHealth = new byte[512];
        cellX = new byte[512];
        cellY = new byte[512];
        introQueued = false;
        infoPanelOpen = false;
        menuLocked = false;
        cursorOriginX = 0;
        cursorOriginY = 0;
        elapsedTime = 0L;
    }


    /**
     * buildingCountByType is kept here, and only the per-slot arrays are dropped.
     */
    private static final void releaseArrays() {
        buildingTypes = null;
        cellState = null;
        cellX = null;
        cellY = null;
        cellHealth = null;
        resetMap();
        clearLevel();
        unloadMap();
        clearLevelArrays();
    }


    private static final void loadLevel(int level) {
        if (spawnStep == 0) {
            tileImageColors = null;
        } else {
            tileImageColors = new short[1];
        }

        offsetY = 0;
        offsetX = 0;
        setProgress(70);
        loadTileMap(level, 0);
        mapWidthInPixels = mapWidth * 16;
        mapPixelH = mapHeight * 16;
        // A map smaller than the view is centred: a 6-tile map is 96 pixels wide, so offsetX is
        // (132-96)/2 = 18.
        if (mapWidthInPixels < 132) {
            offsetX = (132 - mapWidthInPixels) / 2;
        }

        if (mapPixelH < 154) {
            offsetY = (154 - mapPixelH) / 2;
        }

        setProgress(75);
        loadAnimTable("b");
        statIndexByTileCode = new byte[tilePatterns.length];

        // For each animation entry, the high 16 bits of its first word plus shapeOffset select a
        // frame. That frame leads through dataBuffer to a tile id, and tileIndex turns the id into
        // a stat index. The stat row records the entry number in field 12, which restoreGroundTiles tests,
        // and statIndexByTileCode keeps the reverse link, which is -1 when there is no stat.
        for (byte code = 0; code < tilePatterns.length; ++code) {
            short statIndex;
            if ((statIndex = (short) tileIndex[dataBuffer[tileShapes[(tilePatterns[code][0] >>> 16 & '\uffff') + shapeOffset][0]]]) != -1) {
                unitStats[statIndex][12] = code;
            }

            statIndexByTileCode[code] = (byte) statIndex;
        }

        setProgress(80);
        // The cursor is recentred before its tile is read for the updateView call that follows.
        cursorX = mapWidth / 2;
        cursorY = mapHeight / 2;
        cursorTileCode = getTile(cursorX, cursorY);
        setSizeFromCode(cursorTileCode);
        anchorX = -1;
        anchorY = -1;
        updateView();
        backButtonIcon = defaultImage;
        levelEndPending = false;
        blinkActive = false;
        landmarkBuilt = false;
        overlayShown = false;
        specialItemSelected = false;
        setProgress(85);
        unitTotal = 0;
        roadCount = 0;
        moraleBonus = 0;
        monthlyUpkeep = 0;
        hasMoved = true;
        setSizeFromCode(0);
        softKeyBlinking = false;
        cursorMode = 0;
        resetAnchor();
        resetTrackState();
        setProgress(90);
    }


	/**
	 * Branch order sets precedence: choiceMenuOpen outranks every other screen, so any code opening
	 * another screen must clear it first, as enterPause does. Bit 1 of mapEffectFlags draws bubbles and
	 * bit 0 draws enemies.
	 */
	private static final void paintScreen(Graphics g) {

		if (choiceMenuOpen) {
			renderFrame(g);
			paintGame(g);
			drawBlocks(g);
			if (((mapEffectFlags & 2) >> 1) == 1) {
				drawBubbles(g);
			}

			if ((mapEffectFlags & 1) == 1) {
				drawMapClouds(g);
			}

			paintChoiceMenu(g);
		} else if (infoPanelOpen) {
			// The full 132x176 dirty rect and frame are issued only on the first info-panel paint;
			// later paints redraw just the panel.
			if (infoPanelNeedsFullPaint != 0) {
				addClipRect(0, 0, 132, 176);
				infoPanelNeedsFullPaint = 0;
				renderFrame(g);
			}
			drawInfoPanel(g);
		} else if (textBoxOpen) {
			renderFrame(g);
			paintGame(g);
			drawBlocks(g);
			if (((mapEffectFlags & 2) >> 1) == 1) {
				drawBubbles(g);
			}

			if ((mapEffectFlags & 1) == 1) {
				drawMapClouds(g);
			}
			paintTextBox(g);
		} else if (helpScreenOpen) {
			renderFrame(g);
			drawSubMenu(g);
		} else if (overlayShown) {
			renderFrame(g);
			drawSceneEntries(g);
		} else if (statsScreenOpen) {
			renderFrame(g);
			drawStatsScreen(g);
		} else {
			renderFrame(g);
			paintGame(g);
			drawBlocks(g);
			if (((mapEffectFlags & 2) >> 1) == 1) {
				drawBubbles(g);
			}

			if ((mapEffectFlags & 1) == 1) {
				drawMapClouds(g);
			}
			drawCursor(g);
		}
	}


	private static final void drawCursor(Graphics g) {
		int jitter = getJitter();
		int cursorWidth = cursorTilesX * 16;
		int cursorHeight = cursorTilesY * 16;
		if (cursorMode == 1) {
			if (cursorCellValid) {
				drawMarker(g, cursorScreenX, cursorScreenY);
				if (cursorTilesX == 2) {
					drawMarker(g, cursorScreenX + 16, cursorScreenY);
					if (cursorTilesY == 2) {
						drawMarker(g, cursorScreenX + 16, cursorScreenY + 16);
						drawMarker(g, cursorScreenX, cursorScreenY + 16);
					}
				} else if (cursorTilesY == 2) {
					drawMarker(g, cursorScreenX, cursorScreenY + 16);
				}
			} else {
				drawHighlight(g);
			}
		} else if (cursorMode == 3) {
			processRoadDrag(true, g);
			drawArrows(g, cursorScreenX, cursorScreenY, jitter);
		} else if (cursorMode == 2) {
			if (cursorCellValid) {
				drawMarker(g, cursorScreenX, cursorScreenY);
			} else {
				drawHighlight(g);
			}
		}

		if (cursorMode != 3) {
			// the four cursor corners, each clipped out of the same image
			g.setClip(cursorScreenX + jitter, cursorScreenY + jitter, 8, 8);
			g.drawImage(cursorCornerImage, cursorScreenX + jitter, cursorScreenY + jitter, Graphics.TOP | Graphics.LEFT);
			g.setClip(cursorScreenX - 16 + cursorWidth + 8 - jitter, cursorScreenY + jitter, 8, 8);
			g.drawImage(cursorCornerImage, cursorScreenX - 16 + cursorWidth - jitter, cursorScreenY + jitter, Graphics.TOP | Graphics.LEFT);
			g.setClip(cursorScreenX - 16 + cursorWidth + 8 - jitter, cursorScreenY - 16 + cursorHeight + 8 - jitter, 8, 8);
			g.drawImage(cursorCornerImage, cursorScreenX - 16 + cursorWidth - jitter, cursorScreenY - 16 + cursorHeight - jitter, Graphics.TOP | Graphics.LEFT);
			g.setClip(cursorScreenX + jitter, cursorScreenY - 16 + cursorHeight + 8 - jitter, 8, 8);
			g.drawImage(cursorCornerImage, cursorScreenX + jitter, cursorScreenY - 16 + cursorHeight - jitter, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 132, 176);
		}

		// The dirty rect adds a 10 px margin round the box, which holds the jittering corners and
		// arrows; cursorScreenY is 12 px lower on the screen than in the view.
		addClipRect(cursorScreenX - 10, cursorScreenY - 10 - BORDER_TOP, cursorWidth + 20, cursorHeight + 20);
	}


	private static final void drawHighlight(Graphics g) {
		g.drawImage(blockedMarkerImage, cursorScreenX + 8 * cursorTilesX - 5, cursorScreenY + 8 * cursorTilesY - 5, Graphics.TOP | Graphics.LEFT);
	}


	private static final void drawMarker(Graphics g, int x, int y) {
		x += 4;
		y += 4;
		g.drawImage(cursorImage, x, y, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * offset is the negative jitter, so each arrow pulses away from the cell centre in step with
	 * the cursor corners.
	 */
	private static final void drawArrows(Graphics g, int x, int y, int offset) {
		x += 8;
		y += 8;
		if (canMoveUp) {
			g.drawImage(arrowUpImage, x - 5, y - 14 + offset, Graphics.TOP | Graphics.LEFT);
		}

		if (canMoveDown) {
			g.drawImage(arrowDownImage, x - 5, y + 7 - offset, Graphics.TOP | Graphics.LEFT);
		}

		if (canMoveRight) {
			g.drawImage(iconRight, x + 7 - offset, y - 5, Graphics.TOP | Graphics.LEFT);
		}

		if (canMoveLeft) {
			g.drawImage(iconLeft, x - 14 + offset, y - 5, Graphics.TOP | Graphics.LEFT);
		}
	}


	private static final void updateScreen(long elapsed) {

		if (choiceMenuOpen) {
			updateChoiceMenu(elapsed);
		} else if (infoPanelOpen) {
			updateScroll(elapsed);
			processInfoPanelInput(elapsed);
		} else if (textBoxOpen) {
			updateTextBox(elapsed);
		} else if (helpScreenOpen) {
			updateSubMenu(elapsed);
		} else if (overlayShown) {
			updateSceneMenu(elapsed);
			addElapsed(elapsed);
		} else if (statsScreenOpen) {
			processStatEvents(elapsed);
		} else {
			// Blink toggles every 200 ms and auto mode ends once 2000 ms have accumulated.
			if (softKeyBlinking) {
				autoModeTimer += elapsed;
				autoBlinkTimer += elapsed;
				if (autoBlinkTimer > 200L) {
					blinkPhase = !blinkPhase;
					requestRedraw();
					autoBlinkTimer = 0L;
				}

				if (autoModeTimer > 2000L) {
					softKeyBlinking = false;
				}
			}

			// While updateGame reports blocked, time, tracks, input and the queue stand still, but
			// bubbles, enemies and blocks keep animating.
			menuLocked = updateGame(elapsed, menuLocked);
			if (!menuLocked) {
				advanceTime(elapsed);
				updateTracks(elapsed);
				processInput(elapsed);
				processQueue();
			} else {
				messageQueueBusy = true;
			}

			if (((mapEffectFlags & 2) >> 1) == 1) {
				updateBubbles(elapsed);
			}

			if ((mapEffectFlags & 1) == 1) {
				updateMapClouds(elapsed);
			}
			updateBlocks(elapsed);
			flushScroll();
			if (hasMoved) {
				// introQueued limits the intro action (id 234 + levelIndex) to one enqueue.
				if (levelIndex != -1 && !introQueued) {
					enqueueAction(2, 234 + levelIndex, 0);
					introQueued = true;
				}
			}
		}

		updateStatusBar(elapsed);
	}


	private static final void handleMenuAction(int action) {
		if (action == -2) {
			backButtonIcon = defaultImage;
		} else {
			backButtonIcon = iconLarge;
		}

		statusMessageId = -1;
		if (action == -2) {
			updateView();
		} else if (action == 0) {
			statsScreenOpen = true;
		} else if (action == 2) {
			changeScene(0);
			overlayShown = true;
		} else {
			switch (menuState) {
				case 0:
					if (action == 1) {
						openInfoPanel(false);
						break;
					}

					if (action == 3) {
						enterPause();
					}
					break;
				case 1:
					if (action == 1) {
						openInfoPanel(false);
						break;
					}

					if (action == 3) {
						removeAt(cursorOriginX, cursorOriginY);
						requestRedraw();
						updateView();
						backButtonIcon = defaultImage;
					}
					break;
				case 6:
					if (action == 1) {
						openInfoPanel(true);
						break;
					}

					if (action == 3) {
						removeAt(cursorOriginX, cursorOriginY);
						requestRedraw();
						updateView();
						backButtonIcon = defaultImage;
					}
					break;
				case 7:
					if (action == 1) {
						extinguishAt(cursorOriginX, cursorOriginY);
						requestRedraw();
						backButtonIcon = defaultImage;
					} else if (action == 3) {
						enterPause();
					}
					break;
				case 8:
					if (action == 1) {
						startMoveFx();
						requestRedraw();
						backButtonIcon = defaultImage;
					} else if (action == 3) {
						enterPause();
					}
					break;
				default:
					if (action == 3) {
						enterPause();
					}
			}
		}

		// Every menu action ends with a full-screen dirty rect, since the menu may have covered
		// any part of it.
		addClipRect(0, 0, 132, 176);
		flushScroll();
	}


	private static final void enterPause() {
		// choiceMenuOpen must be cleared or paintScreen and updateScreen never reach the helpScreenOpen
		// branch.
		choiceMenuOpen = false;
		requestRedraw();
		setMenuSelection();
		statusMessageId = -1;
		helpScreenOpen = true;
	}


	private static final void exitPause() {
		if (gameState == 9) {
			updateView();
		}

		requestRedraw();
		helpScreenOpen = false;
	}


	// nonzero when the cell lies outside the map
	private static final int getOffMapFlags(int x, int y) {
		// Left and right overflow both add 1 and cannot be told apart; above adds 4, below adds 8.
		// x = -1, y = mapHeight gives 9.
		int flags = 0;
		if (x < 0) {
			++flags;
		} else if (x >= mapWidth) {
			++flags;
		}

		if (y < 0) {
			flags += 4;
		} else if (y >= mapHeight) {
			flags += 8;
		}

		return flags;
	}


	private static final short getTile(int x, int y) {
		// Blocks are stored column-major (x * mapHeight + y), and the 0xFF mask reads the block
		// type as 0..255. Cells off the map read as tile 0.
		return getOffMapFlags(x, y) == 0 ? (short) dataBuffer[tileShapes[blockTypes[x * mapHeight + y] & 0xFF][0]] : 0;
	}


	private static final byte getTileType(int x, int y) {
		short tileId;
		return (tileId = getTile(x, y)) != 0 ? tileIndex[tileId] : -1;
	}


	private static final short getTileValue(int x, int y) {
		short tileId;
		byte tileType;
		// Gives -1 off the map, for tile ids 0 or below, or for tiles with no type; otherwise stat
		// column 12 of the tile type.
		return getOffMapFlags(x, y) != 0 || (tileId = getTile(x, y)) <= 0 || (tileType = tileIndex[tileId]) == -1 ? -1 : (short) unitStats[tileType][12];
	}


	private static int getTileClass(int x, int y) {
		short tileId;
		// Off-map and empty cells both give class 4.
		if ((tileId = getTile(x, y)) == 0) {
			return 4;
		} else if (tileId != 1 && tileId != 3) {
			if (tileId == 2) {
				return 7;
			} else {
				if (tileId != 4 && tileId != 5) {
					if (isRoadTile(tileId)) {
						return 1;
					}
					if (tileId != 32 && tileId != 33) {
						return 6;
					}
					return 5;
				}

				return 2;
			}
		} else {
			return 0;
		}
	}


	private static boolean isWalkable2(int x, int y) {
		int tileClass;
		// Classes 0, 1 and 2 cover tile ids 1, 3, 4, 5 and 8 to 35.
		return (tileClass = getTileClass(x, y)) == 2 || tileClass == 0 || tileClass == 1;
	}


	private static final boolean isRoadTile(int tileId) {
		return tileId >= 8 && tileId <= 35;
	}


	// cursor corner offset, cycling over 500 ms
	private static final int getJitter() {
		// Folding elapsedTime back into 0..499 keeps it bounded; 0-200 gives -2, 201-300 -3,
		// 301-400 -4, 401-499 -3. For example 1350 folds to 350 and gives -4.
		elapsedTime = Math.abs(elapsedTime % 500L);
		if (elapsedTime > 400L) {
			return -3;
		} else if (elapsedTime > 300L) {
			return -4;
		} else {
			return elapsedTime > 200L ? -3 : -2;
		}
	}


	private static final void placeTile(int id, int col, int row) {
		setTilesFromTable(id, col, row);
		addClipRect(col * 16 + offsetX, row * 16 + BORDER_TOP + offsetY, 32, 32);
		requestRedraw();
	}


	private static final void updateEconomy() {

		// Payout is 10/16 of what is paid: storedSupply 40 and cityPopulation 32 pay 32 and add 20 to money,
		// capped at 99999.
		storedSupply += monthlySupply;
		money -= monthlyUpkeep;
		if (cityPopulation * 1 > storedSupply) {
			supplyShortage = true;
		} else {
			supplyShortage = false;
		}

		int paid = Math.min(cityPopulation * 1, storedSupply);
		if (money + 10 * paid / 16 < 99999) {
			money += 10 * paid / 16;
		} else {
			money = 99999;
		}

		storedSupply -= paid;
		if (storedSupply > supplyCapacity) {
			supplyOverflow = true;
		} else {
			supplyOverflow = false;
		}

		storedSupply = Math.min(storedSupply, supplyCapacity);
		storedCharge += monthlyCharge;
		// chargeShortage is false when the chain covers the whole cityPopulation; the leftover chain is then
		// floored at 0 and capped at chargeCapacity.
		if (storedCharge >= cityPopulation * 1 && storedCharge != 0) {
			chargeShortage = false;
		} else {
			chargeShortage = true;
		}

		storedCharge -= cityPopulation * 1;
		if (storedCharge < 0) {
			storedCharge = 0;
		}

		if (storedCharge > chargeCapacity) {
			chargeOverflow = true;
			storedCharge = chargeCapacity;
		} else {
			chargeOverflow = false;
		}

		// Morale drops 6 per step of monthsElapsed above moraleDecayMonth, floored at 0: baseHappiness 70, moraleDecayMonth
		// 10, monthsElapsed 15 gives 40. The two bonuses add 20 each, and the total is capped at 100.
		if (monthsElapsed < moraleDecayMonth) {
			morale = baseHappiness;
		} else {
			morale = baseHappiness - (monthsElapsed - moraleDecayMonth) * 6;
			if (morale < 0) {
				morale = 0;
			}
		}

		if (!chargeShortage) {
			morale += 20;
		}

		if (bonusB >= 1 * cityPopulation && bonusB > 0) {
			morale += 20;
		}

		morale += moraleBonus;
		if (morale > 100) {
			morale = 100;
		}

		// The spawn and promotion counts scale by populationTier + 1. At 50-59 the spawn count is
		// 0, so only promotion runs; below 39 units are demoted instead.
		if (morale >= 80) {
			upgradeRandomHouses(3 * (populationTier + 1));
			growOrShrinkHouses(2 * (populationTier + 1), false);
		} else if (morale >= 60) {
			upgradeRandomHouses(1 * (populationTier + 1));
			growOrShrinkHouses(1 * (populationTier + 1), false);
		} else if (morale >= 50) {
			upgradeRandomHouses(0 * (populationTier + 1));
			growOrShrinkHouses(1 * (populationTier + 1), false);
		} else if (morale >= 39) {
			growOrShrinkHouses(1 * (populationTier + 1), false);
		} else {
			growOrShrinkHouses(-1 * (populationTier + 1), false);
		}
		// Height, funds and cost use the same 6-per-step drop above their own thresholds.
		if (monthsElapsed < comboABonusDecayMonth) {
			comboABonus = comboABonusInitial;
		} else {
			comboABonus = comboABonusInitial - (monthsElapsed - comboABonusDecayMonth) * 6;
			if (comboABonus < 0) {
				comboABonus = 0;
			}
		}

		if (monthsElapsed < energyBonusDecayMonth) {
			energyBonus = energyBonusInitial;
		} else {
			energyBonus = energyBonusInitial - (monthsElapsed - energyBonusDecayMonth) * 6;
			if (energyBonus < 0) {
				energyBonus = 0;
			}
		}

		if (monthsElapsed < killCountBonusDecayMonth) {
			killCountBonus = killCountBonusInitial;
		} else {
			killCountBonus = killCountBonusInitial - (monthsElapsed - killCountBonusDecayMonth) * 6;
			if (killCountBonus < 0) {
				killCountBonus = 0;
			}
		}

	}


	private static final void upgradeRandomHouses(int count) {
		for (int n = 0; n < count; n++) {
			// The scan starts at start + 1 and wraps at 512, stopping before start, so the start
			// cell itself is never tested. When no cell holds a level-1 or level-2 tile, this
			// spawn is skipped.
			int start = Math.abs(random.nextInt()) % 512;
			int cell;
			if ((cell = start + 1) >= 512) {
				cell = 0;
			}

			while (cell != start) {
				byte unit;
				int level;
				if ((unit = buildingTypes[cell]) <= 0 || (level = tileLevel(unitStats[unit][12])) == -1 || level >= 3 || level < 1) {
					if (++cell >= 512) {
						cell = 0;
					}
					continue;
				}

				level++;
				placeTile(randomTile(level), cellX[cell], cellY[cell]);
				// Clears bits 8 and 16 and then sets 16; only a level-3 result also gets bit 8
				// back.
				cellState[cell] &= -9;
				cellState[cell] &= -17;
				cellState[cell] |= 16;
				if (level == 3) {
					cellState[cell] |= 8;
					cityPopulation += 10;
					buildingTypes[cell] = tileIndex[53];
				} else {
					cityPopulation += 5;
					buildingTypes[cell] = tileIndex[51];
				}
				break;
			}
		}
	}


	private static final int randomTile(int level) {
		// Every tile returned for a level maps back to that level in tileLevel; keep the two
		// tables in step.
		if (level == 3) {
			switch (Math.abs(random.nextInt()) % 4) {
				case 0:
					return 26;
				case 1:
					return 43;
				case 2:
					return 46;
				default:
					return 47;
			}
		} else if (level == 2) {
			return Math.abs(random.nextInt()) % 2 == 0 ? 44 : 29;
		} else if (level == 1) {
			return Math.abs(random.nextInt()) % 2 == 0 ? 45 : 25;
		} else {
			return 21;
		}
	}


	// level of a tile type, or -1 for tiles without levels
	private static final int tileLevel(int type) {
		switch (type) {
			case 21:
				return 0;
			case 25:
			case 45:
				return 1;
			case 26:
			case 43:
			case 46:
			case 47:
				return 3;
			case 29:
			case 44:
				return 2;
			default:
				return -1;
		}
	}


	private static final boolean growOrShrinkHouses(int count, boolean dryRun) {
		if (count > 0) {
			// Each pass takes the lowest-index leveled cell without bit 2. A dry run changes
			// nothing, so repeated passes find the same cell, and true only proves one such cell
			// exists.
			for (int n = 0; n < count; n++) {
				int found = 0;
				int cell = 0;

				for (; cell < 512; ++cell) {
					if (tileLevel(unitStats[buildingTypes[cell]][12]) != -1) {
						if ((cellState[cell] & 2) != 2) {
							if (!dryRun) {
								cellState[cell] |= 2;
								cellState[cell] &= -17;
								cellState[cell] |= 8;
								buildingTypes[cell] = tileIndex[49];
								cityPopulation += 15;
								placeTile(randomTile(1), cellX[cell], cellY[cell]);
							}

							found = 1;
							break;
						}
					}
				}

				// An early false leaves the passes already applied in place.
				if (found == 0) {
					return false;
				}
			}
		} else if (count < 0) {
			for (int n = 0; n < -count; n++) {
				int missing = 1;

				byte state;
				for (int cell = 0; cell < 512; ++cell) {
					// Demotion clears bits 2, 8 and 16 and resets the cell to the level-0 tile.
					if (((state = cellState[cell]) & 2) == 2) {
						if (!dryRun) {
							applyFlagPenalty(state);
							cellState[cell] &= -3;
							cellState[cell] &= -9;
							cellState[cell] &= -17;
							placeTile(randomTile(0), cellX[cell], cellY[cell]);
						}

						missing = 0;
						break;
					}
				}

				if (missing != 0) {
					return false;
				}
			}
		}

		return true;
	}


	private static final void loadInfoPanelImages() {
		initInfoPanelTextArea();

		try {
			short[] frames = new short[29];
			short[][] regions = new short[29][4];
			itemImages = new Image[29];
			for (short index = 0; index < itemImages.length; ++index) {
				frames[index] = index;
				regions[index][0] = index;
				regions[index][1] = 0;
				regions[index][2] = 255;
				regions[index][3] = 255;
			}

			// On a load error itemImages stays the 29-slot array with null entries.
			itemImages = loadFrameList((byte) 97, itemImages, frames, regions, (byte) -1, null);
		} catch (Exception e) {
		}

		resetBuildItemSelection();
	}


	private static final void resetBuildItemSelection() {
		itemCategory = 1;
		itemIndex = 0;
		selectBuildItem(1);
	}


	private static final void initInfoPanelTextArea() {
		int i = 0;
		int j = 0;
		textBoxX = 41;
		textBoxTop = 98;
		textBoxWidth = 83;
		textBoxHeight = 35;
	}


	private static final void selectBuildItem(int step) {
		// Step 0 makes the loop skip and keeps the current item. After a wrap, advance is false,
		// so the wrapped index is tested before moving on. With no other match the search stops
		// back at itemIndex.
		int index = itemIndex + step;

		while (index != itemIndex) {
			boolean advance;
			if (index >= unitStats.length) {
				index = 0;
				advance = false;
			} else if (index < 0) {
				index = unitStats.length - 1;
				advance = false;
			} else {
				advance = true;
			}

			if (unitStats[index][3] == itemCategory && unitStats[index][11] != 99) {
				itemIndex = index;
				break;
			}

			if (advance) {
				index += step;
			}
		}

		itemSelectable = true;
		byte limit = unitStats[itemIndex][9];
		// Page 80 means the item is still locked by stat column 11 unless cheatEnabled is set.
		// Page 81 means the column 9 limit (-1 for none) or the 512-unit cap is reached. Otherwise
		// the page is 1 + 2 * column 6.
		if (highestTier < unitStats[itemIndex][11] && !cheatEnabled) {
			pageTextId = 80;
			itemSelectable = false;
			statusMessageId = -1;
		} else if ((buildingCountByType[itemIndex] < limit || limit == -1) && unitTotal < 512) {
			pageTextId = 1 + unitStats[itemIndex][6] * 2;
			statusMessageId = 99;
		} else {
			pageTextId = 81;
			itemSelectable = false;
			statusMessageId = -1;
		}

		setCurrentPage(pageTextId);
	}


	private static final void selectItemForTile() {
		byte item = tileIndex[cursorOriginTile];
		itemCategory = unitStats[item][3];
		// A group of -1 falls back to group 0.
		if (itemCategory == -1) {
			itemCategory = 0;
		}

		itemIndex = item;
		if (inspectingBuilding) {
			// Type 17 is offered only while reserve, active and stakedFlags together stay below
			// flagLimit.
			if (unitStats[itemIndex][12] == 17) {
				int total = freeFlags + flagsInUse;

				for (int k = 0; k < stakedFlags.length; ++k) {
					total += stakedFlags[k];
				}

				if (total < flagLimit) {
					canBuyFlag = true;
					statusMessageId = 120;
					pageTextId = 82;
				} else {
					canBuyFlag = false;
					statusMessageId = -1;
					pageTextId = 83;
				}
			} else {
				pageTextId = 1 + unitStats[itemIndex][6] * 2;
				canBuyFlag = false;
			}
		} else {
			pageTextId = 1 + unitStats[itemIndex][6] * 2;
			statusMessageId = -1;
		}

		setCurrentPage(pageTextId);
	}


	private static final void openInfoPanel(boolean inspecting) {
		inspectingBuilding = inspecting;
		statusMessageId = -1;
		// initInfoPanelTextArea runs before the item is chosen, and infoPanelOpen is set last so paintScreen
		// switches to the info panel.
		initInfoPanelTextArea();
		if (inspectingBuilding) {
			selectItemForTile();
		} else {
			selectBuildItem(0);
		}

		backButtonIcon = iconLarge;
		infoPanelOpen = true;
	}


        private static final void processInfoPanelInput(long dt) {
                // Only the first eventCount entries of commandEvents are read.
                for (int t = 0; t < eventCount; ++t) {
                        if (inspectingBuilding) {
                                switch (commandEvents[t]) {
                                        default: {
                                                break;
                                        }
                                        case 4: {
                                                if (canBuyFlag) {
                                                        // A purchase costs 500 and happens only while canBuyFlag
                                                        // is set. updateState and refreshScreen run only
                                                        // when it goes through.
                                                        money -= 500;
                                                        ++freeFlags;
                                                        selectItemForTile();
                                                        resetInputState();
                                                }
                                                break;
                                        }
                                        case 5: {
                                                infoPanelOpen = false;
                                                setModeIdle();
                                                backButtonIcon = defaultImage;
                                                selectItemForTile();
                                                resetBuildItemSelection();
                                                updateView();
                                                requestRedraw();
                                                flushScroll();
                                                addClipRect(0, 0, 132, 176);
                                                updateView();
                                        }
                                }
                                // In buy mode every key event is handled only by the switch above.
                                // The continue skips the normal selection keys.
                                continue;
                        }
                        switch (commandEvents[t]) {
                                case 0: {
                                        selectBuildItem(1);
                                        break;
                                }
                                case 1: {
                                        selectBuildItem(-1);
                                        break;
                                }
                                case 2: {
                                        ++itemCategory;
                                        // There are six categories, 0 to 5, wrapping at both ends.
                                        if (itemCategory >= 6) {
                                                itemCategory = 0;
                                        }
                                        // The item index is reset to 0 whenever the category
                                        // changes, before selectBuildItem(1) is called.
                                        itemIndex = 0;
                                        selectBuildItem(1);
                                        break;
                                }
                                case 3: {
                                        --itemCategory;
                                        if (itemCategory < 0) {
                                                itemCategory = 5;
                                        }
                                        itemIndex = 0;
                                        selectBuildItem(1);
                                        break;
                                }
                                case 4: {
                                        if (itemSelectable) {
                                                infoPanelOpen = false;
                                                specialItemSelected = false;
                                                backButtonIcon = defaultImage;
                                                statusMessageId = -1;
                                                byte tile;
                                                // Column 12 of the item row decides what selecting
                                                // does. The values 10, 60 and 61 enter target mode
                                                // with target types 0, 1 and 2. Every other value
                                                // selects the cell directly, and 18 also marks it as
                                                // the special item.
                                                if ((tile = unitStats[itemIndex][12]) == 10) {
                                                        setModeTarget();
                                                        roadLevel = 0;
                                                } else if (tile == 60) {
                                                        setModeTarget();
                                                        roadLevel = 1;
                                                } else if (tile == 61) {
                                                        setModeTarget();
                                                        roadLevel = 2;
                                                } else {
                                                        if (tile == 18) {
                                                                specialItemSelected = true;
                                                        }
                                                        startPlacingBuilding(itemIndex);
                                                }
                                        }
                                        // The screen is redrawn even when itemSelectable is false and
                                        // nothing changed.
                                        requestRedraw();
                                        flushScroll();
                                        addClipRect(0, 0, 132, 176);
                                        updateView();
                                        break;
                                }
                                case 5: {
                                        infoPanelOpen = false;
                                        setModeIdle();
                                        backButtonIcon = defaultImage;
                                        statusMessageId = -1;
                                        requestRedraw();
                                        flushScroll();
                                        addClipRect(0, 0, 132, 176);
                                        updateView();
                                }
                        }
                }
                // Elapsed time is added once per call, after all queued key events.
                elapsedTime += dt;
        }


        private static final void drawItemSlot(Graphics g, int dx, int dy) {
                // The slot is placed at (87 + dx, 22 + dy). drawInfoPanel passes (6, 45), so it
                // lands at (93, 67), the 26x26 box that drawBorder outlines there.
                int slotX = 87 + dx;
                int slotY = 22 + dy;
                if (pageTextId != 80 && pageTextId != 81) {
                        //--- load cell number from the item data
                        byte cellNum;

                        // Column 14 of the item row indexes itemImages, and -1 leaves the slot
                        // empty. The image sits one pixel in from the slot corner, inside the
                        // border.
                        if ((cellNum = unitStats[itemIndex][14]) != -1) {
                                g.drawImage(itemImages[cellNum], slotX + 1, slotY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                } else {
                        //--- pages 80 and 81 show a filled slot instead of the item image
                        g.setColor(0xFFE180);
                        g.fillRect(dx + 87, dy + 22, 26, 26);
                }

                //--- pages 80 and 81 draw the marker centred in the slot
                if (pageTextId == 80 || pageTextId == 81)
                        g.drawImage(blockedMarkerImage, dx + 87 + 13 - (blockedMarkerImage.getWidth() >> 1),
                                dy + 22 + 13 - (blockedMarkerImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }


        /**
         * The lower colour starts at y = 130 - panel image height. That is 2 pixels above the
         * panel image, whose bottom edge sits 3 pixels above the panel bottom at y = 135.
         */
        private static final void drawInfoPanel(Graphics g) {
                int n = 0;
                int n2 = 0;

                //--- in this order: x, y, w, h, color1, y-split, color2
                drawTwoToneRect(g, 6, 45, 120, 90, 0x90A8A1,
                                90 - dialogBackground.getHeight() - 4 - 1, 0x5E6679);

                // Category label text ids are 74 + category, so 74 to 79 for the six categories.
                drawLabeledPanel(g, 15, 49, 101, 10, 74 + itemCategory, 1, 0);

                // This label's text id is twice column 6 of the item row; n is always 0 here.
                drawLabeledPanel(g, 8, 63, 82, 10, n + unitStats[itemIndex][6] * 2, 1, 1);

                drawHeaderBar(g, 8, 77, 66, 72);
                //--- no value shown on page 80
                if (pageTextId != 80)
                        drawNumber(g, unitStats[itemIndex][4] * 10, 62, 76, Graphics.TOP | Graphics.RIGHT);
                // The clip is reset to the full 132x176 screen before the next element.
                g.setClip(0, 0, 132, 176);

                drawHeaderBar(g, 8, 88, 66, 73);
                //--- no value shown on page 80
                if (pageTextId != 80)
                        drawNumber(g, unitStats[itemIndex][5], 62, 87, Graphics.TOP | Graphics.RIGHT);
                g.setClip(0, 0, 132, 176);

                drawBorder(g, 93, 67, 26, 26, 1);
                drawItemSlot(g, 6, 45);

                g.drawImage(dialogBackground, 8, 135 - dialogBackground.getHeight() - 2 - 1, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFFF5BF);
                g.fillRect(41, 100, 83, 35);

                drawPageText(g);

                // The frame is drawn after the contents so its 2-pixel edges cover the rim that
                // drawTwoToneRect leaves unfilled.
                drawFrame(g, 6, 45, 120,
                                90);

                //--- selection arrows, moved by the jitter offset
                if (!inspectingBuilding) {
                        // The same jitter moves the up and down arrows toward each other and the
                        // left and right arrows inward, so all four pulse toward the panel.
                        int jitter = getJitter();
                        g.drawImage(arrowUpImage, 101, 48 + jitter + 14, Graphics.TOP | Graphics.LEFT);

                        g.drawImage(arrowDownImage, 101, 78 + 15 - jitter, Graphics.TOP | Graphics.LEFT);

                        g.drawImage(iconLeft, 8 + jitter, 49, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(iconRight, 118 - jitter, 49, Graphics.TOP | Graphics.LEFT);
                }
        }


        private static final void loadFrameImages() {
                try {
                        // A load failure is ignored and leaves both fields unchanged.
                        cornerImage = loadFrame((short) 25090, (byte) -1, null);
                        headerBarImage = loadFrame((short) 25088, (byte) -1, null);
                } catch (Exception exception) {
                }
        }


        private static final void setCurrentPage(int page) {
                pageTextId = page;
                autoScrollLine = 0;
                // The 2 taken from width and height is the one-pixel inset on each side that
                // drawPageText also applies.
                pageLineCount = countLines(page, textBoxWidth - 2);
                autoScrollTimer = 0L;
                // Each line takes its height plus 3 pixels. With textBoxHeight 95 and a line height
                // of 10, (95 - 2) / 13 gives 7 visible lines.
                visibleLineCount = (textBoxHeight - 2) / (getLineHeight() + 3);
        }


        private static final void drawFrame(Graphics g, int x, int y, int width, int height) {
                g.setClip(x, y, 3, 3);
                g.drawImage(cornerImage, x, y, Graphics.TOP | Graphics.LEFT);
                // cornerImage holds all four corners. Its first 3 columns and rows are the top-left
                // corner, and the rest are the right and bottom corners. Each corner is shown by
                // clipping to it and shifting the image so the wanted part lands inside the clip.
                int cornerWidth = cornerImage.getWidth() - 3;
                int cornerHeight = cornerImage.getHeight() - 3;
                int rightX = x + width - cornerWidth;
                int lowerY = y + height - cornerHeight;
                g.setClip(rightX, y, cornerWidth, 4);
                g.drawImage(cornerImage, rightX - 3, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(x, lowerY, 3, cornerHeight);
                g.drawImage(cornerImage, x, lowerY - 3, Graphics.TOP | Graphics.LEFT);
                g.setClip(rightX, lowerY, cornerWidth, cornerHeight);
                g.drawImage(cornerImage, rightX - 3, lowerY - 3, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 132, 176);
                g.setColor(0x5E6679);
                // The edges run between the corners. With width = 120 and a frame image 8 wide, the
                // top edge starts at x + 3 and is 112 long. It ends at x + 115, exactly where the
                // right corner rightX begins.
                g.fillRect(x + 3, y, width - cornerImage.getWidth(), 2);
                g.fillRect(x, y + 3, 2, height - cornerImage.getHeight());
                g.fillRect(x + width - 1 - 2, y + 3, 2, height - cornerImage.getHeight());
                g.fillRect(x + 3, y + height - 1 - 2, width - cornerImage.getWidth(), 2);
                g.setColor(0);
                // A one-pixel black line along the right and bottom edges gives the frame a
                // shadow.
                g.fillRect(x + width - 1, y + 3, 1, height - cornerImage.getHeight());
                g.fillRect(x + 3, y + height - 1, width - cornerImage.getWidth(), 1);
                g.setClip(0, 0, 132, 176);
        }


        private static final void drawTwoToneRect(Graphics g, int x, int y, int width, int height, int topColor, int split, int bottomColor) {
                //--- requires the offset from the top where to split
                //--- and the top and bottom colors
                g.setColor(topColor);
                // The fill is inset 2 pixels on every side. The top colour covers split - 2 rows from
                // y + 2, and the bottom colour the rest down to 2 pixels above the bottom. For y =
                // 45, height 90 and split 40, that gives rows 47..84 and 85..132.
                g.fillRect(x + 2, y + 2, width - 4, split - 2);
                g.setColor(bottomColor);
                g.fillRect(x + 2, y + split, width - 4, height - split - 2);
        }


        private static final void drawPageText(Graphics g) {
                drawWrappedText(g, pageTextId, textBoxX + 1, textBoxTop + 1, textBoxWidth - 2, textBoxHeight - 2,
                                autoScrollLine, Graphics.TOP | Graphics.LEFT);
        }


        private static final void drawHeaderBar(Graphics g, int x, int y, int width, int label) {
                int imageWidth = headerBarImage.getWidth();
                int rowY = y;
                int fillRows = headerBarImage.getHeight() - 3;
                // The header image closes the bar on the right. The bar to its left is built to
                // the same height: 1 dark row, height - 3 fill rows, 1 dark row and 1 black row.
                g.drawImage(headerBarImage, x + width - imageWidth, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xD7A157);
                g.fillRect(x, rowY, width - imageWidth, 1);

                g.setColor(0xFFE180);
                g.fillRect(x, ++rowY, width - imageWidth, fillRows);

                rowY += fillRows;
                g.setColor(0xD7A157);
                g.fillRect(x, rowY, width - imageWidth, 1);

                g.setColor(0);
                g.fillRect(x, ++rowY, width - imageWidth, 1);
                // The label is drawn one pixel above the bar's top.
                drawTextLine(g, label, x + 3, y - 1, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 132, 176);
        }


        private static final void drawBorder(Graphics g, int x, int y, int width, int height, int thickness) {
                g.setColor(0xFFFFFF);
                // The white outline lies outside the rectangle, thickness pixels thick, and leaves the outer
                // corners open. The dark ring lies inside, so the border reaches thickness pixels past
                // each side.
                g.fillRect(x, y - thickness, width, thickness);
                g.fillRect(x - thickness, y, thickness, height);
                g.fillRect(x + width, y, thickness, height);
                g.fillRect(x, y + height, width, thickness);
                g.setColor(0x5E6679);
                g.fillRect(x, y, width, thickness);
                g.fillRect(x, y, thickness, height);
                g.fillRect(x + width - thickness, y, thickness, height);
                g.fillRect(x, y + height - thickness, width, thickness);
        }


        private static final void drawPanel(Graphics g, int x, int y, int width, int height, int label, int thickness) {
                drawBorder(g, x, y, width, height,
                                thickness);
                g.setColor(0xFFF5BF);
                g.fillRect(x + thickness, y + thickness, width - thickness * 2, height - thickness * 2);
                // In game state 10 the text sits 2 pixels lower.
                if (gameState == 10) {
                        drawWrappedText(g, label, x + 3, y - 1 + 2, width, height, 0, Graphics.TOP | Graphics.LEFT)
                                ;
                } else {
                        drawWrappedText(g, label, x + 3, y - 1, width, height, 0, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 132, 176);
        }


        private static final void drawAlignedText(Graphics g, int x, int y, int width, int height, int label, int align) {
                int dx = 0;
                // The text is centred vertically on one line height. align of 0 centres it
                // horizontally and 1 aligns it right with a 2-pixel margin; any other value keeps
                // it at the left edge.
                int dy = (height - getLineHeight()) / 2;
                if (align == 0) {
                        dx = (width - textRowWidth(label)) / 2;
                } else if (align == 1) {
                        dx = width - textRowWidth(label) - 2;
                }
                drawTextLine(g, label, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }


        private static final void drawLabeledPanel(Graphics g, int x, int y, int width, int height, int label, int thickness, int align) {
                drawBorder(g, x, y, width, height, thickness);
                g.setColor(0xFFF5BF);
                g.fillRect(x + thickness, y + thickness, width - thickness * 2, height - thickness * 2);
                //--- align: 0 centres the text, 1 aligns it right
                drawAlignedText(g, x + 3 - 2, y - 1 - 1, width, height, label, align);
                g.setClip(0, 0, 132, 176);
        }


        private static final void updateScroll(long millis) {
                autoScrollTimer += millis;
                if (autoScrollTimer > 3000L) {
                        autoScrollLine += visibleLineCount;
                        // Past the last page the text starts again from the first line.
                        if (autoScrollLine >= pageLineCount) {
                                autoScrollLine = 0;
                        }
                        // The modulo keeps the time past the period, so 3500 advances one page and
                        // leaves 500. Only one page is advanced per call, however much time has
                        // passed.
                        autoScrollTimer %= 3000L;
                }
        }


        private static final void loadResultImages() {
                initResourceIds();
                try {
                        boolean wasRunning = running;
                        // The running flag is cleared while images load and set again only if it
                        // was set on entry. An exception skips both the restore and the reset of
                        // screenPage.
                        setRunning(false);
                        if (levelWon) {
                                Image.createImage("/VI");
                        } else {
                                Image.createImage("/DF");
                        }
                        titleImage = Image.createImage("/L09");
                        // The result screen opens on its first page.
                        screenPage = 0;
                        if (wasRunning) {
                                setRunning(true);
                        }
                } catch (Exception exception) {
                }
        }


        private static final void initResourceIds() {
                resultWonTextId = 201;
                resultLostTextId = 202;
                resultScoreLabelTextId = 204;
                moraleLabelTextId = 205;
                energyLabelTextId = 207;
                killCountLabelTextId = 206;
                comboALabelTextId = 208;
                resultWonHintTextId = 209;
                resultLostHintTextId = 210;
                resultStatsRightKeyTextId = 113;
                resultStatsLeftKeyTextId = 114;
                resultFirstPageRightKeyTextId = 211;
        }


        private static final void drawResultScreen(Graphics g) {
                g.setClip(0, 0, 132, 176);
                g.setColor(0xFF862E);
                g.fillRect(0, 0, 132, 176);

                g.setColor(0xFFDD68);
                g.fillRect(0, 0, 132, 10);
                g.drawLine(0, 12, 132, 12);
                g.fillRect(0, 166, 132, 10);
                g.setColor(0xFFDA38);
                g.fillRect(0, 10, 132, 2);
                g.setColor(0x8B270B);
                g.fillRect(0, 164, 132, 3);
                g.setColor(0xFFC538);
                g.fillRect(0, 13, 132, 6);
                g.drawLine(0, 20, 132, 20);
                g.setColor(0xFF9F38);
                g.fillRect(0, 21, 132, 5);
                g.drawLine(0, 19, 132, 19);
                g.drawLine(0, 27, 132, 27);
                g.fillRect(0, 156, 132, 8);
                g.drawLine(0, 154, 132, 154);

                //--- first page: title image and the won or lost text
                if (screenPage == 0) {
                        // The title image is centred on the 132-pixel width.
                        g.drawImage(titleImage, 66 - titleImage.getWidth() / 2, 52, Graphics.TOP | Graphics.LEFT);
                        //--- level label and number at the top
                        if (levelIndex != -1) {
                                drawTextLine(g, levelTitleTextId, 61, 2, Graphics.TOP | Graphics.HCENTER);
                                // Levels are shown counted from 1.
                                drawNumber(g, levelIndex + 1, 86, 2, Graphics.TOP | Graphics.HCENTER);
                                drawTextLine(g, levelSubtitleTextId, 66, 11, Graphics.TOP | Graphics.HCENTER);
                        }

                        if (levelWon) {
                                drawTextLine(g, resultWonTextId, 66, 94, Graphics.TOP | Graphics.HCENTER);
                        } else {
                                drawWrappedText(g, resultLostTextId, 0, 94, 132, 50, 0, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Without a level (levelIndex -1) the right soft key shows text 291
                        // instead of the next label.
                        if (levelIndex != -1) {
                                drawTextLine(g, resultFirstPageRightKeyTextId, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                                drawTextLine(g, 291, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                } else {
                        //--- second page: the level statistics
                        g.setColor(0xFF9F38);
                        g.fillRect(0, 53, 132, 9);
                        g.drawLine(0, 51, 132, 51);
                        g.drawLine(0, 63, 132, 63);
                        g.fillRect(0, 119, 132, 18);
                        g.drawLine(0, 117, 132, 117);
                        g.drawLine(0, 138, 132, 138);

                        //--- level label and number at the top
                        if (levelIndex != -1) {
                                drawTextLine(g, levelTitleTextId, 61, 2, Graphics.TOP | Graphics.HCENTER);
                                drawNumber(g, levelIndex + 1, 86, 2, Graphics.TOP | Graphics.HCENTER);
                                drawTextLine(g, levelSubtitleTextId, 66, 11, Graphics.TOP | Graphics.HCENTER);
                        }

                        drawTextLine(g, resultScoreLabelTextId, 15, 55, Graphics.VCENTER | Graphics.LEFT);
                        drawNumber(g, lastScore, 117, 55, Graphics.VCENTER | Graphics.RIGHT);

                        drawTextLine(g, moraleLabelTextId, 15, 67, Graphics.VCENTER | Graphics.LEFT);
                        // Text 203 is shown beside a statistic whose grade is 2 or more.
                        if (moraleWeight >= 2)
                                drawTextLine(g, 203, 76, 67, Graphics.VCENTER | Graphics.LEFT);
                        drawNumber(g, morale, 117, 67, Graphics.VCENTER | Graphics.RIGHT);

                        drawTextLine(g, energyLabelTextId, 15, 75, Graphics.VCENTER | Graphics.LEFT);
                        if (energyScoreWeight >= 2)
                                drawTextLine(g, 203, 76, 75, Graphics.VCENTER | Graphics.LEFT);
                        drawNumber(g, energy, 117, 75, Graphics.VCENTER | Graphics.RIGHT);

                        drawTextLine(g, killCountLabelTextId, 15, 83, Graphics.VCENTER | Graphics.LEFT);
                        if (killCountScoreWeight >= 2)
                                drawTextLine(g, 203, 76, 83, Graphics.VCENTER | Graphics.LEFT);
                        drawNumber(g, killCount, 117, 83, Graphics.VCENTER | Graphics.RIGHT);

                        drawTextLine(g, comboALabelTextId, 15, 91, Graphics.VCENTER | Graphics.LEFT);
                        if (comboAScoreWeight >= 2)
                                drawTextLine(g, 203, 76, 91, Graphics.VCENTER | Graphics.LEFT);
                        drawNumber(g, comboA, 117, 91, Graphics.VCENTER | Graphics.RIGHT);

                        // For level index 9 the hint text and left soft key are left out, and the
                        // right soft key shows 291.
                        if (levelIndex != 9) {
                                if (levelWon) {
                                        drawWrappedText(g, resultWonHintTextId, 0, 121, 132, 27, 0, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                        drawWrappedText(g, resultLostHintTextId, 0, 121, 132, 27, 0, Graphics.VCENTER | Graphics.HCENTER);
                                }
                                drawTextLine(g, resultStatsLeftKeyTextId, 2, 174, Graphics.BOTTOM | Graphics.LEFT);
                                drawTextLine(g, resultStatsRightKeyTextId, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                                drawTextLine(g, 291, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                }
        }


        private static final void handleResultInput(long dt) {
                for (int t = 0; t < eventCount; ++t) {
                        switch (commandEvents[t]) {
                                case 4: {
                                        // Without a level, key 4 goes straight to state 13 with
                                        // returningToMenu set. The break ends only the switch, so the
                                        // remaining key events are still processed.
                                        if (levelIndex == -1) {
                                                gameState = 13;
                                                returningToMenu = true;
                                                break;
                                        }
                                        // Key 4 pages forward, and moving past page 1 continues
                                        // with advanceLevel(true). Key 5 on page 1 calls
                                        // advanceLevel(false); on page 0 it only refreshes.
                                        ++screenPage;
                                        if (screenPage == 2)
                                                advanceLevel(true);
                                        resetInputState();
                                        break;
                                }
                                case 5: {
                                        if (screenPage == 1)
                                                advanceLevel(false);
                                        resetInputState();
                                }
                        }
                }
        }


        private static final void advanceLevel(boolean playOn) {
                if (levelWon) {
                        // unlockedLevels counts levels from 1, so winning index 2 raises it to 4.
                        // It is never lowered, and it stops rising once it equals 10.
                        if (unlockedLevels != 10 && unlockedLevels < levelIndex + 2)
                                unlockedLevels = levelIndex + 2;
                        // transferSettings runs before levelIndex changes.
                        transferSettings(true, true);
                        if (playOn) {
                                ++levelIndex;
                                // Going past the last level ends in state 16 instead of starting a
                                // level.
                                if (levelIndex >= levelCount) {
                                        gameState = 16;
                                        loadFinished = false;
                                        return;
                                }
                                startLevel((byte) levelIndex);
                                gameState = 13;
                                return;
                        }
                        gameState = 13;
                        returningToMenu = true;
                        return;
                } else {
                        // After a loss, continuing restarts the same level and clears returningToMenu.
                        // Otherwise state 13 returns to the menu.
                        if (playOn) {
                                startLevel((byte) levelIndex);
                                gameState = 13;
                                returningToMenu = false;
                                return;
                        }
                        gameState = 13;
                        returningToMenu = true;
                        return;
                }
        }


        private static final void setMenuSelection() {
                // State 9 opens on page 0 with the text for the current level. Other states open
                // on page 2, since pages 0 and 1 are used only in state 9.
                if (gameState == 9) {
                        helpPageIndex = 0;
                        helpPageTitleTextId = 232;
                        helpPageBodyTextId = 234 + levelIndex;
                } else {
                        helpPageIndex = 2;
                        helpPageTitleTextId = 58;
                        helpPageBodyTextId = 65;
                }
                setLayoutForMenu();
        }


        private static final void drawSubMenu(Graphics g) {
                g.setClip(0, 0, 132, 176);

                int blink = getBlinkPhase();
                int n2 = 0;
                g.setColor(0x94AAA4);
                g.fillRect(2, 15, 128, 148);
                g.setColor(0x5E6679);
                g.fillRect(10, 17, 112, 18);
                g.setColor(0xFFFFFF);
                g.drawLine(10, 16, 121, 16);
                g.drawLine(10, 35, 121, 35);
                g.drawLine(9, 17, 9, 34);
                g.drawLine(122, 17, 122, 34);
                g.setColor(0xFCF6BC);
                g.fillRect(11, 18, 110, 16);

                //--- area behind text
                g.setColor(0xFCE284);
                g.fillRect(2, 38, 128, 105);
                g.setColor(0xD4A254);
                g.fillRect(2, 38, 128, 1);
                g.fillRect(2, 142, 128, 1);
                g.setColor(0);
                g.drawLine(2, 143, 130, 143);

                drawFrame(g, 0, 13, 132, 151);

                //--- left and right arrows, moved by the blink phase
                g.drawImage(iconLeft, 11 - blink, 29, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(iconRight, 128 + blink, 29, Graphics.BOTTOM | Graphics.RIGHT);

                //--- scroll arrows when there is more text above or below
                if (helpPageBodyTextId != -1) {
                        // The up arrow shows while lines are scrolled off the top. The down arrow
                        // shows while more lines remain below than fit.
                        if (scrollCursor != 0)
                                g.drawImage(arrowUpImage, 66 - arrowUpImage.getWidth() / 2, 36 - blink, Graphics.TOP | Graphics.LEFT);
                        if (scrollCursor < pageLineCount - visibleLineCount)
                                g.drawImage(arrowDownImage, 66 - arrowUpImage.getWidth() / 2, 137 + blink, Graphics.TOP | Graphics.LEFT);
                }
                if (helpPageTitleTextId != -1)
                        drawTextLine(g, helpPageTitleTextId, 66, 17, Graphics.TOP | Graphics.HCENTER);

                if (pageTextId != 0) {
                        if (helpPageBodyTextId != -1)
                                drawWrappedText(g, pageTextId, textBoxX, textBoxTop + 2, textBoxWidth,
                                                textBoxHeight, scrollCursor, Graphics.TOP | Graphics.LEFT);
                        else {
                                if (levelBodyTextId != -1)
                                        drawWrappedText(g, pageTextId, textBoxX, textBoxTop + 2,
                                                        textBoxWidth, textBoxHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
                                if (rankTextId != -1)
                                        drawWrappedText(g, rankTextId, 0, 52 + 11 * pageLineCount, 132,
                                                        50, 0, Graphics.VCENTER | Graphics.HCENTER);
                        }
                }
        }


        public static final void updateSubMenu(long dt) {
                // blinkTimer accumulates elapsed time, and getBlinkPhase folds it back.
                blinkTimer = (int) (blinkTimer + dt);
                for (int t = 0; t < eventCount; ++t) {
                        switch (commandEvents[t]) {
                                case 0: {
                                        // scrollCursor stays within 0 to pageLineCount - visibleLineCount
                                        // and moves only while a scrollable page is shown.
                                        if (helpPageBodyTextId != -1)
                                                if (scrollCursor > 0)
                                                        --scrollCursor;
                                        break;
                                }
                                case 1: {
                                        if (helpPageBodyTextId != -1)
                                                if (scrollCursor < pageLineCount - visibleLineCount)
                                                        ++scrollCursor;
                                        break;
                                }
                                case 2: {
                                        //--- pages wrap around at both ends
                                        if (gameState != 9) {
                                                if (helpPageIndex == 2) {
                                                        helpPageIndex = 8;
                                                } else {
                                                        --helpPageIndex;
                                                }
                                        } else if (helpPageIndex > 0) {
                                                --helpPageIndex;
                                        } else {
                                                helpPageIndex = 8;
                                        }
                                        scrollCursor = 0;
                                        setLayoutForMenu();
                                        break;
                                }
                                case 3: {
                                        if (helpPageIndex < 8) {
                                                ++helpPageIndex;
                                        } else if (gameState != 9) {
                                                if (helpPageIndex == 8)
                                                        helpPageIndex = 2;
                                        } else {
                                                helpPageIndex = 0;
                                        }
                                        scrollCursor = 0;
                                        setLayoutForMenu();
                                        break;
                                }
                                case 5: {
                                        scrollCursor = 0;
                                        exitPause();
                                        canSelect = false;
                                        backButtonIcon = defaultImage;
                                }
                        }
                }
                // Pages 0 and 1 set their texts only in state 9. In other states those cases leave
                // the ids unchanged.
                switch (helpPageIndex) {
                        case 0: {
                                if (gameState != 9) {
                                        break;
                                }
                                helpPageTitleTextId = 232;
                                // Without a level, the first level's text 234 is used.
                                if (levelIndex != -1) {
                                        helpPageBodyTextId = 234 + levelIndex;
                                } else {
                                        helpPageBodyTextId = 234;
                                }
                                break;
                        }
                        case 1: {
                                if (gameState != 9) {
                                        break;
                                }
                                helpPageTitleTextId = 233;
                                helpPageBodyTextId = -1;
                                // Page 1 shows 311 once finished is set. Otherwise it shows 312
                                // plus one extra text, taken from the first stat graded 2 or more,
                                // checked from fourth down to first.
                                if (freePlayMode) {
                                        levelBodyTextId = 311;
                                        rankTextId = -1;
                                        break;
                                }
                                levelBodyTextId = 312;
                                rankTextId = -1;
                                if (comboAScoreWeight >= 2) {
                                        rankTextId = 316;
                                        break;
                                }
                                if (killCountScoreWeight >= 2) {
                                        rankTextId = 314;
                                        break;
                                }
                                if (energyScoreWeight >= 2) {
                                        rankTextId = 315;
                                        break;
                                }
                                if (moraleWeight < 2) break;
                                rankTextId = 313;
                                break;
                        }
                        case 2: {
                                helpPageTitleTextId = 58;
                                helpPageBodyTextId = 65;
                                break;
                        }
                        case 3: {
                                helpPageTitleTextId = 59;
                                helpPageBodyTextId = 66;
                                break;
                        }
                        case 4: {
                                helpPageTitleTextId = 60;
                                helpPageBodyTextId = 67;
                                break;
                        }
                        case 5: {
                                helpPageTitleTextId = 61;
                                helpPageBodyTextId = 68;
                                break;
                        }
                        case 6: {
                                helpPageTitleTextId = 62;
                                helpPageBodyTextId = 69;
                                break;
                        }
                        case 7: {
                                helpPageTitleTextId = 63;
                                helpPageBodyTextId = 70;
                                break;
                        }
                        case 8: {
                                helpPageTitleTextId = 64;
                                helpPageBodyTextId = 71;
                        }
                }
                // Page 1 has no page text, so it shows the info text instead.
                if (helpPageBodyTextId == -1) {
                        pageTextId = levelBodyTextId;
                } else {
                        pageTextId = helpPageBodyTextId;
                }
                // setCurrentPage takes 2 off width and height for the inset that drawPageText uses.
                // Widening by 2 first makes the line count and visible lines match drawSubMenu,
                // which draws with the full textBoxWidth and textBoxHeight. The values are put back
                // right after.
                textBoxWidth += 2;
                textBoxHeight += 2;
                // This runs on every update, so autoScrollLine and autoScrollTimer are reset every call.
                // The sub menu scrolls with scrollCursor instead, which survives the call.
                setCurrentPage(pageTextId);
                textBoxWidth -= 2;
                textBoxHeight -= 2;
        }


        private static final int getBlinkPhase() {
                // Folding the timer back into 0..399 on each call keeps the accumulated time from
                // growing without bound. Math.abs turns a negative remainder positive.
                blinkTimer = Math.abs(blinkTimer % 400);
                // The phase is 2 for 0..100, 1 for 101..200 and 0 for the rest, so the arrows rest
                // for about half of each 400 cycle.
                if (blinkTimer > 200)
                        return 0;
                if (blinkTimer > 100)
                        return 1;
                return 2;
        }


        private static final void setLayoutForMenu() {
                // Page 1 uses a narrower but taller text box than the other pages.
                if (helpPageIndex == 1) {
                        textBoxWidth = 124;
                        textBoxHeight = 101;
                        textBoxX = 5;
                        textBoxTop = 42;
                } else {
                        textBoxWidth = 128;
                        textBoxHeight = 95;
                        textBoxX = 5;
                        textBoxTop = 42;
                }
        }


   private static final void loadSplashImage() {
      try {
         exitSplashImage = Image.createImage("/Splash.png");
         exitSplashTextId = 287;
      } catch (Exception e) {
         ;
      }
   }


   private static final void drawSplash(Graphics g) {
      g.setClip(0, 0, 132, 176);
      g.setClip(0, 0, 132, 176);
      g.setColor(9480353);
      g.fillRect(0, 0, 132, 176);
      // The banner is centred in the 132-pixel width and in the top 166 pixels, which leaves the
      // 10-pixel bottom bar free. The frame starts 2 pixels outside the image and is 5 pixels
      // larger in each dimension.
      g.drawImage(exitSplashImage, (132 - exitSplashImage.getWidth()) / 2, (166 - exitSplashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      drawFrame(g, (132 - exitSplashImage.getWidth()) / 2 - 2, (166 - exitSplashImage.getHeight()) / 2 - 2, exitSplashImage.getWidth() + 5, exitSplashImage.getHeight() + 5);
      drawTextLine(g, exitSplashTextId, 66, (166 - exitSplashImage.getHeight()) / 2 - 6, Graphics.BOTTOM | Graphics.HCENTER);
      // With no image and backButtonLabelId set to -1, drawBackButton paints only the empty bar and no
      // label.
      backButtonIcon = null;
      backButtonLabelId = -1;
      drawBackButton(g);
      statusMessageId = 291;
      drawStatusBar(g);
   }


   private static final void handleSplashInput(long elapsed) {
      // The frame time accumulates into the int blinkTimer, so after a very long run the sum wraps
      // around.
      blinkTimer = (int)(blinkTimer + elapsed);

      for(int i = 0; i < eventCount; ++i) {
         switch(commandEvents[i]) {
         case 4:
            gameState = 12;
            break;
         default:
            break;
         }
      }

   }


   private static final void initAboutBox() {
      scrollPosition = 0;
      pageTextId = aboutBodyTextId;
      textBoxWidth = 128;
      textBoxHeight = 122;
      textBoxX = 4;
      textBoxTop = 40;
      // lay the text out with a slightly larger box than the one it is drawn in
      textBoxWidth += 2;
      textBoxHeight += 2;
      setCurrentPage(pageTextId);
      textBoxWidth -= 2;
      textBoxHeight -= 2;
      statusMessageId = -1;
   }


   private static final void drawAboutBox(Graphics g) {
      g.setColor(16774591);
      g.fillRect(2, 13, 128, 150);
      drawFrame(g, 0, 11, 132, 153);
      if (scrollPosition != 0) {
         g.drawImage(arrowUpImage, 128, 35, Graphics.TOP | Graphics.RIGHT);
      }

      // The down arrow stays visible while lines remain below the view. This uses the same bound
      // that handleAboutInput enforces.
      if (scrollPosition < pageLineCount - visibleLineCount) {
         g.drawImage(arrowDownImage, 128, 161, Graphics.BOTTOM | Graphics.RIGHT);
      }

      drawTextLine(g, aboutTitleTextId, 66, 14, Graphics.TOP | Graphics.HCENTER);
      if (versionText != null) {
         drawTextLine(g, versionLabelTextId, 4, 26, Graphics.TOP | Graphics.LEFT);
         drawAligned(g, versionText, 128, 26, Graphics.TOP | Graphics.RIGHT);
      }

      // The block is drawn 2 pixels above textBoxTop, so with textBoxTop = 40 the first line starts at y =
      // 38.
      drawWrappedText(g, pageTextId, textBoxX, textBoxTop + 2 - 4, textBoxWidth, textBoxHeight, scrollPosition, Graphics.TOP | Graphics.LEFT);
   }


   public static final void handleAboutInput(long elapsed) {
      for(int i = 0; i < eventCount; ++i) {
         switch(commandEvents[i]) {
         case 0:
            // scrollPosition stays between 0 and pageLineCount - visibleLineCount. If all lines fit,
            // scrolling down never moves.
            if (scrollPosition > 0) {
               --scrollPosition;
            }
            break;
         case 1:
            if (scrollPosition < pageLineCount - visibleLineCount) {
               ++scrollPosition;
            }
            break;
         case 5:
            aboutBoxOpen = false;
            canSelect = false;
            // The help box covers most of the screen, so closing it repaints the whole 132x176
            // area.
            addClipRect(0, 0, 132, 176);
            break;
         default:
            break;
         }
      }

   }


   private static final void loadLevelScreen() {
      try {
         panelImageA = Image.createImage("/L09");
         Image.createImage("/L01");
         panelImageB = Image.createImage("/L02");
         loadingBarSprite = Sprite.create(1, null, null);
         loadingBarSprite.setSequence(0);
         loadingBarSprite.start();
         if (returningToMenu) {
            setEndingTexts();
         } else if (freePlayMode) {
            setEndingTexts();
         } else {
            setLevelTexts();
         }

         // loading is cleared only after every load above succeeds. An exception leaves it
         // unchanged, and drawLoadingBar then keeps showing loadedLabelTextId.
         loadFinished = false;
      } catch (Exception e) {
         ;
      }
   }


   private static final void releaseLevelScreen() {
      panelImageA = null;
   }


   private static final void setEndingTexts() {
      levelTitleTextId = 290;
      levelSubtitleTextId = -1;
      levelHeaderTextId = -1;
      levelBodyTextId = 289;
      rankTextId = -1;
      loadingLabelTextId = 288;
      loadedLabelTextId = 291;
   }


   private static final void setLevelTexts() {
      levelTitleTextId = 297;
      // There is one subtitle string per level, offset by levelIndex.
      levelSubtitleTextId = 298 + levelIndex;
      levelHeaderTextId = 296;
      levelBodyTextId = 312;
      rankTextId = -1;
      // Only the first grade of at least 2 sets the rank, in the order combo, speed, attack,
      // cityPopulation. With no grade at 2 or more, rankTextId stays -1 and is not drawn.
      if (comboAScoreWeight >= 2) {
         rankTextId = 316;
      } else if (killCountScoreWeight >= 2) {
         rankTextId = 314;
      } else if (energyScoreWeight >= 2) {
         rankTextId = 315;
      } else if (moraleWeight >= 2) {
         rankTextId = 313;
      }

      loadingLabelTextId = 288;
      loadedLabelTextId = 291;
   }


   private static final void drawLevelScreen(Graphics g) {
      g.setClip(0, 0, 132, 176);
      g.setColor(16757293);
      g.fillRect(0, 0, 132, 88);
      g.setColor(16748077);
      g.fillRect(0, 88, 132, 88);
      g.setColor(16642941);
      g.fillRect(0, 0, 132, 10);
      g.drawLine(0, 12, 132, 12);
      g.setColor(16768360);
      g.fillRect(0, 10, 132, 2);
      g.fillRect(0, 164, 132, 2);
      g.setColor(16768360);
      g.fillRect(0, 13, 132, 6);
      g.drawLine(0, 20, 132, 20);
      g.setColor(16762413);
      g.fillRect(0, 21, 132, 5);
      g.drawLine(0, 19, 132, 19);
      g.drawLine(0, 27, 132, 27);
      g.setColor(16752429);
      g.fillRect(0, 74, 132, 64);
      g.drawLine(0, 72, 132, 72);
      g.drawLine(0, 139, 132, 139);
      g.setColor(16768360);
      g.fillRect(0, 166, 132, 10);
      g.setColor(9120812);
      g.fillRect(0, 164, 132, 3);
      // The ending layout allows levelIndex up to 10. The normal layout below needs levelIndex
      // below 10 and ending mode off.
      if (levelIndex <= 10 && returningToMenu) {
         g.drawImage(panelImageB, 130, 29, Graphics.TOP | Graphics.RIGHT);
         drawWrappedText(g, levelBodyTextId, 0, 85, 132, 50, 0, Graphics.TOP | Graphics.HCENTER);
      }

      if (levelIndex < 10 && !returningToMenu) {
         g.drawImage(panelImageB, 130, 104, Graphics.VCENTER | Graphics.RIGHT);
         if (panelImageA != null) {
            g.drawImage(panelImageA, 66, 23, Graphics.TOP | Graphics.HCENTER);
         }

         if (!freePlayMode) {
            // The title sits at four fifths of the level image height. For example, an image 40
            // pixels high puts it at 23 + 32 = 55.
            drawTextLine(g, levelTitleTextId, 61, 23 + panelImageA.getHeight() * 4 / 5, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            drawTextLine(g, levelTitleTextId, 66, 23 + panelImageA.getHeight() + 2, Graphics.VCENTER | Graphics.HCENTER);
         }

         if (!freePlayMode) {
            drawNumber(g, levelIndex + 1, 86, 23 + panelImageA.getHeight() * 4 / 5, Graphics.VCENTER | Graphics.HCENTER);
         }

         if (levelSubtitleTextId != -1) {
            drawTextLine(g, levelSubtitleTextId, 66, 23 + panelImageA.getHeight(), Graphics.TOP | Graphics.HCENTER);
         }

         if (freePlayMode) {
            if (levelBodyTextId != -1) {
               drawWrappedText(g, levelBodyTextId, 0, 93, 132, 50, 0, Graphics.VCENTER | Graphics.HCENTER);
               // Training mode shows only the body text, so header and rank are skipped.
               return;
            }
         } else {
            if (levelHeaderTextId != -1) {
               drawTextLine(g, levelHeaderTextId, 66, 74, Graphics.TOP | Graphics.HCENTER);
            }

            if (levelBodyTextId != -1) {
               drawWrappedText(g, levelBodyTextId, 0, 92, 132, 50, 0, Graphics.VCENTER | Graphics.HCENTER);
            }

            if (rankTextId != -1) {
               // placed below the body text, 11 pixels per line
               drawWrappedText(g, rankTextId, 0, 92 + 11 * countLines(levelBodyTextId, 132), 132, 50, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }

   }


   private static final void drawLoadingBar(Graphics g) {
      g.setClip(0, 0, 132, 176);
      g.setColor(15496996);
      g.fillRect(0, 164, 132, 176);
      g.setColor(15496996);
      g.fillRect(0, 151, 132, 20);
      g.drawLine(0, 149, 132, 149);
      g.setColor(16768360);
      g.fillRect(0, 166, 132, 10);
      g.setColor(9120812);
      g.fillRect(0, 164, 132, 3);
      // animation is assigned only in loadLevelScreen, so that method has to have run before this
      // bar is drawn.
      loadingBarSprite.draw(g, blinkTimer, 151);
      if (loadFinished) {
         drawTextLine(g, loadedLabelTextId, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
      } else {
         drawTextLine(g, loadingLabelTextId, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }


   public static final void setProgress(int percent) {
      if (blinkTimer < 122) {
         // blinkTimer serves as the bar width here, from 0 to 122. For example, 50 percent gives
         // 122 * 50 / 100 = 61. Once the width reaches 122, the next call starts again from 0.
         blinkTimer = 122 * percent / 100;
      } else {
         blinkTimer = 0;
      }

      repaintScreen();
   }


   private static final void processLevelReadyInput() {
      for(int i = 0; i < eventCount; ++i) {
         switch(commandEvents[i]) {
         case 4:
            // Event 4 leaves this screen for screen 9 and resets the shared state.
            gameState = 9;
            resetInputState();
            break;
         default:
            break;
         }
      }

   }


   private static final void resetStats() {
      loadStrings();
      statsPage = 0;
      statsRowCursor = 0;
      statsColumnCursor = 0;
   }


   private static final void loadStrings() {
      labelCoinsIndex = 225;
      monthlyInflowLabelTextId = 226;
      statsTotalLabelTextId = 230;
      storedLabelTextId = 231;
      populationDemandLabelTextId = 228;
      populationTierLabelTextId = 212;
      labelFooterIndex = 194;
      tradeGainLabelTextId = 227;
      tradeDrainLabelTextId = 229;

      // The name comes from the first of the first locationCount cells whose state equals
      // currentItemCode. If no cell matches, currentName keeps its earlier value. locationCount must not
      // exceed the length of locationIds or textLines.
      for(int i = 0; i < locationCount; ++i) {
         if (locationIds[i] == currentItemCode) {
            currentName = textLines[i];
            break;
         }
      }

      initResourceIds();
   }


   private static final void drawStatsScreen(Graphics g) {
      g.setClip(0, 0, 132, 176);

      // active status effects with flag bit 0 add a bonus to their column
      for(int i = 0; i < stunTimers.length; ++i) {
         if ((statusFlags[i] & 1) == 1 && stunTimers[i] > 0) {
            if (attackType[i] == 1) {
               if (attackPower[i] > 0) {
                  chargeTradeDrain += 500;
               } else {
                  chargeTradeGain += 500;
               }
            } else if (attackPower[i] > 0) {
               supplyTradeDrain += 500;
            } else {
               supplyTradeGain += 500;
            }
         }
      }

      if (statsPage == 0) {
         g.setColor(9743012);
         g.fillRect(2, 13, 128, 150);
         g.setColor(6186617);
         g.fillRect(10, 15, 112, 18);
         g.setColor(16777215);
         g.drawLine(10, 14, 121, 14);
         g.drawLine(10, 33, 121, 33);
         g.drawLine(9, 15, 9, 32);
         g.drawLine(122, 15, 122, 32);
         g.setColor(16578236);
         g.fillRect(11, 16, 110, 16);
         g.setColor(16578236);
         // Rows are filled from the bottom up, so labels and values are listed in reverse
         // on-screen order.
         int[] labels = new int[]{comboALabelTextId, killCountLabelTextId, energyLabelTextId, moraleLabelTextId};
         // The first three values are capped at 100. morale is shown without a cap.
         int[] values = new int[]{Math.min(comboA + comboABonus, 100), Math.min(killCount + killCountBonus, 100), Math.min(energy + energyBonus, 100), morale};

         int row;
         for(row = 1; row < 5; ++row) {
            g.setColor(16573060);
            // Row tops are at 154 - 18 * row, which gives 136, 118, 100 and 82 for rows 1 to 4.
            g.fillRect(6, 156 - row * 18 - 12 + 10, 123, 16);
            g.setColor(13935188);
            g.fillRect(6, 156 - row * 18 - 12 + 10, 123, 1);
            g.fillRect(6, 171 - row * 18 - 12 + 10, 123, 1);
            g.fillRect(5, 157 - row * 18 - 12 + 10, 1, 14);
            g.setColor(0);
            g.fillRect(7, 172 - row * 18 - 12 + 10, 123, 1);
            int rowY = 156 - row * 18 - 12 + 10;
            drawTextLine(g, labels[row - 1], 8, rowY, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, values[row - 1], 128, rowY, Graphics.TOP | Graphics.RIGHT);
            // The full-screen clip is restored before the next row is drawn.
            g.setClip(0, 0, 132, 176);
         }

         // After the loop row is 5, so boxY = 163 - 90 - 23 = 50.
         int boxY = 163 - row * 18 - 23;
         g.setColor(6186617);
         g.fillRect(2, boxY - 1, 98, 25);
         g.setColor(16777215);
         g.drawLine(2, boxY - 2, 99, boxY - 2);
         g.drawLine(2, boxY + 2 + 22, 99, boxY + 2 + 22);
         g.drawLine(100, boxY - 1, 100, boxY + 1 + 22);
         g.setColor(16578236);
         g.fillRect(2, boxY, 97, 23);
         drawFrame(g, 0, 11, 132, 153);
         drawAligned(g, encodeText(currentName), 66, 17, Graphics.TOP | Graphics.HCENTER);
         boxY += 2;
         // After the shift boxY is 52. One label is bottom-anchored at 59 and the next is
         // top-anchored at 61, so the two lines sit just above and below that gap.
         drawTextLine(g, populationTierLabelTextId, 5, boxY + 7, Graphics.BOTTOM | Graphics.LEFT);
         drawTextLine(g, 213 + populationTier, 97, boxY + 7, Graphics.BOTTOM | Graphics.RIGHT);
         drawTextLine(g, labelFooterIndex, 5, boxY + 9, Graphics.TOP | Graphics.LEFT);
         drawNumber(g, freeFlags, 97, boxY + 9, Graphics.TOP | Graphics.RIGHT);
         statusMessageId = 219;
      } else if (statsPage == 1) {
         g.setColor(16769408);
         g.fillRect(2, 14, 128, 150);
         g.setColor(16774591);
         g.fillRect(2, 14, 128, 21);
         g.setColor(13935188);
         g.fillRect(2, 54, 128, 1);
         g.fillRect(2, 67, 128, 13);
         g.fillRect(2, 97, 128, 1);
         g.fillRect(2, 110, 128, 13);
         g.fillRect(2, 131, 128, 13);
         drawFrame(g, 0, 12, 132, 152);
         g.setColor(6055548);
         g.fillRect(2, 35, 128, 2);
         g.fillRect(2, 67, 128, 1);
         g.fillRect(2, 110, 128, 1);
         g.fillRect(2, 131, 128, 1);
         g.fillRect(58, 14, 1, 150);
         g.fillRect(81, 14, 1, 150);
         g.fillRect(106, 14, 1, 150);
         g.drawImage(iceIcon, 70, 15, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(fireIcon, 94, 15, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(poisonIcon, 119, 19, Graphics.TOP | Graphics.HCENTER);
         drawTextLine(g, labelCoinsIndex, 4, 16, Graphics.TOP | Graphics.LEFT);
         drawTextLine(g, monthlyInflowLabelTextId, 4, 52, Graphics.BOTTOM | Graphics.LEFT);
         drawTextLine(g, tradeGainLabelTextId, 4, 65, Graphics.BOTTOM | Graphics.LEFT);
         drawTextLine(g, statsTotalLabelTextId, 56, 66, Graphics.TOP | Graphics.RIGHT);
         drawTextLine(g, statsTotalLabelTextId, 56, 109, Graphics.TOP | Graphics.RIGHT);
         drawTextLine(g, populationDemandLabelTextId, 4, 95, Graphics.BOTTOM | Graphics.LEFT);
         drawTextLine(g, tradeDrainLabelTextId, 4, 108, Graphics.BOTTOM | Graphics.LEFT);
         drawTextLine(g, storedLabelTextId, 56, 130, Graphics.TOP | Graphics.RIGHT);
         // Number columns are right-aligned to the divider lines at x 81 and 106 and to the inner
         // edge at 130. In each pair, the value above the line is bottom-anchored and the total
         // below it is top-anchored.
         drawNumber(g, monthlySupply, 81, 52, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, monthlyCharge, 106, 52, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, bonusB, 130, 52, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, supplyTradeGain, 81, 65, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, chargeTradeGain, 106, 65, Graphics.BOTTOM | Graphics.RIGHT);
         drawAligned(g, dashText, 130, 65, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, monthlySupply + supplyTradeGain, 81, 66, Graphics.TOP | Graphics.RIGHT);
         drawNumber(g, monthlyCharge + chargeTradeGain, 106, 66, Graphics.TOP | Graphics.RIGHT);
         drawAligned(g, dashText, 130, 66, Graphics.TOP | Graphics.RIGHT);
         drawNumber(g, cityPopulation * 1, 81, 95, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, cityPopulation * 1, 106, 95, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, cityPopulation * 1, 130, 95, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, supplyTradeDrain, 81, 108, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, chargeTradeDrain, 106, 108, Graphics.BOTTOM | Graphics.RIGHT);
         drawAligned(g, dashText, 130, 108, Graphics.BOTTOM | Graphics.RIGHT);
         drawNumber(g, cityPopulation * 1 + supplyTradeDrain, 81, 109, Graphics.TOP | Graphics.RIGHT);
         drawNumber(g, cityPopulation * 1 + chargeTradeDrain, 106, 109, Graphics.TOP | Graphics.RIGHT);
         drawAligned(g, dashText, 130, 109, Graphics.TOP | Graphics.RIGHT);
         drawNumber(g, storedSupply, 81, 130, Graphics.TOP | Graphics.RIGHT);
         drawNumber(g, storedCharge, 106, 130, Graphics.TOP | Graphics.RIGHT);
         drawAligned(g, dashText, 130, 130, Graphics.TOP | Graphics.RIGHT);
         statusMessageId = 220;
      }

      g.setClip(0, 0, 132, 176);
      supplyTradeDrain = 0;
      supplyTradeGain = 0;
      chargeTradeDrain = 0;
      chargeTradeGain = 0;
   }


   private static final void processStatEvents(long elapsed) {
      blinkTimer = (int)(blinkTimer + elapsed);

      for(int i = 0; i < eventCount; ++i) {
         switch(commandEvents[i]) {
         case 0:
            if (statsRowCursor > 0) {
               --statsRowCursor;
            }
            break;
         case 1:
            // The cursor range depends on the page: 0 to 1 on page 0 and 0 to 2 on page 1.
            if (statsRowCursor < 2 && statsPage == 1 || statsRowCursor < 1 && statsPage == 0) {
               ++statsRowCursor;
            }
            break;
         case 2:
            // On page 1 the sub-cursor wraps from 0 to 2. On page 0 it is always set to 2.
            if (statsPage != 1 || statsColumnCursor <= 0) {
               statsColumnCursor = 2;
               break;
            }

            --statsColumnCursor;
            break;
         case 3:
            // On page 1 the sub-cursor wraps from 2 to 0. On page 0 it is always set back to 0.
            if (statsPage != 1 || statsColumnCursor >= 2) {
               statsColumnCursor = 0;
               break;
            }

            ++statsColumnCursor;
            break;
         case 4:
            // This toggles between pages 0 and 1 and starts the new page with both cursors at 0.
            if (statsPage == 1) {
               --statsPage;
            } else {
               ++statsPage;
            }

            statsRowCursor = 0;
            statsColumnCursor = 0;
            resetInputState();
            break;
         case 5:
            statsPage = 0;
            statsRowCursor = 0;
            statsColumnCursor = 0;
            statsScreenOpen = false;
            mapFullRedraw = 1;
            // Closing the screen requests a redraw on every screen except 10.
            if (gameState != 10) {
               requestRedraw();
            }

            updateView();
            backButtonIcon = defaultImage;
            resetInputState();
            break;
         default:
            break;
         }
      }

   }


   public static final void drawBackButton(Graphics g) {
      g.setClip(0, 0, 132, 176);
      g.setColor(6055548);
      g.fillRect(0, 166, 18, 10);
      if (backButtonIcon != null && backEnabled) {
         // In auto mode the default image blinks. It is drawn only while blinkPhase is set, and
         // the slot is blank otherwise.
         if (softKeyBlinking && backButtonIcon == defaultImage) {
            if (blinkPhase) {
               g.drawImage(backButtonIcon, 0, 176, Graphics.BOTTOM | Graphics.LEFT);
            } else {
               g.setColor(16774591);
               g.fillRect(0, 168, 18, 8);
            }
         } else {
            g.drawImage(backButtonIcon, 0, 176, Graphics.BOTTOM | Graphics.LEFT);
         }
      } else {
         g.setColor(16774591);
         g.fillRect(0, 168, 18, 8);
         // With no image to show, a text label is drawn instead, but only when backButtonLabelId is set and
         // sceneSetIndex is non-zero.
         if (backButtonLabelId != -1 && sceneSetIndex != 0) {
            drawTextLine(g, backButtonLabelId, 2, 174, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

   }


   private static final void loadIcons() {
      try {
         imgFocus = loadFrame((short)25352, (byte)-1, null);
         imgHover = loadFrame((short)25354, (byte)-1, null);
         imgSub = loadFrame((short)25355, (byte)-1, null);
         demolishIcon = loadFrame((short)25356, (byte)-1, null);
         attackIcon = loadFrame((short)25357, (byte)-1, null);
         imgPress = loadFrame((short)25365, (byte)-1, null);
         defendIcon = loadFrame((short)25351, (byte)-1, null);
         slotIcon = loadFrame((short)25359, (byte)-1, null);
         healIcon = loadFrame((short)25368, (byte)-1, null);
         listIcon = loadFrame((short)25363, (byte)-1, null);
         infoIcon = loadFrame((short)25360, (byte)-1, null);
         cancelIcon = loadFrame((short)25367, (byte)-1, null);
         confirmIcon = loadFrame((short)25366, (byte)-1, null);
         fireIcon = loadFrame((short)25362, (byte)-1, null);
         iceIcon = loadFrame((short)25361, (byte)-1, null);
         poisonIcon = loadFrame((short)25364, (byte)-1, null);
         imgMark = loadFrame((short)25358, (byte)-1, null);
         tabIcon = loadFrame((short)25353, (byte)-1, null);
         upIcon = loadFrame((short)25349, (byte)-1, null);
         downIcon = loadFrame((short)25350, (byte)-1, null);
         dpadSelected = -1;
         choiceMenuExpanded = false;
         // All five slots start out empty. Until they are filled, selectOption accepts only -2.
         buttonIcons = new Image[5];
         confirmBlinking = false;
         blinkCount = 0;
      } catch (Exception e) {
         ;
      }

   }


   private static final void releaseIcons() {
      imgFocus = null;
      imgHover = null;
      imgPress = null;
      demolishIcon = null;
      attackIcon = null;
      imgSub = null;
      defendIcon = null;
      slotIcon = null;
      healIcon = null;
      listIcon = null;
      infoIcon = null;
      cancelIcon = null;
      confirmIcon = null;
      fireIcon = null;
      iceIcon = null;
      imgMark = null;
      upIcon = null;
      downIcon = null;
      dpadSelected = -1;
      choiceMenuExpanded = false;
      buttonIcons = null;
      confirmBlinking = false;
      blinkCount = 0;
   }


   private static final void selectOption(int option) {
      // -2 is accepted without a button icon
      if (option != -1 && (option == -2 || buttonIcons[option] != null) && !confirmBlinking) {
         // In turn phase 5, options other than 0 and 2 stay selected. Every other case clears the
         // selection before dispatch.
         if (mapMenuState == 5 && option != 0 && option != 2) {
            dpadSelected = option;
         } else {
            choiceMenuOpen = false;
            choiceMenuExpanded = false;
            dpadSelected = -1;
         }

         // Screen 9 sends the option to handleKey. All other screens send it to handleAction.
         if (gameState == 9) {
            handleMenuAction(option);
         } else {
            handleAction(option);
         }

      }
   }


    // Picks the hint message shown for the given choice icon.
    private static final void setMessageForIcon(Image image) {
        if (image == imgFocus) {
            statusMessageId = 99;
            return;
        }
        if (image == imgHover) {
            statusMessageId = 100;
            return;
        }
        if (image == imgPress) {
            statusMessageId = 101;
            return;
        }
        if (image == demolishIcon) {
            statusMessageId = 102;
            return;
        }
        if (image == tabIcon) {
            statusMessageId = 103;
            return;
        }
        if (image == attackIcon) {
            statusMessageId = 104;
            return;
        }
        if (image == defendIcon) {
            statusMessageId = 105;
            return;
        }
        if (image == slotIcon) {
            statusMessageId = 106;
            return;
        }
        if (image == healIcon) {
            statusMessageId = 109;
            return;
        }
        if (image == listIcon) {
            statusMessageId = 110;
            return;
        }
        if (image == infoIcon) {
            statusMessageId = 112;
            return;
        }
        if (image == cancelIcon) {
            statusMessageId = 113;
            return;
        }
        if (image == confirmIcon) {
            statusMessageId = 114;
            return;
        }
        if (image == fireIcon) {
            statusMessageId = 107;
            return;
        }
        if (image == iceIcon) {
            statusMessageId = 108;
            return;
        }
        // For this icon the hint depends on the menu state while gameState is 9: menuState 8 gives
        // 123 and menuState 7 gives 122. Any other state falls back to 111.
        if (image == imgMark) {
            if (menuState == 8 && gameState == 9) {
                statusMessageId = 123;
                return;
            }
            if (menuState == 7 && gameState == 9) {
                statusMessageId = 122;
                return;
            }
            statusMessageId = 111;
            return;
        }
        if (image == upIcon) {
            statusMessageId = 115;
            return;
        }
        if (image == downIcon) {
            statusMessageId = 116;
            return;
        }
        // This icon shares message 103 with tabIcon. An image matching none of the icons
        // leaves statusMessageId unchanged.
        if (image == imgSub) {
            statusMessageId = 103;
        }
    }


    private static final void paintChoiceMenu(Graphics graphics) {
        drawChoiceMenu(graphics);
    }


    // Draws the four-way choice menu: left = 0, up = 1, right = 2, down = 3.
    private static final void drawChoiceMenu(Graphics graphics) {
        // With no icon in any of the four slots, nothing is drawn, including the separator line
        // below.
        if (buttonIcons[0] == null && buttonIcons[1] == null && buttonIcons[2] == null && buttonIcons[3] == null) {
            return;
        }
        int offset = choiceMenuOffset();
        // While sliding open, only empty boxes move outward by the offset. Icons and arrows appear
        // once the menu is expanded, at fixed positions.
        if (!choiceMenuExpanded) {
            graphics.setColor(16774591);
            if (buttonIcons[0] != null) {
                graphics.fillRect(57 - offset, 79, 20, 20);
                drawFrame(graphics, 54 - offset, 76, 25, 25);
            }
            graphics.setColor(16774591);
            if (buttonIcons[2] != null) {
                graphics.fillRect(57 + offset, 79, 20, 20);
                drawFrame(graphics, 54 + offset, 76, 25, 25);
            }
            graphics.setColor(16774591);
            if (buttonIcons[1] != null) {
                graphics.fillRect(57, 79 - offset, 20, 20);
                drawFrame(graphics, 54, 76 - offset, 25, 25);
            }
            graphics.setColor(16774591);
            if (buttonIcons[3] != null) {
                graphics.fillRect(57, 79 + offset, 20, 20);
                drawFrame(graphics, 54, 76 + offset, 25, 25);
            }
            if (gameState == 9) {
                addClipRect(54 - offset, 76 - offset - BORDER_TOP, 75, 75);
            }
        } else {
            if (buttonIcons[0] != null) {
                if (dpadSelected != 0) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(31, 78, 20, 20);
                drawFrame(graphics, 29, 76, 25, 25);
                graphics.drawImage(buttonIcons[0], 41, 87, Graphics.VCENTER | Graphics.HCENTER);
                // The arrow nudge is (offset - 25) / 3 + 1, with Java division truncating toward
                // zero. Offset 25 or 24 gives 1, offset 21 gives 0, offset 19 gives -1.
                graphics.drawImage(iconLeft, 54 + ((offset - 25) / 3 + 1), 88, Graphics.VCENTER | Graphics.LEFT);
            }
            if (buttonIcons[2] != null) {
                if (dpadSelected != 2) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(81, 78, 20, 20);
                drawFrame(graphics, 79, 76, 25, 25);
                graphics.drawImage(buttonIcons[2], 91, 87, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconRight, 80 - ((offset - 25) / 3 + 1), 88, Graphics.VCENTER | Graphics.RIGHT);
            }
            if (buttonIcons[1] != null) {
                if (dpadSelected != 1) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(56, 53, 20, 20);
                drawFrame(graphics, 54, 51, 25, 25);
                graphics.drawImage(buttonIcons[1], 66, 62, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(arrowUpImage, 67, 76 + ((offset - 25) / 3 + 1), Graphics.TOP | Graphics.HCENTER);
            }
            if (buttonIcons[3] != null) {
                if (dpadSelected != 3) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(56, 103, 20, 20);
                drawFrame(graphics, 54, 101, 25, 25);
                graphics.drawImage(buttonIcons[3], 66, 112, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(arrowDownImage, 67, 101 - ((offset - 25) / 3 + 1), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        graphics.setColor(6055548);
        graphics.fillRect(18, 166, 114, 2);
        if (gameState == 9) {
            addClipRect(54 - offset, 76 - offset - BORDER_TOP, 75, 75);
        }
    }


    private static final void setChoiceColor(Graphics graphics) {
        int counter = 0;
        if (!confirmBlinking) {
            graphics.setColor(9743012);
            return;
        }
        graphics.setColor(nextBlinkColor());
    }


    /**
     * blinkTimer accumulates frame time here, and the offset and blink helpers fold it back into
     * range.
     */
    private static final void updateChoiceMenu(long elapsed) {
        blinkTimer = (int) (blinkTimer + elapsed);
        for (int i = 0; i < eventCount; i++) {
            if (!confirmBlinking) {
                // Codes 0 to 3 move to the up, down, left and right slots (1, 3, 0, 2), and only
                // onto slots that hold an icon. Code 4 starts the confirm blink only once
                // something is selected. Code 5 cancels with -2. Nothing is read while blinking.
                switch (commandEvents[i]) {
                    case 0:
                        if (buttonIcons[1] != null) {
                            dpadSelected = 1;
                            setMessageForIcon(buttonIcons[1]);
                        }
                        break;
                    case 1:
                        if (buttonIcons[3] != null) {
                            dpadSelected = 3;
                            setMessageForIcon(buttonIcons[3]);
                        }
                        break;
                    case 2:
                        if (buttonIcons[0] != null) {
                            dpadSelected = 0;
                            setMessageForIcon(buttonIcons[0]);
                        }
                        break;
                    case 3:
                        if (buttonIcons[2] != null) {
                            dpadSelected = 2;
                            setMessageForIcon(buttonIcons[2]);
                        }
                        break;
                    case 4:
                        if (dpadSelected != -1) {
                            blinkTimer = 0;
                            confirmBlinking = true;
                        }
                        break;
                    case 5:
                        blinkTimer = 0;
                        confirmBlinking = false;
                        selectOption(-2);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    // Alternates the highlight color; after a few blinks the selection is confirmed.
    private static final int nextBlinkColor() {
        // blinkTimer is the same counter choiceMenuOffset and textBoxSlideOffset reduce in place,
        // so folding it to 0..99 here also changes the slide offset on the next frame. While
        // blinking, that offset stays between 19 and 24, and the arrows shift by a pixel.
        blinkTimer = Math.abs(blinkTimer % 100);
        // blinkCount rises once per call that lands in the first 50 ms, not once per full blink.
        // The check runs before the increment, so the choice is confirmed on the call after the
        // fourth count.
        if (blinkCount == 4) {
            confirmBlinking = false;
            blinkCount = 0;
            selectOption(dpadSelected);
        }
        if (blinkTimer < 50) {
            blinkCount++;
            return 9743012;
        }
        return 16774591;
    }


    // Distance of the choice boxes from the center while the menu slides open.
    private static final int choiceMenuOffset() {
        // The timer is folded modulo 500 to stay bounded. choiceMenuExpanded latches once it passes 200
        // ms and is never cleared here. Steps: 0 to 50 gives 19, 51 to 80 gives 21, 81 to 200
        // gives 24, above that 25.
        blinkTimer = Math.abs(blinkTimer % 500);
        if (blinkTimer > 200) {
            choiceMenuExpanded = true;
            return 25;
        }
        if (blinkTimer > 80) {
            return 24;
        }
        if (blinkTimer > 50) {
            return 21;
        }
        return 19;
    }


    private static final void loadPanelImages() {
        try {
            menuImageA = loadFrame((short) 24322, (byte) -1, null);
            // dialogBackground and menuImageC hold the same image. A load failure is
            // swallowed and leaves the remaining fields as they were.
            dialogBackground = menuImageC = loadFrame((short) 24321, (byte) -1, null);
            menuImageB = loadFrame((short) 24320, (byte) -1, null);
            menuImageD = menuImageC;
        } catch (Exception e) {}
        // Clearing this makes the text box replay its slide-in the next time it is drawn.
        textBoxSlideDone = false;
    }


    private static final void releasePanelImages() {
        menuImageA = null;
        menuImageC = null;
        menuImageB = null;
        menuImageD = null;
        textBoxSlideDone = false;
    }


    private static final void layoutTextBox() {
        textBoxX = 6;
        textBoxTop = 130;
        textBoxWidth = 98;
        textBoxHeight = 37;
        scrollPos = 0;
        // The 2-pixel shrink happens after setCurrentPage, so anything reading the box size during
        // that call sees 98 by 37. Drawing later uses 96 by 35.
        setCurrentPage(pageTextId);
        textBoxWidth -= 2;
        textBoxHeight -= 2;
    }


    private static final void updateTextBox(long elapsed) {
        if (pageTextId != 139) {
            backButtonIcon = null;
        } else {
            backButtonIcon = iconLarge;
        }
        textBoxOpenTime = (int) (textBoxOpenTime + elapsed);
        // Text that fits in the visible lines has nothing to scroll, so the prompt switches
        // straight to message 84.
        if (pageLineCount < visibleLineCount) {
            hasMoved = false;
            statusMessageId = 84;
        }
        for (int i = 0; i < eventCount; i++) {
            switch (commandEvents[i]) {
                case 0:
                    if (scrollPos != 0) {
                        scrollPos--;
                    }
                    break;
                case 1:
                    if (scrollPos < pageLineCount - visibleLineCount) {
                        scrollPos++;
                        break;
                    }
                    hasMoved = false;
                    if (statusMessageId != 121) {
                        statusMessageId = 84;
                    }
                    break;
                case 4:
                    // Dismissal is ignored until the box has been open 1500 ms, and while more
                    // text remains it also needs levelIndex to be -1.
                    if (textBoxOpenTime > 1500 && (!hasMoved || levelIndex == -1)) {
                        textBoxOpenTime = 0;
                        textBoxSlideDone = false;
                        textBoxOpen = false;
                        statusMessageId = savedCursorFrame;
                        if (gameState == 9) {
                            // finishTextScene runs before the full-screen clip is added, and
                            // resetInputState runs before refreshScene. Keep this order.
                            handleTouch();
                            addClipRect(0, 0, 132, 176);
                            if (cursorMode == 0) {
                                backButtonIcon = defaultImage;
                            } else {
                                backButtonIcon = iconLarge;
                            }
                        } else {
                            backButtonIcon = defaultImage;
                        }
                        if (blinkActive) {
                            levelEndPending = true;
                        }
                        // Text 235 switches on softKeyBlinking with both elapsed timers restarted from
                        // zero.
                        if (pageTextId == 235) {
                            autoBlinkTimer = 0L;
                            autoModeTimer = 0L;
                            softKeyBlinking = true;
                        }
                        resetInputState();
                        if (gameState == 9) {
                            updateView();
                        }
                    }
                    break;
                case 5:
                    // Cancel only closes text 139. Other texts stay open.
                    if (pageTextId == 139) {
                        textBoxOpenTime = 0;
                        textBoxSlideDone = false;
                        textBoxOpen = false;
                        statusMessageId = savedCursorFrame;
                        clearTouch();
                        if (gameState == 9) {
                            addClipRect(0, 0, 132, 176);
                            if (cursorMode == 0) {
                                backButtonIcon = defaultImage;
                            } else {
                                backButtonIcon = iconLarge;
                            }
                        } else {
                            backButtonIcon = defaultImage;
                        }
                        if (blinkActive) {
                            levelEndPending = true;
                        }
                        if (pageTextId == 235) {
                            autoBlinkTimer = 0L;
                            softKeyBlinking = true;
                        }
                        if (gameState == 9) {
                            updateView();
                        }
                    }
                    // This resetInputState sits outside the pageTextId 139 test, so code 5 resets state for
                    // every text box, even those it does not close.
                    resetInputState();
                    break;
                default:
                    break;
            }
        }
    }


    private static final void setBannerImage(Image image) {
        textBoxImage = image;
    }


    // Horizontal offset of the text box while it slides in from the right.
    private static final int textBoxSlideOffset() {
        // This reads textBoxOpenTime but stores the folded value in blinkTimer, overwriting whatever
        // the choice menu had there. Steps: up to 100 ms gives 132 (the full screen width, so
        // fully off to the right), then 88, then 44, and past 300 ms it gives 0 and latches
        // textBoxSlideDone.
        blinkTimer = Math.abs(textBoxOpenTime % 500);
        if (blinkTimer > 300) {
            textBoxSlideDone = true;
            return 0;
        }
        if (blinkTimer > 200) {
            return 44;
        }
        if (blinkTimer > 100) {
            return 88;
        }
        return 132;
    }


    private static final void paintTextBox(Graphics graphics) {
        drawTextBox(graphics);
    }


    private static final void drawTextBox(Graphics graphics) {
        int slide = textBoxSlideOffset();
        if (!textBoxSlideDone) {
            graphics.setColor(16774591);
            graphics.fillRect(2 + slide, 131, 128, 33);
            drawFrame(graphics, 0 + slide, 129, 132, 37);
            // Anchor 40 is BOTTOM|RIGHT, so the banner hugs the lower right corner of the box.
            // textBoxImage must be set before drawing, because its width is read.
            graphics.drawImage(textBoxImage, 130 + slide, 163, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(6186617);
            graphics.drawLine(127 + slide - textBoxImage.getWidth(), 129, 127 + slide - textBoxImage.getWidth(), 166);
            if (gameState == 9) {
                addClipRect(0, 0, 132, 154);
            }
        } else {
            graphics.setColor(16774591);
            graphics.fillRect(2, 131, 128, 33);
            drawFrame(graphics, 0, 129, 132, 37);
            graphics.drawImage(textBoxImage, 130, 163, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(6186617);
            graphics.fillRect(132 - textBoxImage.getWidth() - 3, 129, 1, 35);
            if (scrollPos != 0) {
                // Once opened, slide is 0, so slide / 50 adds nothing. The arrows appear only when
                // lines exist above or below the visible window.
                graphics.drawImage(arrowUpImage, textBoxWidth + 3, textBoxTop + slide / 50, Graphics.TOP | Graphics.LEFT);
            }
            if (scrollPos < pageLineCount - visibleLineCount) {
                graphics.drawImage(arrowDownImage, textBoxWidth + 3, textBoxTop + 37 - 4 - slide / 50, Graphics.BOTTOM | Graphics.LEFT);
            }
            drawWrappedText(graphics, pageTextId, textBoxX, textBoxTop + 2, textBoxWidth, textBoxHeight, scrollPos, Graphics.TOP | Graphics.LEFT);
        }
        // The full 132 by 176 clip is restored so later drawing is not limited to the box.
        graphics.setClip(0, 0, 132, 176);
    }


    private static final void initStatusBar() {
        statusShowsMorale = true;
        hudTimer = 0L;
        coinIcon = loadFrame((short) 25348, (byte) -1, null);
        goldIcon = loadFrame((short) 25349, (byte) -1, null);
        goldDownIcon = loadFrame((short) 25350, (byte) -1, null);
        moraleIconHigh = loadFrame((short) 25344, (byte) -1, null);
        moraleIconGood = loadFrame((short) 25345, (byte) -1, null);
        moraleIconMid = loadFrame((short) 25346, (byte) -1, null);
        moraleIconLow = loadFrame((short) 25347, (byte) -1, null);
        defaultImage = loadFrame((short) 25351, (byte) -1, null);
        iconLarge = loadFrame((short) 25353, (byte) -1, null);
        yearDashVisible = true;
        // Separator and comma glyphs are encoded once here and reused every frame.
        dashText = encodeText("-");
        commaData = encodeText(",");
        // -1 marks that no code has been seen yet.
        backButtonLabelId = -1;
    }


    public static final void drawStatusBar(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        // States 15, 20 and 22 get only the bottom strip, without the top status row.
        if (gameState != 15 && gameState != 20 && gameState != 22) {
            graphics.setColor(16774591);
            graphics.fillRect(0, 0, 132, 10);
            graphics.fillRect(18, 168, 114, 176);
            graphics.setColor(6055548);
            graphics.fillRect(0, 10, 132, 2);
            graphics.fillRect(18, 166, 114, 2);
            graphics.fillRect(60, 0, 2, 10);
            graphics.drawLine(59, 9, 62, 9);
            graphics.setColor(0);
            graphics.drawLine(0, 12, 132, 12);
            // The top left slot alternates between the health and the money display.
            if (statusShowsMorale) {
                // Morale 80 and up shows the full icon, 60 to 79 good, 39 to 59 mid, and below 39
                // low.
                if (morale >= 80) {
                    graphics.drawImage(moraleIconHigh, 1, 0, Graphics.TOP | Graphics.LEFT);
                } else if (morale >= 60) {
                    graphics.drawImage(moraleIconGood, 1, 0, Graphics.TOP | Graphics.LEFT);
                } else if (morale >= 39) {
                    graphics.drawImage(moraleIconMid, 1, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(moraleIconLow, 1, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                drawNumber(graphics, cityPopulation, 43, -1, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawImage(coinIcon, 1, 0, Graphics.TOP | Graphics.LEFT);
                // A negative balance is drawn as its absolute value with the down icon, so -250
                // shows as 250 next to goldDownIcon.
                if (money >= 0) {
                    graphics.drawImage(goldIcon, 16, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(goldDownIcon, 16, 2, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                drawNumber(graphics, Math.abs(money), 16 + goldIcon.getWidth() + 1, -1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, 132, 176);
            if (yearDashVisible) {
                drawAligned(graphics, dashText, 91, -1, Graphics.TOP | Graphics.RIGHT);
            }
            drawAligned(graphics, commaData, 110, -1, Graphics.TOP | Graphics.RIGHT);
            drawNumber(graphics, Math.abs(currentYear), 106, -1, Graphics.TOP | Graphics.RIGHT);
            // Text ids start at 87 for currentMonth 1, so currentMonth 3 draws line 89.
            drawTextLine(graphics, 87 + currentMonth - 1, 112, -1, Graphics.TOP | Graphics.LEFT);
            // In state 10 with mapMenuState 0 and no message, the bottom line shows the current entry
            // of textLines instead.
            if (gameState == 10 && mapMenuState == 0 && statusMessageId == -1) {
                drawText(graphics, textLines[selectedLocation], 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (statusMessageId != -1) {
                graphics.setClip(0, 0, 132, 176);
                drawTextLine(graphics, statusMessageId, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            graphics.setColor(16774591);
            graphics.fillRect(18, 168, 114, 176);
            graphics.setColor(6055548);
            graphics.fillRect(18, 166, 114, 2);
            // && binds tighter than ||, so state 22 draws statusMessageId even when it is -1, while
            // state 15 needs a message.
            if (gameState == 22 || gameState == 15 && statusMessageId != -1) {
                graphics.setClip(0, 0, 132, 176);
                drawTextLine(graphics, statusMessageId, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // The message is cleared after it is drawn while more text and a choice are pending, so it
        // shows for one frame unless set again.
        if (hasMoved && levelIndex != -1) {
            statusMessageId = -1;
        }
    }


    private static final void updateStatusBar(long elapsed) {
        int counter = 0;
        hudTimer += elapsed;
        int interval;
        // Health stays up for 2000 ms and money for 3000 ms before they swap.
        if (statusShowsMorale) {
            interval = 2000;
        } else {
            interval = 3000;
        }
        if (hudTimer > interval) {
            statusShowsMorale = !statusShowsMorale;
            hudTimer = 0L;
        }
        // Once the year reaches 0 the separator is hidden. Only initStatusBar turns it back on.
        if (currentYear == 0) {
            yearDashVisible = false;
        }
    }


    /**
     * This is the unsigned value of the byte, the same as b & 0xFF: -1 gives 255 and -128 gives
     * 128.
     */
    public static final int byteToPositiveInt(byte b) {
        if (b < 0) {
            return b + 256;
        }
        return b;
    }


    public static final void loadMap() {
        try {
            // Sound is off while the map loads and is turned back on only if it was on before. Any
            // exception ends loading silently where it was reached, and sound is then not turned
            // back on.
            boolean soundWasEnabled = running;
            setRunning(false);
            // map resource: path groups, labels, markers and locations
            DataInputStream stream = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("DM"));
            currentOrderIndex = 0;
            routeCount = toUnsigned(stream.readByte());
            pathsPerRoute = new int[routeCount];
            walkable = new boolean[routeCount][];
            routePointX = new byte[routeCount][][];
            routePointY = new byte[routeCount][][];
            routeColors = new int[routeCount];

            for (int group = 0; group < routeCount; group++) {
                routeColors[group] = stream.readInt();
                pathsPerRoute[group] = toUnsigned(stream.readByte());
                routePointX[group] = new byte[pathsPerRoute[group]][];
                routePointY[group] = new byte[pathsPerRoute[group]][];
                walkable[group] = new boolean[pathsPerRoute[group]];

                for (int path = 0; path < pathsPerRoute[group]; path++) {
                    if (stream.readByte() == 1) {
                        walkable[group][path] = true;
                    } else {
                        walkable[group][path] = false;
                    }

                    short pointCount = stream.readShort();
                    routePointX[group][path] = new byte[pointCount];
                    routePointY[group][path] = new byte[pointCount];

                    for (int point = 0; point < pointCount; point++) {
                        routePointX[group][path][point] = stream.readByte();
                        routePointY[group][path][point] = stream.readByte();
                        if (routePointX[group][path][point] < 0) {
                            // Adding 256 reads the signed byte as its unsigned 0-255 value, so -56
                            // becomes 200. Coordinates are kept as signed bytes everywhere, which
                            // is why drawing goes through toUnsigned.
                            if (routePointX[group][path][point] + 256 > maxGridX) {
                                maxGridX = routePointX[group][path][point] + 256;
                            } else if (routePointX[group][path][point] > maxGridX) {
                                maxGridX = routePointX[group][path][point];
                            }
                        }

                        if (routePointY[group][path][point] < 0) {
                            if (routePointY[group][path][point] + 256 > maxGridY) {
                                maxGridY = routePointY[group][path][point] + 256;
                            } else if (routePointY[group][path][point] > maxGridY) {
                                maxGridY = routePointY[group][path][point];
                            }
                        }
                    }
                }
            }

            nameCount = toUnsigned(stream.readByte());
            textLines = new String[nameCount];
            labelX = new byte[nameCount];
            labelY = new byte[nameCount];

            for (int label = 0; label < nameCount; label++) {
                int length;
                // Each label is a length byte L followed by L + 1 bytes, and the first of these is
                // dropped when the String is built. For L = 5, six bytes are read and bytes 1 to 5
                // become the text, decoded with the platform default encoding.
                byte[] labelBytes = new byte[(length = toUnsigned(stream.readByte())) + 1];

                for (int pos = 0; pos <= length; pos++) {
                    labelBytes[pos] = stream.readByte();
                }

                textLines[label] = new String(labelBytes, 1, length);
                labelX[label] = stream.readByte();
                labelY[label] = stream.readByte();
                if (labelX[label] < 0) {
                    if (labelX[label] + 256 > maxGridX) {
                        maxGridX = labelX[label] + 256;
                    } else if (labelX[label] > maxGridX) {
                        maxGridX = labelX[label];
                    }
                }

                if (labelY[label] < 0) {
                    if (labelY[label] + 256 > maxGridY) {
                        maxGridY = labelY[label] + 256;
                    } else if (labelY[label] > maxGridY) {
                        maxGridY = labelY[label];
                    }
                }
            }

            markerCount = toUnsigned(stream.readByte());
            markerTypes = new byte[markerCount];
            markerX = new byte[markerCount];
            markerY = new byte[markerCount];

            for (int marker = 0; marker < markerCount; marker++) {
                markerTypes[marker] = stream.readByte();
                markerX[marker] = stream.readByte();
                markerY[marker] = stream.readByte();
                if (markerX[marker] < 0) {
                    if (markerX[marker] + 256 > maxGridX) {
                        maxGridX = markerX[marker] + 256;
                    } else if (markerX[marker] > maxGridX) {
                        maxGridX = markerX[marker];
                    }
                }

                if (markerY[marker] < 0) {
                    if (markerY[marker] + 256 > maxGridY) {
                        maxGridY = markerY[marker] + 256;
                    } else if (markerY[marker] > maxGridY) {
                        maxGridY = markerY[marker];
                    }
                }
            }

            locationCount = toUnsigned(stream.readByte());
            locationX = new byte[locationCount];
            locationY = new byte[locationCount];
            locationIds = new byte[locationCount];

            for (int location = 0; location < locationCount; location++) {
                locationIds[location] = stream.readByte();
                locationX[location] = stream.readByte();
                locationY[location] = stream.readByte();
                if (locationX[location] < 0) {
                    if (locationX[location] + 256 > maxGridX) {
                        maxGridX = locationX[location] + 256;
                    } else if (locationX[location] > maxGridX) {
                        maxGridX = markerX[location];
                    }
                }

                if (locationY[location] < 0) {
                    if (locationY[location] + 256 > maxGridY) {
                        maxGridY = locationY[location] + 256;
                    } else if (locationY[location] > maxGridY) {
                        maxGridY = locationY[location];
                    }
                }
            }

            stream.close();
            // Indexed by marker type, which is why drawMarkers accepts only types 0 to 5.
            markerImages = new Image[6];
            short[] markerIds = new short[]{0, 1, 2, 3, 4, 5};
            short[][] markerFrames;
            (markerFrames = new short[6][4])[0][0] = 0;
            markerFrames[0][1] = 0;
            markerFrames[0][2] = -1;
            markerFrames[0][3] = -1;
            markerFrames[1][0] = 1;
            markerFrames[1][1] = 0;
            markerFrames[1][2] = -1;
            markerFrames[1][3] = -1;
            markerFrames[2][0] = 2;
            markerFrames[2][1] = 0;
            markerFrames[2][2] = -1;
            markerFrames[2][3] = -1;
            markerFrames[3][0] = 3;
            markerFrames[3][1] = 0;
            markerFrames[3][2] = -1;
            markerFrames[3][3] = -1;
            markerFrames[4][0] = 4;
            markerFrames[4][1] = 0;
            markerFrames[4][2] = -1;
            markerFrames[4][3] = -1;
            markerFrames[5][0] = 5;
            markerFrames[5][1] = 0;
            markerFrames[5][2] = -1;
            markerFrames[5][3] = -1;
            loadFrameList((byte) 94, markerImages, markerIds, markerFrames, (byte) -1, null);
            short[] iconIds = new short[]{0, 1, 2, 3, 4};
            short[][] iconFrames = new short[5][4];
            iconImages = new Image[5];
            iconFrames[0][0] = 3;
            iconFrames[0][1] = 0;
            iconFrames[0][2] = -1;
            iconFrames[0][3] = -1;
            iconFrames[1][0] = 4;
            iconFrames[1][1] = 0;
            iconFrames[1][2] = -1;
            iconFrames[1][3] = -1;
            iconFrames[2][0] = 5;
            iconFrames[2][1] = 0;
            iconFrames[2][2] = -1;
            iconFrames[2][3] = -1;
            iconFrames[3][0] = 6;
            iconFrames[3][1] = 0;
            iconFrames[3][2] = -1;
            iconFrames[3][3] = -1;
            iconFrames[4][0] = 7;
            iconFrames[4][1] = 0;
            iconFrames[4][2] = -1;
            iconFrames[4][3] = -1;
            loadFrameList((byte) 96, iconImages, iconIds, iconFrames, (byte) -1, null);
            locationSprite = Sprite.create(2, null, null);
            locationSprite.setSequence(21);
            cursorSprite = Sprite.create(2, null, null);
            cursorSprite.setSequence(15);
            locationSprite.start();
            cursorSprite.start();
            selectFirst();
            setKeyMaps(defaultCommandKeyTable, defaultCommandRepeatTable);
            resetTimer();
            redrawState = 1;
            mapMenuState = 0;
            System.gc();
            if (soundWasEnabled) {
                setRunning(true);
            }

        } catch (Exception e) {
        }
    }


    /**
     * The counts keep their loaded values, so no draw method may run after this until loadMap has
     * run again.
     */
    public static final void unloadMap() {
        pathsPerRoute = null;
        walkable = (boolean[][]) null;
        routeColors = null;
        routePointX = null;
        routePointY = null;
        textLines = null;
        labelX = null;
        labelY = null;
        markerTypes = null;
        markerX = null;
        markerY = null;
        locationIds = null;
        locationX = null;
        locationY = null;
        partyIds = null;
        markerImages = null;
        iconImages = null;
        locationSprite = null;
        cursorSprite = null;
        currentLabel = null;
        currentOrderIndex = 0;
    }


    /**
     * The box geometry must be set before showBoxText reads it.
     */
    private static final void showLargeBox(int textId) {
        textBoxX = 28;
        textBoxTop = 12;
        textBoxWidth = 77;
        textBoxHeight = 33;
        setCurrentPage(textId);
    }


    private static final void showSmallBox() {
        textBoxX = 29;
        textBoxTop = 12;
        textBoxWidth = 77;
        textBoxHeight = 18;
        setCurrentPage(183);
    }


    /**
     * Full clip and colour 0 on the back buffer's Graphics; the tile code leaves 16x16 clips on it.
     */
    private static final void prepareGraphics(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
    }


    public static final void paintMap(Graphics graphics) {
        Graphics buffer;
        prepareGraphics(buffer = screenGraphics);
        // The cached buffer is reused only while the view is at rest and no full redraw is
        // pending. Otherwise the whole map is redrawn into the buffer and mapFullRedraw drops to 0.
        // Setting mapFullRedraw to 1 forces one full redraw.
        if (redrawState != 1 && mapFullRedraw != 1) {
            graphics.drawImage(backBuffer, 0, 12, 0);
            drawSelectionArrows(graphics);
            drawLocations(graphics);
        } else {
            // full redraw of the map into the off-screen buffer
            mapFullRedraw = 0;
            buffer.setClip(0, 0, 132, 176);
            drawBackground(buffer);
            drawMarkerGuides(buffer);
            drawPaths(buffer);
            drawMarkers(buffer);
            drawLabels(buffer);
            buffer.setClip(0, 0, 132, 176);
            // drawLocations always draws into the off-screen buffer, whatever Graphics it is
            // passed, so it must run before the buffer is copied to the screen.
            drawLocations(graphics);
            graphics.drawImage(backBuffer, 0, 12, 0);
            drawSelectionArrows(graphics);
        }

        if (choiceMenuOpen) {
            graphics.drawImage(backBuffer, 0, 12, 0);
            switch (mapMenuState) {
                case 1:
                    drawCharacterPanel(graphics);
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                    updateButtons();
                    paintChoiceMenu(graphics);
                    drawPopup(graphics);
                    break;
                case 5:
                    updateButtons();
                    paintChoiceMenu(graphics);
                    drawHeader(graphics);
                    break;
                default:
                    updateButtons();
                    paintChoiceMenu(graphics);
            }
        } else if (textBoxOpen) {
            paintTextBox(graphics);
        } else if (statsScreenOpen) {
            drawStatsScreen(graphics);
        }

        buffer.setClip(0, 0, 132, 176);
    }


    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(13936235);
        graphics.fillRect(0, 0, 132, 154);
        graphics.setColor(14926962);
        graphics.fillRect(0, 0, 132, 8);
        graphics.fillRect(0, 146, 132, 8);
        graphics.fillRect(0, 9, 132, 1);
        graphics.fillRect(0, 144, 132, 1);
        graphics.setColor(15917704);
        graphics.fillRect(0, 0, 132, 3);
        graphics.fillRect(0, 151, 132, 3);
        graphics.fillRect(0, 4, 132, 1);
        graphics.fillRect(0, 149, 132, 1);
    }


    public static final void drawMarkerGuides(Graphics graphics) {
        graphics.setColor(10843210);

        for (int marker = 0; marker < markerCount; marker++) {
            byte type;
            if ((type = markerTypes[marker]) == 1) {
                drawGuideLines(graphics, toUnsigned(markerX[marker]) * 4, toUnsigned(markerY[marker]) * 2 + 0);
            }
        }
    }


    public static final void drawPaths(Graphics graphics) {
        for (int group = 0; group < routeCount; group++) {
            graphics.setColor(routeColors[group]);

            for (int path = 0; path < pathsPerRoute[group]; path++) {
                for (int point = 0; point < routePointX[group][path].length - 1; point++) {
                    int mapX1 = toUnsigned(routePointX[group][path][point]);
                    int mapY1 = toUnsigned(routePointY[group][path][point]);
                    int mapX2 = toUnsigned(routePointX[group][path][point + 1]);
                    int mapY2 = toUnsigned(routePointY[group][path][point + 1]);
                    int x1 = mapX1 * 4;
                    int x2 = mapX2 * 4;
                    int y1 = mapY1 * 2 + 0;
                    int y2 = mapY2 * 2 + 0;
                    // A segment is drawn when either endpoint lies inside the 132x176 view. One
                    // that crosses the view with both ends outside is skipped. Paths with fewer
                    // than two points draw nothing.
                    if (x1 < mapScrollX + 132 && x1 >= mapScrollX && y1 < mapScrollY + 176 && y1 >= mapScrollY || x2 < mapScrollX + 132 && x2 >= mapScrollX && y2 < mapScrollY + 176 && y2 >= mapScrollY) {
                        graphics.drawLine(x1 - mapScrollX, y1 - mapScrollY, x2 - mapScrollX, y2 - mapScrollY);
                        // A second line, shifted one pixel left and one down, thickens each
                        // segment.
                        graphics.drawLine(x1 - mapScrollX - 1, y1 - mapScrollY, x2 - mapScrollX, y2 - mapScrollY + 1);
                    }
                }
            }
        }

    }


    public static final void drawMarkers(Graphics graphics) {
        for (int marker = 0; marker < markerCount; marker++) {
            byte type;
            Image image;
            if ((type = markerTypes[marker]) < 6 && type >= 0) {
                image = markerImages[type];
            } else {
                image = null;
            }

            if (image != null) {
                int mapX = toUnsigned(markerX[marker]);
                int mapY = toUnsigned(markerY[marker]);
                int x = mapX * 4;
                int y = mapY * 2 + 0;
                // Culling includes the image size, so a marker partly inside the view at the left
                // or top is still drawn.
                if (x < mapScrollX + 132 && x + image.getWidth() >= mapScrollX && y < mapScrollY + 176 && y + image.getHeight() >= mapScrollY) {
                    graphics.drawImage(image, x - mapScrollX, y - mapScrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }


    public static final void drawLocations(Graphics graphics) {
        Graphics buffer;
        (buffer = screenGraphics).setColor(0);

        for (int location = 0; location < locationCount; location++) {
            int mapX = toUnsigned(locationX[location]);
            int mapY = toUnsigned(locationY[location]);
            int x = mapX * 4;
            int y = mapY * 2 + 0;
            if (x < mapScrollX + 132 && x >= mapScrollX && y < mapScrollY + 176 && y >= mapScrollY) {
                // Two overlapping rectangles, 4x2 and 2x4, draw a small plus at the location.
                buffer.fillRect(x - mapScrollX - 1, y - mapScrollY, 4, 2);
                buffer.fillRect(x - mapScrollX, y - mapScrollY - 1, 2, 4);
                // The current route stop is checked first. Any other location whose id appears in
                // partyIds still gets its icons, so every stop is marked, not only the selected
                // one.
                if (locationIds[location] == partyIds[currentOrderIndex]) {
                    if (partyIds[currentOrderIndex] == currentItemCode) {
                        cursorSprite.draw(buffer, x - mapScrollX, y - mapScrollY);
                    }

                    drawRouteIcons(buffer, x, y, currentOrderIndex);
                } else {
                    for (int order = 0; order < partyIds.length; order++) {
                        if (locationIds[location] == partyIds[order]) {
                            if (partyIds[order] == currentItemCode) {
                                cursorSprite.draw(buffer, x - mapScrollX, y - mapScrollY);
                            }

                            drawRouteIcons(buffer, x, y, order);
                        }
                    }
                }
            }
        }

    }


    public static final void drawSelectionArrows(Graphics graphics) {
        Graphics buffer;
        buffer = screenGraphics;

        for (int location = 0; location < locationCount; location++) {
            int mapX = toUnsigned(locationX[location]);
            int mapY = toUnsigned(locationY[location]);
            int x = mapX * 4;
            int y = mapY * 2 + 0;
            if (x < mapScrollX + 132 && x >= mapScrollX && y < mapScrollY + 176 && y >= mapScrollY) {
                buffer.fillRect(x - mapScrollX - 1, y - mapScrollY, 4, 2);
                buffer.fillRect(x - mapScrollX, y - mapScrollY - 1, 2, 4);
                // The arrows appear only once scrolling has stopped. They are drawn on the screen,
                // where the map sits BORDER_TOP pixels down, hence the + BORDER_TOP. cursorOffset moves the two
                // arrows by the same amount in opposite directions.
                if (locationIds[location] == partyIds[currentOrderIndex] && redrawState != 1) {
                    int offset = getJitter();
                    int leftX = x - mapScrollX - 4 - iconLeft.getWidth() + offset;
                    int arrowY = y - mapScrollY - (iconLeft.getHeight() >> 1) + BORDER_TOP;
                    int rightX = x - mapScrollX + 4 - offset + 2;
                    graphics.drawImage(iconLeft, leftX, arrowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(iconRight, rightX, arrowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }


    public static final void drawLabels(Graphics graphics) {
        for (int label = 0; label < nameCount; label++) {
            int mapX = toUnsigned(labelX[label]);
            int mapY = toUnsigned(labelY[label]);
            int x = mapX * 4;
            int y = mapY * 2 + 0;
            // Labels are culled against the 154-pixel map area and an assumed width of labelWidth,
            // not their measured text width.
            if (x < mapScrollX + 132 && x + labelWidth >= mapScrollX && y <= mapScrollY + 154 + 0 && y >= mapScrollY + 0) {
                drawText(graphics, textLines[label], x - mapScrollX, y - mapScrollY);
            }
        }

    }


    public static final void drawGuideLines(Graphics graphics, int x, int y) {
        // The guide lines cross at the center of the marker image, using the size of marker type
        // 1, the only type that gets guides.
        x = x - mapScrollX + (markerImages[1].getWidth() >> 1);
        y = y - mapScrollY + (markerImages[1].getHeight() >> 1);
        // Each intercept is where a line through (x, y) meets the left edge; the right-edge end
        // adds 132 times the slope. The slopes are ±1 here, then ±1/2 (±66) and ±2 (±264). y is
        // reused below as the last intercept.
        int upper = y - x;
        int lower = y + x;
        graphics.drawLine(0, y, 132, y);
        graphics.drawLine(x, 0, x, 176);
        graphics.drawLine(0, upper, 132, 132 + upper);
        graphics.drawLine(0, lower, 132, -132 + lower);
        upper = y - (x >> 1);
        lower = y + (x >> 1);
        int steepUpper = y - (x << 1);
        y = y + (x << 1);
        graphics.drawLine(0, upper, 132, 66 + upper);
        graphics.drawLine(0, lower, 132, -66 + lower);
        graphics.drawLine(0, steepUpper, 132, 264 + steepUpper);
        graphics.drawLine(0, y, 132, -264 + y);
    }


    public static final void drawRouteIcons(Graphics graphics, int x, int y, int order) {
        int iconCount;
        int iconX;
        int iconY;
        // bit 6: location sprite, bits 0-4: which route icons to show
        if ((statusFlags[order] & 0x40) >> 6 == 1) {
            locationSprite.draw(graphics, x - mapScrollX, y - mapScrollY);
        }

        iconCount = 0;
        if ((statusFlags[order] & 1) == 1) {
            ++iconCount;
        }
        // Bits 1, 2 and 4 share one slot, so together they add one to the count. Below, only one
        // of them is drawn: bit 2 comes before bit 1, and bit 1 before bit 4.
        if ((statusFlags[order] & 2) >> 1 == 1 || (statusFlags[order] & 4) >> 2 == 1 || (statusFlags[order] & 16) >> 4 == 1) {
            ++iconCount;
        }
        if ((statusFlags[order] & 8) >> 3 == 1) {
            ++iconCount;
        }

        // Centers the icon row under the location. The total width is the icon count times the
        // icon width, plus a 2-pixel gap between icons, and the shift halves that whole sum. With
        // 2 icons 8 wide, (16 + 2) >> 1 = 9, so the row starts 9 pixels left of x. Every icon is
        // assumed to be as wide as iconImages[0].
        iconX = x - (iconCount * iconImages[0].getWidth() + 2 * (iconCount - 1) >> 1);
        iconY = y + 6;
        if ((statusFlags[order] & 1) == 1) {
            graphics.drawImage(iconImages[0], iconX - mapScrollX, iconY - mapScrollY, Graphics.TOP | Graphics.LEFT);
            iconX += iconImages[0].getWidth() + 2;
        }

        if ((statusFlags[order] & 8) >> 3 == 1) {
            graphics.drawImage(iconImages[2], iconX - mapScrollX, iconY - mapScrollY, Graphics.TOP | Graphics.LEFT);
            iconX += iconImages[2].getWidth() + 2;
        }

        if ((statusFlags[order] & 4) >> 2 == 1) {
            graphics.drawImage(iconImages[3], iconX - mapScrollX, iconY - mapScrollY, Graphics.TOP | Graphics.LEFT);
            iconImages[3].getWidth();
        } else if ((statusFlags[order] & 2) >> 1 == 1) {
            graphics.drawImage(iconImages[1], iconX - mapScrollX, iconY - mapScrollY, Graphics.TOP | Graphics.LEFT);
            iconImages[1].getWidth();
        } else if ((statusFlags[order] & 16) >> 4 == 1) {
            graphics.drawImage(iconImages[4], iconX - mapScrollX, iconY - mapScrollY, Graphics.TOP | Graphics.LEFT);
        }
    }


    public static final void selectFirst() {
        currentOrderIndex = 0;

        // If no location has the first route id, the selection and scroll offset stay as they
        // were.
        for (int location = 0; location < locationCount; location++) {
            if (locationIds[location] == partyIds[currentOrderIndex]) {
                selectedLocation = location;
                computeTarget();
                // The view jumps straight to the first stop. selectNext and selectPrevious change
                // only the selection and leave the scroll offset alone.
                mapScrollX = targetScrollX;
                mapScrollY = targetScrollY;
                statusMessageId = -1;
                // labels is indexed by location index here. Label i must belong to location i, and
                // there must be at least as many labels as locations.
                currentLabel = textLines[selectedLocation];
                return;
            }
        }

    }


    public static final void selectNext() {
        currentOrderIndex++;
        statusMessageId = -1;
        // Wraps past the last stop back to the first; with five stops, index 5 becomes 0.
        if (currentOrderIndex >= partyIds.length) {
            currentOrderIndex = 0;
        }

        for (int location = 0; location < locationCount; location++) {
            if (locationIds[location] == partyIds[currentOrderIndex]) {
                selectedLocation = location;
                currentLabel = textLines[location];
                return;
            }
        }

    }


    public static final void selectPrevious() {
        currentOrderIndex--;
        statusMessageId = -1;
        // Wraps from before the first stop to the last one.
        if (currentOrderIndex < 0) {
            currentOrderIndex = partyIds.length - 1;
        }

        for (int location = 0; location < locationCount; location++) {
            if (locationIds[location] == partyIds[currentOrderIndex]) {
                selectedLocation = location;
                currentLabel = textLines[location];
                return;
            }
        }

    }


    public static final void computeTarget() {
        // center the selected location, clamped to the map bounds
        targetScrollX = toUnsigned(locationX[selectedLocation]) * 2 * 2 - 66;
        targetScrollY = toUnsigned(locationY[selectedLocation]) * 2 - 88;
        // The upper clamps run before the zero clamps, so a map smaller than the view ends at
        // offset 0 rather than a negative one. maxGridX 40 caps targetScrollX at 160 - 132 = 28.
        if (targetScrollX + 132 > maxGridX * 2 * 2) {
            targetScrollX = maxGridX * 2 * 2 - 132;
        }

        if (targetScrollY + 154 > maxGridY * 2) {
            targetScrollY = maxGridY * 2 - 154;
        }

        if (targetScrollX < 0) {
            targetScrollX = 0;
        }

        if (targetScrollY < 0) {
            targetScrollY = 0;
        }

    }


    /**
     * Each call steps the view toward the target and sets redrawState, which tells paintMap
     * whether the cached buffer can be reused.
     */
    public static final void updateScroll() {
        if (targetScrollX == mapScrollX && targetScrollY == mapScrollY) {
            redrawState = 0;
        } else {
            redrawState = 1;
            // Each call moves a quarter of the remaining distance, so scrolling eases out. Integer
            // division truncates toward zero, so once fewer than 4 pixels remain in either
            // direction the step is 0 and the offset snaps to the target. From 0 toward 100 it
            // goes 25, 43, 57, and so on until it is within 3.
            if ((targetScrollX - mapScrollX) / 4 == 0) {
                mapScrollX = targetScrollX;
            } else {
                mapScrollX += (targetScrollX - mapScrollX) / 4;
            }

            if ((targetScrollY - mapScrollY) / 4 == 0) {
                mapScrollY = targetScrollY;
            } else {
                mapScrollY += (targetScrollY - mapScrollY) / 4;
            }
        }

    }


   public static final void update(long delta) {
      locationSprite.update(delta);
      cursorSprite.update(delta);
      // -1 lasts only for frames that run the game-over branch, because every frame starts by
      // putting mapFullRedraw back to 1.
      if (mapFullRedraw == -1) {
         mapFullRedraw = 1;
      }
      if (textBoxOpen) {
         mapFullRedraw = -1;
         updateTextBox(delta);
      } else if (statsScreenOpen) {
         processStatEvents(delta);
      } else if (choiceMenuOpen) {
         if (mapMenuState == 1) {
            elapsedTime += delta;
            for (int i = 0; i < eventCount; i++) {
               switch (commandEvents[i]) {
                  case 2:
                  case 3:
                     // Events 2 and 3 both flip characterPanelPage between 0 and 1, the two pages
                     // drawCharacterPanel can show.
                     characterPanelPage ^= 1;
                     break;
                  case 5:
                     mapMenuState = 0;
                     choiceMenuOpen = true;
                     break;
                  default:
                     break;
               }
            }
         } else if (mapMenuState == 5) {
            updateScroll(delta);
            updateChoiceMenu(delta);
         } else {
            updateChoiceMenu(delta);
         }
         if (mapMenuState != 5) {
            // Outside the amount screen the menu animates at three quarters speed. For example, a
            // delta of 40 advances it by 30. In state 5 it gets a fixed step of 1 on top of the
            // full-delta call above.
            updateScroll(delta - (delta >> 2));
         } else {
            updateScroll(1L);
         }
      } else {
         elapsedTime += delta;
         statusMessageId = -1;
         for (int i = 0; i < eventCount; i++) {
            switch (commandEvents[i]) {
               case 2:
                  selectPrevious();
                  computeTarget();
                  break;
               case 3:
                  selectNext();
                  computeTarget();
                  break;
               case 4:
                  mapScrollX = targetScrollX;
                  mapScrollY = targetScrollY;
                  mapFullRedraw = 1;
                  // When the selected member's id equals currentItemCode, the info screen opens
                  // instead of the action menu.
                  if (partyIds[currentOrderIndex] != currentItemCode) {
                     dpadSelected = -1;
                     choiceMenuOpen = true;
                     updateButtons();
                     break;
                  }
                  statsScreenOpen = true;
                  backButtonIcon = iconLarge;
                  break;
               case 5:
                  gameState = 9;
                  mapFullRedraw = 1;
                  mapScrollX = targetScrollX;
                  mapScrollY = targetScrollY;
                  requestRedraw();
                  flushScroll();
                  resetInputState();
                  // 132x176 is the full drawing area, which the same clip calls in
                  // drawCharacterPanel also use.
                  addClipRect(0, 0, 132, 176);
                  break;
               default:
                  break;
            }
         }
         updateScroll();
      }
      updateStatusBar(delta);
      // Events are consumed once per frame. Clearing the count after all branches keeps a key from
      // acting again on the next frame.
      eventCount = 0;
   }


   // Units with bit 0x40 set count their timer down and restore morale, capped at 100.
   private static final void recoverMorale() {
      for (int i = 0; i < moveTimers.length; i++) {
         // Bit 0x40 is the state resolveAttack sets on success. While it is set, updateTimers
         // leaves move timers to this method.
         if ((statusFlags[i] & 0x40) >> 6 == 1 && moveTimers[i] > 0) {
            moveTimers[i]--;
            // Each eligible unit adds 35 before the cap. For example, three units take morale from
            // 50 to 155, which is then cut to 100.
            morale += 35;
         }
      }
      if (morale > 100) {
         morale = 100;
      }
   }


   private static final void updateTimers() {
      for (int i = 0; i < cooldowns.length; i++) {
         if (cooldowns[i] > 0) {
            cooldowns[i]--;
            if (cooldowns[i] == 0 && (statusFlags[i] & 4) >> 2 == 1) {
               // A unit is matched to its text line by the first locationIds entry equal to its
               // party id. If no entry matches, no message is queued, but the flags below are
               // still cleared.
               for (int j = 0; j < locationCount; j++) {
                  if (locationIds[j] == partyIds[i]) {
                     currentLabel = textLines[j];
                     enqueueAction(2, 154, -1);
                     break;
                  }
               }
               // Clearing bits 0x01-0x04 ends the effect together with any stun flag and pending
               // attack on this unit.
               statusFlags[i] &= ~7;
            }
         } else if ((statusFlags[i] & 4) >> 2 == 1) {
            statusFlags[i] &= ~7;
         }
      }
      for (int i = 0; i < guardTimers.length; i++) {
         if (guardTimers[i] > 0) {
            guardTimers[i]--;
            if (guardTimers[i] == 0 && guarded[i] == 1) {
               for (int j = 0; j < locationCount; j++) {
                  if (locationIds[j] == partyIds[i]) {
                     currentLabel = textLines[j];
                     guarded[i] = 0;
                     enqueueAction(2, 146, -1);
                     break;
                  }
               }
            }
         } else if (guarded[i] == 1) {
            guarded[i] = 0;
         }
      }
      // Stun ticks apply their money and charge effect only while bit 0x01 is set. A failed
      // tryStun starts a 2-tick timer without that bit, so that timer just runs out with no effect
      // and no message.
      for (int i = 0; i < stunTimers.length; i++) {
         if (stunTimers[i] > 0) {
            stunTimers[i]--;
            if ((statusFlags[i] & 1) == 1) {
               if (stunTimers[i] == 0) {
                  for (int j = 0; j < locationCount; j++) {
                     if (locationIds[j] == partyIds[i]) {
                        currentLabel = textLines[j];
                        addToQueue(2, 147, -1, 9);
                        break;
                     }
                  }
                  statusFlags[i] &= ~1;
                  continue;
               }
               if (attackType[i] == 1) {
                  // Type 1 units draw on storedCharge, which is capped at chargeCapacity. Other units draw on
                  // storedSupply, capped at supplyCapacity. A non-positive power always fires and adds 500
                  // charge. A positive power needs at least 500 charge and spends 500, floored at
                  // 0.
                  if (attackPower[i] <= 0 || storedCharge >= 500) {
                     if (guarded[i] != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
                        // With the guard or bit 0x40 set, the amount moves 20 toward positive for
                        // negative power and 20 toward negative for positive power. For example,
                        // -5 becomes +15 and 5 becomes -15.
                        money += attackPower[i];
                     } else if (attackPower[i] < 0) {
                        money += attackPower[i] + 20;
                     } else {
                        money += attackPower[i] - 20;
                     }
                     if (attackPower[i] > 0) {
                        storedCharge -= 500;
                        if (storedCharge < 0) {
                           storedCharge = 0;
                        }
                     } else {
                        storedCharge += 500;
                        if (storedCharge > chargeCapacity) {
                           storedCharge = chargeCapacity;
                        }
                     }
                  }
               } else if (attackPower[i] <= 0 || storedSupply >= 500) {
                  if (guarded[i] != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
                     money += attackPower[i];
                  } else if (attackPower[i] > 0) {
                     money += attackPower[i] - 20;
                  } else {
                     money += attackPower[i] + 20;
                  }
                  if (attackPower[i] > 0) {
                     storedSupply -= 500;
                     if (storedSupply < 0) {
                        storedSupply = 0;
                     }
                  } else {
                     storedSupply += 500;
                     if (storedSupply > supplyCapacity) {
                        storedSupply = supplyCapacity;
                     }
                  }
               }
            }
         } else if ((statusFlags[i] & 1) == 1) {
            statusFlags[i] &= ~1;
         }
      }
      for (int i = 0; i < curseTimers.length; i++) {
         if (curseTimers[i] > 0 && (statusFlags[i] & 8) >> 3 == 1) {
            curseTimers[i]--;
            if (curseTimers[i] == 0) {
               // If no entry matches, currentLabel keeps its previous text, and the message below
               // is still queued with it.
               for (int j = 0; j < locationCount; j++) {
                  if (locationIds[j] == partyIds[i]) {
                     currentLabel = textLines[j];
                     break;
                  }
               }
               // The curse ends by clearing bits 0x01-0x08, which also drops any stun, pending
               // attack or 0x04 state.
               statusFlags[i] &= ~0xf;
               addToQueue(2, 156, 3, 6);
            }
         } else if ((statusFlags[i] & 8) >> 3 == 1) {
            statusFlags[i] &= ~0xf;
         }
      }
      for (int i = 0; i < moveTimers.length; i++) {
         // Move timers are frozen while bit 0x04 or 0x40 is set. At 0, a unit without bit 0x02
         // gets the payout and a reload from resetTimes. A unit with 0x02 has its committed stake
         // resolved instead.
         if (moveTimers[i] > 0 && (statusFlags[i] & 4) >> 2 != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
            moveTimers[i]--;
            if (moveTimers[i] == 0) {
               if ((statusFlags[i] & 2) >> 1 != 1) {
                  for (int j = 0; j < locationCount; j++) {
                     if (locationIds[j] == partyIds[i]) {
                        currentLabel = textLines[j];
                        break;
                     }
                  }
                  statusFlags[i] |= 0x20;
                  moveTimers[i] = resetTimes[i];
                  // This overwrites enemyCount, so any amount being picked in menu state 5 is lost
                  // when a payout fires.
                  enemyCount = skillLevels[i];
                  destroyRandomBuildings();
                  addToQueue(2, 143, 1, 7);
                  continue;
               }
               for (int j = 0; j < locationCount; j++) {
                  if (locationIds[j] == partyIds[i]) {
                     currentLabel = textLines[j];
                     resolveAttack(i);
                     break;
                  }
               }
            }
         } else if ((statusFlags[i] & 2) >> 1 == 1) {
            statusFlags[i] &= ~3;
         }
      }
      refreshState();
   }


   /**
    * On success, sets stun bit 0x01 with a 12-tick timer. On failure, only a 2-tick timer runs,
    * which blocks another try until it ends, since the stun actions need stunTimers at 0.
    */
   private static final void tryStun() {
      if (rollStunSuccess(currentOrderIndex) == 1) {
         statusFlags[currentOrderIndex] |= 1;
         stunTimers[currentOrderIndex] = 12;
         currentLabel = textLines[selectedLocation];
         addToQueue(2, 150, -1, 9);
         return;
      }
      stunTimers[currentOrderIndex] = 2;
      currentLabel = textLines[selectedLocation];
      enqueueAction(2, 151, -1);
   }


   private static final void tryPoison() {
      if (rollPoisonSuccess(currentOrderIndex) == 1) {
         statusFlags[currentOrderIndex] |= 4;
         cooldowns[currentOrderIndex] = 18;
         currentLabel = textLines[selectedLocation];
         addToQueue(2, 152, -1, 10);
         return;
      }
      // On failure, a 2-tick cooldown is set. From difficulty 2 up, the move timer is also set to
      // 1, so the next updateTimers tick can fire that unit's move right away.
      cooldowns[currentOrderIndex] = 2;
      currentLabel = textLines[selectedLocation];
      if (populationTier >= 2) {
         moveTimers[currentOrderIndex] = 1;
      }
      enqueueAction(2, 153, -1);
   }


   /**
    * The stake leaves freeFlags at once and is only handed back by resolveAttack. It resolves
    * after 3 move ticks.
    */
   private static final void commitAttack(int amount) {
      stakedFlags[currentOrderIndex] = amount;
      freeFlags -= amount;
      moveTimers[currentOrderIndex] = 3;
      statusFlags[currentOrderIndex] |= 2;
      statusFlags[currentOrderIndex] &= ~1;
      currentLabel = textLines[selectedLocation];
      addToQueue(2, 148, 1, 7);
   }


   /**
    * Settles a stake that commitAttack placed once its move timer reaches 0. Success sets bit 0x40
    * and clears bits 0x01-0x10. Failure starts 2-tick stun and cooldown timers and reloads the
    * move timer. The stake is zeroed on both paths.
    */
   private static final void resolveAttack(int unit) {
      statusFlags[unit] &= ~3;
      if (rollStakeSuccess(stakedFlags[unit], unit) == 1) {
         statusFlags[unit] |= 0x40;
         statusFlags[unit] &= ~0xf;
         statusFlags[unit] &= ~0x1f;
         guarded[unit] = 0;
         if (landmarkBuilt) {
            freeFlags += stakedFlags[unit];
         }
         moveTimers[unit] = 6;
         addToQueue(2, 144, 1, 8);
      } else {
         stunTimers[unit] = 2;
         cooldowns[unit] = 2;
         if (landmarkBuilt) {
            // Integer division rounds the partial refund down to whole 50s, then doubles it. For
            // example, a stake of 75 refunds 100, and a stake of 49 refunds 0.
            freeFlags += stakedFlags[unit] / 50 * 100;
         }
         moveTimers[unit] = resetTimes[unit];
         enqueueAction(2, 149, -1);
      }
      stakedFlags[unit] = 0;
   }


   /**
    * Menu state machine. States 3, 4, 7, 8 and 9 are confirm screens, where option 2 acts and any
    * other option goes back one level. State 5 picks a stake amount.
    */
   private static final void handleAction(int option) {
      choiceMenuExpanded = true;
      characterPanelPage = 0;
      statusMessageId = -1;
      switch (mapMenuState) {
         case 0:
            switch (option) {
               case 0:
                  mapMenuState = 6;
                  choiceMenuOpen = true;
                  break;
               case 1:
                  mapMenuState = 2;
                  choiceMenuOpen = true;
                  break;
               case 2:
                  mapMenuState = 1;
                  choiceMenuOpen = true;
                  break;
               default:
                  choiceMenuExpanded = false;
                  backButtonIcon = defaultImage;
                  break;
            }
            break;
         case 2:
            switch (option) {
               case 0:
                  mapMenuState = 3;
                  choiceMenuOpen = true;
                  showLargeBox(182);
                  break;
               case 1:
                  mapMenuState = 4;
                  choiceMenuOpen = true;
                  showLargeBox(176);
                  break;
               case 2:
                  mapMenuState = 5;
                  showSmallBox();
                  enemyCount = 0;
                  choiceMenuOpen = true;
                  break;
               default:
                  mapMenuState = 0;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 3:
            switch (option) {
               case 2:
                  tryPoison();
                  mapMenuState = 0;
                  break;
               default:
                  mapMenuState = 2;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 4:
            switch (option) {
               case 2:
                  mapMenuState = 0;
                  statusFlags[currentOrderIndex] |= 8;
                  curseTimers[currentOrderIndex] = 12;
                  currentLabel = textLines[selectedLocation];
                  // Cursing costs a fixed 500 money and runs for 12 curse ticks.
                  money -= 500;
                  enqueueAction(2, 155, 1);
                  break;
               default:
                  mapMenuState = 2;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 5:
            // Amount selection: up and down change the stake within the available bonus.
            switch (option) {
               case 1:
                  enemyCount++;
                  // The stake can never exceed freeFlags. The down step below floors it at 0, and
                  // confirming commits only a positive amount.
                  if (enemyCount > freeFlags) {
                     enemyCount = freeFlags;
                  }
                  choiceMenuOpen = true;
                  statusMessageId = 115;
                  break;
               case 2:
                  if (enemyCount > 0) {
                     commitAttack(enemyCount);
                  }
                  enemyCount = 0;
                  mapMenuState = 0;
                  layoutTextBox();
                  break;
               case 3:
                  enemyCount--;
                  if (enemyCount < 0) {
                     enemyCount = 0;
                  }
                  choiceMenuOpen = true;
                  statusMessageId = 116;
                  break;
               default:
                  mapMenuState = 2;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 6:
            switch (option) {
               case 0:
                  mapMenuState = 7;
                  choiceMenuOpen = true;
                  if (attackPower[currentOrderIndex] < 0) {
                     showLargeBox(177);
                     break;
                  }
                  showLargeBox(178);
                  break;
               case 1:
                  mapMenuState = 9;
                  choiceMenuOpen = true;
                  showLargeBox(181);
                  break;
               case 2:
                  mapMenuState = 8;
                  choiceMenuOpen = true;
                  if (attackPower[currentOrderIndex] < 0) {
                     showLargeBox(179);
                     break;
                  }
                  showLargeBox(180);
                  break;
               default:
                  mapMenuState = 0;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 7:
            switch (option) {
               case 2:
                  mapMenuState = 0;
                  tryStun();
                  break;
               default:
                  mapMenuState = 6;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 8:
            switch (option) {
               case 2:
                  mapMenuState = 0;
                  tryStun();
                  break;
               default:
                  mapMenuState = 6;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         case 9:
            switch (option) {
               case 2:
                  guarded[currentOrderIndex] = 1;
                  // The guard lasts 18 poison ticks and costs this slot's entry in costsTable.
                  guardTimers[currentOrderIndex] = 18;
                  money -= costsTable[currentOrderIndex];
                  mapMenuState = 0;
                  currentLabel = textLines[selectedLocation];
                  enqueueAction(2, 145, -1);
                  mapMenuState = 0;
                  break;
               default:
                  mapMenuState = 6;
                  choiceMenuOpen = true;
                  break;
            }
            break;
         default:
            break;
      }
      // The default image and mapFullRedraw are restored only when no branch left the menu open.
      if (!choiceMenuOpen) {
         mapFullRedraw = 1;
         backButtonIcon = defaultImage;
      }
      refreshState();
   }


   // Nothing to do: the route map's paint rebuilds the choice icons before each draw of the menu,
   // and the menu's confirm blink runs handleAction from inside that draw, where rebuilding them
   // would empty the slots drawChoiceMenu is about to draw.
   private static final void refreshState() {
   }


   /**
    * All four slots are cleared first so icons from the previous state never remain when a state
    * fills fewer slots.
    */
   private static final void updateButtons() {
      backButtonIcon = iconLarge;
      buttonIcons[0] = null;
      buttonIcons[2] = null;
      buttonIcons[1] = null;
      buttonIcons[3] = null;
      switch (mapMenuState) {
         case 0:
            buttonIcons[2] = attackIcon;
            if (partyIds[currentOrderIndex] != currentItemCode) {
               // While an attack is pending, only the slot 2 icon is offered.
               if ((statusFlags[currentOrderIndex] & 2) >> 1 == 1) {
                  return;
               }
               if (((statusFlags[currentOrderIndex] & 1) != 1 && stunTimers[currentOrderIndex] == 0 || guarded[currentOrderIndex] != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1)
                     && ((statusFlags[currentOrderIndex] & 0x10) >> 4 == 1 && (statusFlags[currentOrderIndex] & 4) >> 2 == 1 || (statusFlags[currentOrderIndex] & 0x10) >> 4 != 1)) {
                  if (attackType[currentOrderIndex] == 1) {
                     if (attackPower[currentOrderIndex] > 0 && storedCharge != 0 || attackPower[currentOrderIndex] < 0) {
                        buttonIcons[0] = slotIcon;
                     }
                  } else if (attackPower[currentOrderIndex] > 0 && storedSupply != 0 || attackPower[currentOrderIndex] < 0) {
                     buttonIcons[0] = slotIcon;
                  }
               }
               if ((statusFlags[currentOrderIndex] & 4) >> 2 != 1 && (statusFlags[currentOrderIndex] & 0x10) >> 4 == 1
                     || (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1 && (statusFlags[currentOrderIndex] & 4) >> 2 != 1 && freeFlags > 0
                     || (statusFlags[currentOrderIndex] & 8) >> 3 != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1) {
                  buttonIcons[1] = defendIcon;
                  return;
               }
            }
            break;
         case 2:
            if ((statusFlags[currentOrderIndex] & 4) >> 2 != 1 && (statusFlags[currentOrderIndex] & 0x10) >> 4 == 1) {
               buttonIcons[0] = infoIcon;
            }
            if ((statusFlags[currentOrderIndex] & 0x40) >> 6 != 1 && (statusFlags[currentOrderIndex] & 4) >> 2 != 1 && freeFlags > 0) {
               buttonIcons[2] = imgMark;
            }
            if ((statusFlags[currentOrderIndex] & 8) >> 3 != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1) {
               buttonIcons[1] = listIcon;
            }
            buttonIcons[3] = null;
            return;
         case 3:
         case 4:
         case 7:
         case 8:
         case 9:
            buttonIcons[0] = cancelIcon;
            buttonIcons[2] = confirmIcon;
            buttonIcons[1] = null;
            buttonIcons[3] = null;
            return;
         case 5:
            buttonIcons[0] = cancelIcon;
            buttonIcons[2] = confirmIcon;
            buttonIcons[1] = upIcon;
            buttonIcons[3] = downIcon;
            return;
         case 6:
            if ((statusFlags[currentOrderIndex] & 1) != 1 && stunTimers[currentOrderIndex] == 0) {
               if (attackType[currentOrderIndex] == 1) {
                  if (attackPower[currentOrderIndex] > 0 && storedCharge != 0 || attackPower[currentOrderIndex] < 0) {
                     buttonIcons[0] = fireIcon;
                  }
               } else if (attackPower[currentOrderIndex] > 0 && storedSupply != 0 || attackPower[currentOrderIndex] < 0) {
                  buttonIcons[2] = iceIcon;
               }
            }
            if (guarded[currentOrderIndex] != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1) {
               buttonIcons[1] = healIcon;
            }
            break;
         default:
            break;
      }
   }


   public static final void drawHeader(Graphics graphics) {
      graphics.setColor(16774591);
      // The fill starts 3 pixels inside the frame drawn next.
      graphics.fillRect(29, 15, 77, 13);
      drawFrame(graphics, 26, 12, 80, 15);
      drawPageText(graphics);
   }


   public static final void drawPopup(Graphics graphics) {
      graphics.setColor(16774591);
      graphics.fillRect(26, 12, 80, 33);
      drawFrame(graphics, 26, 12, 80, 35);
      drawPageText(graphics);
   }


   public static final void drawCharacterPanel(Graphics graphics) {
      int offsetX = 0;
      int offsetY = 0;
      // The body and title bar are filled after the two-tone rect so they sit inside its border.
      drawTwoToneRect(graphics, 4, 43, 124, 90, 6186617, 90, 16777215);
      graphics.setColor(9480353);
      graphics.fillRect(6, 57, 117, 74);
      graphics.setColor(16774591);
      graphics.fillRect(6, 43, 117, 12);
      if (characterPanelPage == 0) {
         drawPanel(graphics, 27, 59, 80, 12, 197, 1);
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1) {
            graphics.drawImage(iconImages[2], 7, 74, Graphics.TOP | Graphics.LEFT);
         }
         if ((statusFlags[currentOrderIndex] & 2) >> 1 == 1) {
            graphics.drawImage(iconImages[1], 7, 86, Graphics.TOP | Graphics.LEFT);
         } else if ((statusFlags[currentOrderIndex] & 4) >> 2 == 1) {
            graphics.drawImage(iconImages[3], 7, 86, Graphics.TOP | Graphics.LEFT);
         } else if ((statusFlags[currentOrderIndex] & 0x10) >> 4 == 1) {
            graphics.drawImage(iconImages[4], 7, 86, Graphics.TOP | Graphics.LEFT);
         }
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1 || (statusFlags[currentOrderIndex] & 0x40) >> 6 == 1) {
            drawHeaderBar(graphics, 6, 106, 100, 194);
            drawHeaderBar(graphics, 6, 118, 100, 195);
         }
         drawText(graphics, textLines[selectedLocation], 9, 44);
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1) {
            drawTextLine(graphics, 191, 7 + iconImages[2].getWidth() + 1, 74, Graphics.TOP | Graphics.LEFT);
         }
         if ((statusFlags[currentOrderIndex] & 2) >> 1 == 1) {
            // The text starts one pixel right of the icon and fills the rest of the 124-pixel-wide
            // panel. For example, a 10-pixel icon gives x = 18 and width 106.
            drawWrappedText(graphics, 186, 7 + iconImages[1].getWidth() + 1, 86, 124 - (7 + iconImages[1].getWidth() + 1), 40, 0, Graphics.TOP | Graphics.LEFT);
         } else if ((statusFlags[currentOrderIndex] & 4) >> 2 == 1) {
            drawWrappedText(graphics, 187, 7 + iconImages[1].getWidth() + 1, 86, 124 - (7 + iconImages[1].getWidth() + 1), 40, 0, Graphics.TOP | Graphics.LEFT);
         } else if ((statusFlags[currentOrderIndex] & 0x10) >> 4 == 1) {
            drawWrappedText(graphics, 188, 7 + iconImages[1].getWidth() + 1, 86, 124 - (7 + iconImages[1].getWidth() + 1), 40, 0, Graphics.TOP | Graphics.LEFT);
         } else if ((statusFlags[currentOrderIndex] & 0x40) >> 6 == 1) {
            drawWrappedText(graphics, 193, 7, 74, 120, 40, 0, Graphics.TOP | Graphics.LEFT);
         }
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1 || (statusFlags[currentOrderIndex] & 0x40) >> 6 == 1) {
            drawNumber(graphics, skillLevels[currentOrderIndex], 96, 106, Graphics.TOP | Graphics.RIGHT);
            drawNumber(graphics, secondaryIds[currentOrderIndex], 96, 118, Graphics.TOP | Graphics.RIGHT);
         }
         // The full-screen clip is set again before the frame and page arrows are drawn.
         graphics.setClip(0, 0, 132, 176);
      } else {
         drawPanel(graphics, 27, 59, 80, 12, 199, 1);
         if ((statusFlags[currentOrderIndex] & 1) == 1) {
            graphics.drawImage(iconImages[0], 7, 93, Graphics.TOP | Graphics.LEFT);
            if (attackType[currentOrderIndex] == 1) {
               drawHeaderBar(graphics, 6, 118, 116, 189);
            } else {
               drawHeaderBar(graphics, 6, 118, 116, 190);
            }
         }
         drawText(graphics, textLines[selectedLocation], 9, 44);
         if ((statusFlags[currentOrderIndex] & 1) == 1) {
            if (attackPower[currentOrderIndex] < 0) {
               drawWrappedText(graphics, 184, 7 + iconImages[2].getWidth() + 1, 93, 116 - iconImages[0].getWidth() - 3, 40, 0, Graphics.TOP | Graphics.LEFT);
            } else {
               drawWrappedText(graphics, 185, 7 + iconImages[2].getWidth() + 1, 93, 116 - iconImages[0].getWidth(), 40, 0, Graphics.TOP | Graphics.LEFT);
            }
         }
         if (guarded[currentOrderIndex] == 1 && guardTimers[currentOrderIndex] > 0) {
            drawWrappedText(graphics, 196, 7, 71, 116, 40, 0, Graphics.TOP | Graphics.LEFT);
         }
         graphics.setClip(0, 0, 132, 176);
      }
      drawFrame(graphics, 4, 43, 124, 90);
      // Page arrows on both sides of the title bar.
      int bounce = getJitter();
      // The left arrow ends at x = 26 + bounce and the right one starts at 108 - bounce, so both
      // move inward by the same amount.
      graphics.drawImage(iconLeft, 26 + bounce - iconLeft.getWidth(), 59, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(iconRight, 106 - bounce + 2, 59, Graphics.TOP | Graphics.LEFT);
   }


	private static final int loadLevelData(int index) {
		try {
			boolean wasRunning = running;
			// The game loop is stopped while the file is read, and it is restarted only if it was
			// running before.
			setRunning(false);
			DataInputStream is;

			(is = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/Z"))).readByte();
			is.skip(index * 2);
			is.skip(is.readShort());
			int mapIndex = is.readByte();
			spawnStep = is.readByte();
			setGameTime(is.readShort(), is.readByte(), is.readByte(), 0L);
			currentItemCode = is.readByte();
			startY = is.readByte();
			mapEffectFlags = (byte) startY;
			nextEventWeek = is.readByte() * 4;
			eventIntervalWeeks = is.readByte() * 4;
			populationGoal = is.readShort();
			comboAScoreWeight = is.readByte();
			killCountScoreWeight = is.readByte();
			moraleWeight = is.readByte();
			energyScoreWeight = is.readByte();
			money = is.readShort() * 10;
			// Chained assignments give these pairs the same value: stone and wood, killCountBonus and
			// TYPE_HP, morale and TYPE_GOLD, energyBonus and TYPE_KILLS.
			comboABonus = comboABonusInitial = is.readByte();
			comboABonusDecayMonth = is.readByte();
			killCountBonus = killCountBonusInitial = is.readByte();
			killCountBonusDecayMonth = is.readByte();
			morale = baseHappiness = is.readByte();
			moraleDecayMonth = is.readByte();
			energyBonus = energyBonusInitial = is.readByte();
			energyBonusDecayMonth = is.readByte();
			byte count = is.readByte();
			// Every per-unit array is created again with length count. The loops in isTrackReady
			// use stunTimers.length as the bound for the others, so all of them must keep the same
			// length.
			partyIds = new byte[count];
			cooldowns = new int[count];
			 stunTimers = new int[count];
			attackPower = new short[count];
			 attackType = new byte[count];
			unitChance = new byte[count];
			 guarded = new byte[count];
			 costsTable = new short[count];
			guardTimers = new int[count];
			curseTimers = new int[count];
			 skillLevels = new int[count];
			secondaryIds = new int[count];
			 stakedFlags = new int[count];
			 resetTimes = new byte[count];
			 moveTimers = new int[count];
			 statusFlags = new byte[count];
			for (int i = 0; i < count; i++) {
				partyIds[i] = is.readByte();
				// Costs and attack power are stored divided by 10, and spawn weeks divided by 4.
				costsTable[i] = (short) (is.readShort() * 10);
				attackType[i] = is.readByte();
				attackPower[i] = (short) (is.readByte() * 10);
				skillLevels[i] = is.readByte();
				secondaryIds[i] = is.readByte();
				moveTimers[i] = is.readByte();
				resetTimes[i] = is.readByte();
				statusFlags[i] = is.readByte();
				if (freePlayMode) {
					// clear the low five flag bits
					statusFlags[i] &= (byte) ~31;
					moveTimers[i] = 0;
				}

				unitChance[i] = is.readByte();
			}
			is.close();
			System.gc();
			 if (wasRunning) {
				setRunning(true);
				 }
			return mapIndex;
		} catch (ClassNotFoundException | IOException localException) {
			return -1;
		}
	}


	private static final int startLevel(int levelNo) {
		int val;
		if (levelNo == -1) {
			// Picks a level from 2 to levelCount-2. With 12 levels the result is 2 to 10. This
			// needs levelCount above 3, or the modulo divides by zero.
			freePlayLevel = Math.abs(random.nextInt()) % (levelCount - 3) + 2;
			val = initLevel(freePlayLevel);
		} else {
			backupLevelValue = initLevel(levelNo);
			val = backupLevelValue;
		}
		// These run after initLevel and overwrite the values just loaded from the file.
		spawnStep = Math.abs(random.nextInt()) % 8;
		money = 2500;
		comboABonusInitial = 40;
		 comboA = 40;
		comboABonusDecayMonth = 36;
		killCountBonusInitial = 80;
		 killCount = 80;
		 killCountBonusDecayMonth = 28;
		 baseHappiness = 40;
		 morale = 40;
		 moraleDecayMonth = 36;
		 energyBonusInitial = 60;
		 energy = 60;
		 energyBonusDecayMonth = 32;
		populationGoal = 99999;
		return val;
	}


	/**
	 * This changes state as well as returning a value. Each stat rises by its per-level amount and
	 * is capped at 100; for example, energy 90 plus energyBonus 20 gives 100. Calling it twice in
	 * one period raises the stats twice.
	 */
	private static final short computeTotalScore() {
		energy = Math.min(energy + energyBonus, 100);
		killCount = Math.min(killCount + killCountBonus, 100);
		comboA = Math.min(comboA + comboABonus, 100);
		return (short) (morale * moraleWeight + energy * energyScoreWeight + killCount * killCountScoreWeight + comboA * comboAScoreWeight);
	}


	private static final void clearLevelArrays() {
		// After this, loadLevelData must run before isTrackReady or a roll method reads the
		// per-unit arrays.
		partyIds = null;
		 cooldowns = (stunTimers = null);
	attackPower = null;
		 attackType =
				 unitChance =
				 guarded = null;
				 costsTable = null;
		guardTimers = null;
		curseTimers =
		 skillLevels =
		 secondaryIds =
				 stakedFlags = null;
		 resetTimes = null;
		 moveTimers = null;
		 statusFlags =
						null;
	}


	private static final void loadTrackTable() {
		try {
			DataInputStream is = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/V"));
			byte numTracks = is.readByte();
			trackDefs = new byte[numTracks][3];
			trackTextIds = new short[numTracks];
			for (int i = 0; i < numTracks; i++) {
				trackDefs[i][1] = is.readByte();
				trackDefs[i][0] = is.readByte();
				trackTextIds[i] = is.readShort();
				trackDefs[i][2] = is.readByte();
			}
			is.close();
			System.gc();
			return;
		} catch (Exception localException) {
		}
	}


	/**
	 * canPlayTrack is not reset here. updatePopulationTier sets it again.
	 */
	private static final void resetTrackState() {
		nextTrackIndex = 0;
		supplyOverflow = false;
		supplyShortage = false;
		chargeShortage = false;
		chargeOverflow = false;
		highestTierAnnounced = 0;
		lastTierAnnounced = 0;
	}


	private static final void updateTracks(long now) {
		byte interval;
		// an interval of 0 fires every tick; other intervals only while periodic tracks are enabled
		if ((((interval = trackDefs[nextTrackIndex][1]) == 0) || ((weeksElapsed + 1) % interval == 0 && canPlayTrack))
				&& (isTrackReady(nextTrackIndex)))
			enqueueAction(trackDefs[nextTrackIndex][0], trackTextIds[nextTrackIndex], trackDefs[nextTrackIndex][2]);
		// One track is checked per call. After a full pass, periodic tracks stay off until
		// updatePopulationTier turns them back on next week, so each runs at most once a week.
		nextTrackIndex += 1;
		if (nextTrackIndex >= trackDefs.length) {
			nextTrackIndex = 0;
			canPlayTrack = false;
		}
	}


	private static final boolean isTrackReady(int page) {
		switch (page) {
		case 0:
			return isSevereDeficit();
		case 1:
			return isIncomeNegative();
		case 2:
			return hasNoVacantZone();
		case 3:
			return isFoodLow();
		case 4:
			return isWoodLow();
		case 5:
			return isStoneLow();
		case 6:
			return true;
		case 7:
			return canSendRaidA();
		case 8:
			return isMoraleLow();
		case 10:
			return true;
		case 11:
			return canSendRaidB();
		case 12:
			return chargeShortage;
		case 13:
			if ((levelIndex == 0) || (levelIndex == 9))
				return false;
			// Fires only when no stunned unit with flag bit 0 set, attack type 1 and positive
			// power remains. Case 15 makes the same check for attack type 0.
			if (chargeOverflow) {
				for (int i = 0; i < stunTimers.length; i++)
					if ((stunTimers[i] > 0) && ((statusFlags[i] & 0x1) == 1) && (attackType[i] == 1) && (attackPower[i] > 0))
						return false;
				return true;
			}
			return false;
		case 14:
			return supplyShortage;
		case 15:
			if (levelIndex == 0)
				return false;
			if (supplyOverflow) {
				for (int i = 0; i < stunTimers.length; i++)
					if ((stunTimers[i] > 0) && ((statusFlags[i] & 0x1) == 1) && (attackType[i] == 0) && (attackPower[i] > 0))
						return false;
				return true;
			}
			return false;
		case 16:
			if (bonusB >= 1 * cityPopulation)
				return false;
			return true;
		case 17:
			return isStoneCritical();
		case 18:
			return isScheduledEvent();
		case 19:
			return isPopulationAtTarget();
		case 20:
			return isThreeQuartersReached();
		case 21:
			// Posts messages itself and always returns false. A new highest tier posts message 158
			// plus the tier minus 1. A drop below the last tier posts 162, but only when morale is
			// 39 or less.
			if (populationTier > highestTierAnnounced) {
				enqueueAction(2, 158 + populationTier - 1, 0);
				lastTierAnnounced = (highestTierAnnounced = populationTier);
			} else if ((populationTier < lastTierAnnounced) && (cityPopulation > 0)) {
				if (morale <= 39)
					enqueueAction(2, 162, 0);
				lastTierAnnounced = populationTier;
			}
			return false;
		case 22:
			return isRebellionRisk();
		}
		return false;
	}


	public static final void enqueueAction(int order, int param2, int param3) {
		addToQueue(order, param2, param3, -1);
	}


	public static final void addToQueue(int order, int param2, int param3, int param4) {
		if (order == 2)
			messageQueueBusy = true;
		// Finds the first free slot, marked by -2. If slots 0 to 8 are all taken, the scan stops
		// at 9 and the entry in slot 9 is overwritten, so a full queue drops its newest item. Both
		// this scan and the one in processQueue reset queueSlotIndex, so the increment below does not
		// decide where the next entry goes.
		for (queueSlotIndex = 0; (queueSlotIndex < queueTypes.length - 1) && (queueTypes[queueSlotIndex] != -2); queueSlotIndex++);
		queueTypes[queueSlotIndex] = ((byte) order);
		queueArgs[queueSlotIndex] = param2;
		queueBannerTypes[queueSlotIndex] = ((byte) param3);
		queueParam2[queueSlotIndex] = ((byte) param4);
		labelTexts[queueSlotIndex] = currentLabel;
		if (queueSlotIndex != queueTypes.length - 1) {
			queueSlotIndex += 1;
		} else {
			queueSlotIndex = 0;
		}
	}


	public static final void processQueue() {
		// Takes the occupied slot with the lowest index. The scan also stops at 9 when every slot
		// is free, so slot 9 has to be checked for emptiness on its own.
		for (queueSlotIndex = 0; (queueSlotIndex < queueTypes.length - 1) && (queueTypes[queueSlotIndex] == -2); queueSlotIndex++);
		if ((queueSlotIndex == 9) && (queueTypes[queueSlotIndex] == -2)) {
			messageQueueBusy = false;
			return;
		}
		byte order;
		// A type-2 entry is left in its slot while textBoxOpen is set, so it runs after the current
		// one is dismissed.
		if (((order = queueTypes[queueSlotIndex]) == 2) && (textBoxOpen))
			return;
		int param2 = queueArgs[queueSlotIndex];
		byte param3 = queueBannerTypes[queueSlotIndex];
		byte param4 = queueParam2[queueSlotIndex];
		currentLabel = labelTexts[queueSlotIndex];
		// The slot is freed before dispatch, so the type-2 entry that cases 0 and 1 add again can
		// reuse it.
		queueTypes[queueSlotIndex] = -2;
		switch (order) {
		case 0:
			addToQueue(2, param2, param3, param4);
			blinkActive = true;
			levelWon = false;
			return;
		case 1:
			blinkActive = true;
			levelWon = true;
			addToQueue(2, param2, param3, param4);
			break;
		case 2:
		if (soundEnabled && !levelEndPending)
		{
			playMusic("/s18");
		}
			// Message 166 is shifted by the level index, and 164 becomes 165 on level 9.
			if (param2 == 166) {
				param2 = 166 + levelIndex;
			}
			if ((param2 == 164) && (levelIndex == 9)) {
				param2 = 165;
			}
			pageTextId = param2;
			layoutTextBox();
			textBoxOpen = true;
			// The current cursor frame is saved in savedCursorFrame before it is replaced.
			savedCursorFrame = statusMessageId;
			statusMessageId = 84;
			if (hasTouch()) {
				statusMessageId = 121;
			}
			switch (param3) {
			case 1:
				setBannerImage(menuImageB);
				return;
			case 2:
				setBannerImage(menuImageA);
				return;
			case 3:
				setBannerImage(menuImageD);
				return;
			}
			// param3 values other than 1, 2 and 3 use menuImageC.
			setBannerImage(menuImageC);
			return;
		case 3:
			deployUnitsIfPopulationHigh();
			return;
		case 4:
			refreshStage();
			return;
		case 5:
			spawnWaves();
			return;
		case 6:
			startPopupEvent();
			return;
		case 7:
			startCountdownStep();
			return;
		}
	}


	private static final int initLevel(int index) {
		deficitStartWeek = -1;
		populationTier = highestTier = cityPopulation = comboA = killCount = energy = storedCharge = chargeCapacity = bonusB = monthlyCharge = monthlySupply = storedSupply = supplyCapacity = 0;
		threeQuartersReported = false;
		flagLimit = 4;
		freeFlags = (flagsInUse = 0);
		lastAttackA = (lastAttackB = -1);
		extraScore = 0;
		return loadLevelData(index);
	}


	private static final void adjustArmyPower(byte cellIndex, boolean add) {
		// Index 0 and negative indices are ignored. An add and a remove for the same cell must be
		// paired, or monthlyUpkeep drifts.
		if (cellIndex > 0) {
			if (add) {
				monthlyUpkeep += unitStats[cellIndex][5];
			} else {
				monthlyUpkeep -= unitStats[cellIndex][5];
			}
		}
	}


	private static final void adjustBonuses(byte cellIndex, boolean add) {
		int val;
		if (cellIndex != 0) {
			if (add) {
				val = 1;
			} else {
				val = -1;
			}
			if (tileIndex[cellIndex] > 0) {
				byte bonusType;
				// Column 7 of unitStats selects the bonus (1 is monthlyCharge, 2 is bonusB) and column 8
				// gives the amount. Other types have no effect.
				switch ((bonusType = unitStats[tileIndex[cellIndex]][7])) {
				case 1:
					monthlyCharge += val * unitStats[tileIndex[cellIndex]][8];
					break;
				case 2:
					bonusB += val * unitStats[tileIndex[cellIndex]][8];
					break;
				}
			}
		}
	}


	private static final void advanceTime(long elapsed) {
		tickAccumulator = tickAccumulator + elapsed;
		// At most one week is applied per call. A larger backlog stays in tickAccumulator and is
		// used up on later calls.
		if (tickAccumulator >= 3000L) {
			tickAccumulator -= 3000L;
			currentWeek += 1;
			weeksElapsed += 1;
			// The weekly tier update runs before the month rollover, so monthly updates see this
			// week's tier.
			updatePopulationTier();
			if (currentWeek > 4) {
				currentWeek = 1;
				currentMonth += 1;
				monthsElapsed += 1;
				updateMonthly();
				if (currentMonth > 12) {
					currentMonth = 1;
					currentYear += 1;
					// The whole years played, as setGameTime counts them: tryMoveAny waits for one.
					yearsElapsed += 1;
				}
			}
		}
	}


	private static final void updatePopulationTier() {
		canPlayTrack = true;
		nextTrackIndex = 0;
		 // Tiers are set by cityPopulation: above 350, 800, 1500 and 4000 give tiers 1 to 4.
		 // highestTier only ever goes up, so a tier once reached stays there.
		 if (cityPopulation > 4000) {
			populationTier = 4;
			highestTier = 4;
			flagLimit = 22;
		} else if (cityPopulation > 1500) {
			populationTier = 3;
			if (highestTier < 3) {
				highestTier = 3;
			}
			flagLimit = 15;
		} else if (cityPopulation > 800) {
			populationTier = 2;
			if (highestTier < 2) {
				highestTier = 2;
			}
			flagLimit = 9;
		} else if (cityPopulation > 350) {
			populationTier = 1;
			if (highestTier < 1) {
				highestTier = 1;
			}
			flagLimit = 4;
		} else {
			populationTier = 0;
			flagLimit = 4;
		}
		 tickPhase();
	}


	private static final void updateMonthly() {
		updateTimers();
		updateEconomy();
		recoverMorale();

	}


	private static final boolean isIncomeNegative() {
		if (money < -250) {
			return true;
		}
		return false;
	}


	/**
	 * deficitStartWeek holds the week the deficit began, or -1 when there is none. If the deficit
	 * starts in week 10, this returns true from week 42, and recovering at any point resets the
	 * count.
	 */
	private static final boolean isSevereDeficit() {
		if (money < -3000) {
			if (deficitStartWeek == -1) {
				deficitStartWeek = weeksElapsed;
			} else if (weeksElapsed - deficitStartWeek >= 32) {
				return true;
			}
		} else {
			deficitStartWeek = -1;
		}
		return false;
	}


	private static final boolean hasNoVacantZone() {
		if (!growOrShrinkHouses(1, true)) {
			return true;
		}
		return false;
	}


	private static final boolean isWoodLow() {
		if ((killCount + killCountBonus < 35) && (highestTier >= 2)) {
			return true;
		}
		return false;
	}


	private static final boolean isStoneLow() {
		if ((comboA + comboABonus < 35) && (cityPopulation > 0) && (highestTier >= 2)) {
			return true;
		}
		return false;
	}


	private static final boolean isFoodLow() {
		if ((energy + energyBonus < 35) && (highestTier >= 1)) {
			return true;
		}
		return false;
	}


	private static final boolean canSendRaidA() {
		if (activeSlots <= 0) {
			lastAttackA = -1;
		}
		if (lastAttackA == -1) {
			return false;
		}
		if ((monthsElapsed - lastAttackA > 6) && (activeSlots > 0)) {
			return true;
		}
		return false;
	}


	private static final boolean isMoraleLow() {
		if (morale < 39) {
			return true;
		}
		return false;
	}


	private static final boolean canSendRaidB() {
		if (liveShotCount <= 0) {
			lastAttackB = -1;
		}
		if (lastAttackB == -1) {
			return false;
		}
		if ((monthsElapsed - lastAttackB > 6) && (liveShotCount > 0)) {
			return true;
		}
		return false;
	}


	private static final boolean isStoneCritical() {
		if (comboA + comboABonus < 15) {
			return true;
		}
		return false;
	}


	private static final boolean isScheduledEvent() {
		if (weeksElapsed == nextEventWeek) {
			// Each time this fires, the next event is moved eventIntervalWeeks weeks later.
			nextEventWeek = eventIntervalWeeks + nextEventWeek;
			return true;
		}
		return false;
	}


	private static final boolean isPopulationAtTarget() {
		if (cityPopulation >= populationGoal) {
			return true;
		}
		return false;
	}


	private static final boolean isThreeQuartersReached() {
		// This fires once per level, because threeQuartersReported is cleared only in initLevel. With populationGoal
		// 2000 the threshold is 1500.
		if ((!threeQuartersReported) && (cityPopulation >= 75 * populationGoal / 100)) {
			threeQuartersReported = true;
			return true;
		}
		return false;
	}


	private static final boolean isRebellionRisk() {
		if (unitTotal > 15) {
			int val;
			// A share of 12% or less counts as a risk. For example, 2 loyal out of 16 gives 200/18
			// = 11.
			if ((val = roadCount * 100 / (roadCount + unitTotal)) <= 12) {
				return true;
			}
		}
		return false;
	}


	private static final byte rollStunSuccess(int unitIndex) {
		// When bit 6 of the flags is set, the spawn always succeeds.
		if (((statusFlags[unitIndex] & 0x40) >> 6) == 1) {
			return 1;
		}
		int finalVal = Math.abs(random.nextInt()) % 100;
		if (guarded[unitIndex] == 0) {
			// finalVal is 0 to 99, so the chance is (limit+1)%. With unitChance 10 and energy 50
			// that is 21%. A guarded unit gets 30 more.
			if (finalVal <= unitChance[unitIndex] + energy / 5) {
				return 1;
			}
		} else if (finalVal <= unitChance[unitIndex] + energy / 5 + 30) {
			return 1;
		}
		return 0;
	}


	private static final byte rollPoisonSuccess(int unitIndex) {
		int val = Math.abs(random.nextInt()) % 100;
		if (freeFlags > skillLevels[unitIndex]) {
			if (morale >= 50) {
				// val never exceeds 99, so this branch always succeeds. The check against 0
				// further down succeeds 1% of the time.
				if (val <= 100) {
					return 1;
				}
			} else if (val <= 80) {
				return 1;
			}
		} else if (freeFlags == skillLevels[unitIndex]) {
			if (morale >= 50) {
				if (val <= 50) {
					return 1;
				}
			} else if (val <= 30) {
				return 1;
			}
		} else if (morale >= 50) {
			if (val <= 20) {
				return 1;
			}
		} else if (val <= 0) {
			return 1;
		}
		return 0;
	}


	private static final byte rollStakeSuccess(int side, int unitIndex) {
		int val = Math.abs(random.nextInt()) % 100;
		int diff = side - skillLevels[unitIndex];
		// side must not be zero. If the unit's skill is five or more times side, it never moves.
		if (skillLevels[unitIndex] / side >= 5) {
			return 0;
		}
		if (diff >= 2) {
			if (morale < 50) {
				if (val <= 100) {
					return 1;
				}
			} else if (val <= 100) {
				return 1;
			}
		} else if (diff == 1) {
			if (morale < 50) {
				if (val <= 80) {
					return 1;
				}
			} else if (val <= 100) {
				return 1;
			}
		} else if (diff == 0) {
			if (morale < 50) {
				if (val <= 40) {
					return 1;
				}
			} else if (val <= 60) {
				return 1;
			}
		} else if (diff == -1) {
			if (morale < 50) {
				if (val <= 20) {
					return 1;
				}
			} else if (val <= 30) {
				return 1;
			}
		} else if (diff <= -2) {
			if (morale < 50) {
				if (val <= 10) {
					return 1;
				}
			} else if (val <= 20) {
				return 1;
			}
		}
		return 0;
	}


	// one week lasts 3000 ms, a month 4 weeks, a year 12 months
	private static final void setGameTime(int price, int activeMonths, int delay, long elapsed) {
		// The start week and month are 1-based, so 1 is subtracted before the modulo and added
		// back after. For example, with 6000 ms elapsed and start week 3, weeksElapsed is 2, and
		// 2+3-1 = 4 gives week 1 with one month carried. The month carry goes into the year the
		// same way.
		yearsElapsed = (int) (elapsed / 144000L);
		monthsElapsed = (int) (elapsed / 36000L);
		weeksElapsed = (int) (elapsed / 3000L);
		timeStamp = elapsed;
		tickAccumulator = elapsed % 3000L;
		currentWeek = (1 + (weeksElapsed + delay - 1) % 4);
		int val = (weeksElapsed + delay - 1) / 4;
		currentMonth = (1 + (monthsElapsed + activeMonths + val - 1) % 12);
		val = (monthsElapsed + activeMonths + val - 1) / 12;
		currentYear = (price + yearsElapsed + val);
	}


	private static final boolean tryDeployUnits() {
		int eps = findLastOccupiedCell();
		boolean spawned = false;
		// Makes up to eps+1 random attempts and stops at the first spawn that succeeds. From tier
		// 3 upward, the spawned unit also gets blastUnit.
		for (int attempt = -1; (!spawned) && (attempt < eps); attempt++) {
			int index;
			if ((spawned = spawnUnit(index = randomInRange(0, eps))) && (populationTier >= 3)) {
				blastUnit(index);
			}
		}
		return spawned;
	}


	private static final int findUnitSlot(int id) {
		for (int i = 0; i < 10; i++) {
			if (unitIdSlots[i] == id) {
				return i;
			}
		}
		return -1;
	}


	private static final void releaseUnitSlot(int slot) {
		int index;
		if ((index = unitIdSlots[slot]) == -1) {
			return;
		}
		short[] clipRect;
		// Each redraw area is moved up 12 pixels and keeps its height.
		addClipRect((clipRect = unitAnims[slot].bounds)[0], clipRect[1] - BORDER_TOP,
				clipRect[2], clipRect[3]);
		addClipRect((clipRect = fxAnims[slot].bounds)[0], clipRect[1] - BORDER_TOP,
				clipRect[2], clipRect[3]);
		unitIdSlots[slot] = -1;
		fxTimers[slot] = 0;
		activeSlots -= 1;
		// Clears bits 0 and 5 of the cell. This happens only for an occupied slot, because a slot
		// holding -1 returns above without decrementing activeSlots.
		cellState[index] = ((byte) (cellState[index] & 0xFFFFFFFE));
		cellState[index] = ((byte) (cellState[index] & 0xFFFFFFDF));
	}


    /**
     * This must run before any unit slot method. A slot holding -1 in unitIdSlots is free.
     */
    private static final void initUnitSlots() {
        byte initLength = 2; // constant used for initializing animations

        // reset counters
        activeSlots = 0;

        // recreate arrays
        unitAnims = null;
        unitAnims = new Sprite[10];
        unitIdSlots = null;
        unitIdSlots = new int[10];
        fxAnims = null;
        fxAnims = new Sprite[10];
        fxTimers = null;
        fxTimers = new byte[10];

        for ( int i = 0; i < 10; ++i ) {
            unitAnims[ i ] = Sprite.create(
                    initLength, null, null );
            unitIdSlots[ i ] = -1;
            fxAnims[ i ] = Sprite.create( initLength, null, null );
            fxTimers[ i ] = 0;
        }

        spawnTimer = 0;
    }


    /**
     * This drops the slot arrays. initUnitSlots must run again before paintUnitSlots or
     * animateUnits, which use the arrays without checking.
     */
    private static final void clearUnitSlots() {
    	activeSlots = 0;
        unitAnims = null;
        unitIdSlots = null;
        fxAnims = null;
        fxTimers = null;
        spawnTimer = 0;
    }


    private static final boolean spawnUnit(int index) {
        // All 10 slots are busy.
        if (activeSlots == 10) {
            return false;
        }

        // A unit can spawn only if it has a type, is not already active, is not in an effect area,
        // has no queued shot, is not excluded, and its stats allow it (entry 10 non-zero).
        if (!(
        		buildingTypes[index] != 0
            && (cellState[index] & 1) == 0
            && (cellState[index] & 0x20) == 0
            && (cellState[index] & 4) == 0
            && (cellState[index] & 0x40) == 0
            && unitStats[buildingTypes[index]][10] != 0
            )
        ) {
        	return false;
        }

        for ( int i = 0; i < 10; ++i ) {
            if ( unitIdSlots[ i ] == -1 ) {
                cellState[ index ] |= 1;
                unitIdSlots[ i ] = index;
                switch ( unitStats[ buildingTypes[ index ] ] [ 0 ] ) {
                    case 0:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 1:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 2:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 3:
                    unitAnims[ i ].setSequence(19);
                    break;
                    default:
                }

                unitAnims[ i ].start();
                // The first unit of a wave arms spawnTimer, so the next updateUnits plays the
                // sound and resets the mode once for the whole wave.
                if ( activeSlots == 0 ) {
                    spawnTimer = 1;
                }
                ++activeSlots;
                return true;
            }
        }

        return false;
    }


    private static final void animateUnits() {
        for ( int i = 0; i < 10; ++i ) {
            if ( unitIdSlots[ i ] != -1 ) {
                switch ( unitStats[ buildingTypes[ unitIdSlots[ i ] ] ] [ 0 ] ) {
                    case 0:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 1:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 2:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 3:
                    unitAnims[ i ].setSequence(19);
                    break;
                    default:

                }
                unitAnims[ i ].start();
                if ( fxTimers[ i ] > 0 ) {
                    fxAnims[ i ].setSequence(9);
                    fxAnims[ i ].start();
                }
            }
        }
    }


	private static final void extinguishAt(int x, int y) {
		// Each unit marked here costs one free flag. Nothing happens once freeFlags is used up.
		if( freeFlags <= 0 ) {
			return;
		}
		int found = -1;
		for ( int i = 0; i < buildingTypes.length; ++i ) {
			// The first living unit on this cell is taken.
			if( cellX[ i ] == x && cellY[ i ] == y && cellHealth[i] > 0 ) {
				found = i;
				break;
			}
		}
		if( found == -1 ) {
			return;
		}

		// can damage only active units
		if( ( cellState[ found ] & 1 ) == 0  ) {
			return;
		}

		// already in the area of effect
		if( ( cellState[ found ] & 0x20 ) != 0 ) {
			return;
		}

		// set unit flags in area of effect
		cellState[ found ] |= 0x20;

		// decrease the amount of free flags
		--freeFlags;

		// increase amount of active effects on board
		++flagsInUse;

		// find the slot
		int slot = findUnitSlot( found );

		// The effect lasts 20 updates of updateUnits. While it runs, the unit loses no health.
		fxTimers[ slot ] = 20;
		fxAnims[slot].setSequence(9);
		fxAnims[slot].start();
	}


    private static final int animateUnitSlots(long mls) {
        // check if there is any active animation first
        if ( activeSlots == 0 )
        return 0;

        for ( int i = 0; i < 10; ++i ) {
            if ( unitIdSlots[ i ] != -1 ) {
                if ( unitAnims[ i ].update( mls ) ) {
                    short[] frameCoords = unitAnims[ i ].bounds;
                    // Clip rects are taken BORDER_TOP pixels up from the sprite bounds, matching the
                    // BORDER_TOP added when drawing.
                    addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
                }

                if ( fxTimers[ i ] > 0 ) {
                    if ( fxAnims[ i ].update( mls ) ) {
                        short[] frameCoords = fxAnims[ i ].bounds;
                        addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
                    }
                }
            }
        }

        return 0;
    }


    private static final void updateUnits() {
        // check if there is any active animation first
        if ( activeSlots == 0 )
        return;

        if ( spawnTimer > 0 ) {
            --spawnTimer;
            if ( spawnTimer == 0 ) {

            	// The touch goes to the unit in slot 0, and only while free flags remain.
            	if( unitIdSlots[0] != -1 && freeFlags > 0 ){
            		setCursorJump(cellX[unitIdSlots[0]], cellY[unitIdSlots[0]]);
            	}

                // restore mode
                setModeIdle();
                resetAnchor();

                // add the sound to the queue
                addToQueue( 2, 139, 0, 3 );
                processQueue();

                lastAttackA = monthsElapsed;
            }
        }

        for ( int i = 0; i < 10; ++i ) {
            int index = -1;

            if ( (  index = unitIdSlots[ i ]  ) == -1 )
            continue;

            if ( fxTimers[ i ] == 0 ) {
                // A spawned unit with no running fx loses 3 health per update. At zero or below it
                // blasts its neighbours, and those can spawn further units, so the blast chains
                // across the board.
                cellHealth[ index ] -= 3;

                if ( cellHealth[ index ] <= 0 ) {
                    // damage all in the area
                    blastUnit( index );

                    // release animation first
                    releaseUnitSlot( i );

                    removeAt( cellX[ index ], cellY[ index ] );
                    requestRedraw();
                }
            }
            else {
                // decrease fx timer
                --fxTimers[ i ];

                if ( fxTimers[ i ] <= 0 ) {
                    // release the animation
                    releaseUnitSlot( i );
                    requestRedraw();
                    // The free flag taken by extinguishAt comes back only when landmarkBuilt is set.
                    if ( landmarkBuilt ) {
                        ++freeFlags;
                    }
                    -- flagsInUse;
                }
            }
        }
    }


    private static void blastUnit(int index) {
        byte x = cellX[index], y = cellY[index];

        // Kind 0 hits the four neighbours of one cell. Kind 1 rings a block two cells tall at (x,
        // y) and (x, y + 1). Kind 3 rings a 2x2 block from (x, y) to (x + 1, y + 1). Kind 2 and
        // any other kind hit nothing.
        switch ( unitStats[ buildingTypes [ index ] ] [ 0 ] ) {
            case 0:
            blastCell( x, y - 1 ); // north
            blastCell( x, y + 1 ); // south
            blastCell( x - 1, y ); // west
            blastCell( x + 1, y ); // east
            break;

            case 1:
            blastCell( x, y - 1 ); // north
            blastCell( x, y + 2 ); // south
            blastCell( x - 1, y ); // west
            blastCell( x + 1, y ); // east

            blastCell( x - 1, y + 1 ); // west south
            blastCell( x + 1, y + 1 ); // east south
            break;

            case 3:
            blastCell( x, y - 1 );
            blastCell( x, y + 2 );
            blastCell( x + 1, y - 1 );
            blastCell( x + 1, y + 2 );
            blastCell( x - 1, y );
            blastCell( x + 2, y );
            blastCell( x - 1, y + 1 );
            blastCell( x + 2, y + 1 );
            break;

            default:
            break;
        }
    }


    private static final void blastCell(int x, int y) {
    	// don't blast out of the board
    	if( x < 0 || y < 0 || x > mapWidth || y > mapWidth) {
    		return;
    	}
    	// get the tile first
		short tile = getTile( x, y );

		// don't blast empty tiles
		if (tile == 0) {
			return;
		}

		// store tile coords
		int tileX = x, tileY = y;

		// a negative tile refers back to the tile it belongs to
		if (tile < 0) {
			// A negative tile points back to the tile it belongs to: bit 1 of its negation moves
			// one column left and bit 3 one row up. For example, tile -10 negates to 10 (binary
			// 1010), so both bits are set and the owner is at (x - 1, y - 1).
			tileX = x - (( - tile >> 1 ) & 1);
			tileY = y - (( - tile >> 3 ) & 1);

			tile = getTile( tileX, tileY );
		}
		// don't blast walls
		if ( isRoadTile(tile) ) {
			return;
		}

		byte destroy = getTileType(	tileX, tileY);

	    if ( destroy != -1 ) {
	    // check for units in the cell
	    	for ( int i = 0; i < cellX.length; ++i ) {
	    		if ( cellX[i] == tileX
	    		&& cellY[i] == tileY
	    		&& cellHealth[i] > 0 ) {
	    			// activate the unit
	    			spawnUnit( i );
	    			// can't be more than one tile
	    			break;
	    		}
	    	}
		}
    }


    private static final void paintUnitSlots(Graphics g) {
        for ( int i = 0, index; i < 10; ++i ) {
        	// check if slot can be painted
            if ( (   index =  unitIdSlots[ i ]    ) != - 1 ) {
            	// draw unit itself
                unitAnims[ i ].draw( g, cellX[ index ] * 16 + offsetX, cellY[ index ] * 16 +  offsetY + BORDER_TOP);
	     	    // check if effect should be drawn
	         	if ( fxTimers[ i ] > 0 ) {
	         		byte type = unitStats[ buildingTypes[ index ] ][ 0 ];
	         		int oy = cellY[ index ] * 16 + offsetY + BORDER_TOP;
	         		int ox = cellX[ index ] * 16 + offsetX;
	         		// The effect is drawn one cell lower for kind 1 and one cell right and lower
	         		// for kind 3, matching the larger footprints in blastUnit.
	         		if ( type == 1 ) {
	         			oy += 16;
	         		}
	         		if ( type == 3 ) {
	         			oy += 16;
	         			ox += 16;
	         		}
	         		fxAnims[i].draw( g, ox, oy );
	         	}
            }
        }
    }


    private static final boolean spawnAnyShooter() {
        boolean spawned = false;
        int lastTile = findLastOccupiedCell();
        // i runs from -1 up to tries - 1, so up to lastTile + 1 random cells are tried. For example,
        // lastTile 5 gives at most 6 picks.
        for (
        // start below the first cell
        int i = -1 ,
        // keep the same amount of tries
        tries = lastTile;

        // stop once spawned
        !spawned &&
        // limit the number of tries
        i < tries;
        ++i
        ) {
            int cell = randomInRange( 0 , lastTile );
            spawned = spawnShot(  cell );
        }

        return spawned;
    }


    private static final void releaseShot(int slot) {
        int cell = -1;
        if ( (   cell = shotIndexes[ slot ]  ) == -1 )
        return;

        // release the slot
        short[] frameCoords = shotAnims[ slot ].bounds;
        addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
        shotIndexes[ slot ] = -1;
        shotTimers[ slot ] = 0;

		// decrease number of live units
		--liveShotCount;

        // turn off the queued flag
        cellState[cell] &= ~4;
    }


    private static final void initShots() {
    	// counters start from 0
    	liveShotCount = 0;
    	// reinitialize array of animations for all slots
    	shotAnims = null;
    	shotAnims = new Sprite[10];
    	shotIndexes = null;
    	shotIndexes = new int[10];
    	shotTimers = null;
    	shotTimers = new byte[10];

    	for ( int i = 0; i < 10; ++i ) {
    		shotAnims[i] = Sprite.create( 2, null, null );
    		shotIndexes[i] = -1; // restore inactive flag
    		shotTimers[i] = 0; // restore timer
    	}

    	shotTimer = 0;
    	shotsLeft = 10;
    }


    /**
     * This drops the shot arrays. initShots must run again before paintShotSlots or
     * restartShotAnims.
     */
    private static final void clearShots() {
        liveShotCount = 0;
        shotAnims = null;
        shotIndexes = null;
        shotTimers = null;
        shotTimer = 0;
        shotsLeft = 10;
    }


    private static final boolean spawnShot(int cell) {
        // can't spawn if all slots are occupied
        if ( liveShotCount == 10 ) {
            return false;
        }
        // Only shooters (flag 2) that are idle, not queued, not excluded and not in an effect area
        // can fire.
        if ( ! (

            buildingTypes[cell] != 0
            && (cellState[cell] & 2) != 0
            && (cellState[cell] & 4) == 0
            && (cellState[cell] & 0x40) == 0
            // check if inactive
            && (cellState[cell] & 1) == 0
            // check if it's not in area of effect
            && (cellState[cell] & 0x20 ) == 0
        ) ) {
            return false;
        }
        for ( int k = 0; k < 10; ++k ) {
            if ( shotIndexes[ k ] == -1 ) {
                // set the queued flag
                cellState[ cell ] |= 4;

                shotIndexes[ k ] = cell;

                shotTimers[ k ] = 20;

                // set the animation and slots
                shotAnims[ k ].setSequence(2);
                shotAnims[ k ].start();

                // first shot starts the hit timer
                if ( liveShotCount == 0 ) {
                    shotTimer = 2;
                    shotsLeft = 10;
                }

                ++liveShotCount;

                // This counts against the budget that shotCell checks.
                --shotsLeft;

                return true;
            }

        }
        return false;
    }


    private static final void restartShotAnims() {
        // restore each animation
        for ( int k = 0; k < 10; ++k ) {
            if ( shotIndexes[ k ] != -1 ) {
                // set the animation and slots
                shotAnims[ k ].setSequence(2);
                shotAnims[ k ].start();
            }
        }
    }


    private static final int animateShotSlots(long mls) {
        // no shot active
        if ( liveShotCount == 0 ) {
            return 0;
        }

        for ( int k = 0; k < 10; ++k ) {
            if ( shotIndexes[ k ] != -1 ) {
                if ( shotAnims[ k ].update( mls ) ) {
                    short[] frameCoords = shotAnims[ k ].bounds;
                    addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
                }
            }
        }

        return 0;
    }


    private static final void updateShots() {

        // nothing to update
        if ( liveShotCount == 0 ) {
            return;
        }

        if ( shotTimer > 0 ) {
            --shotTimer;

            // if it's time to perform the hit
            if ( shotTimer == 0 ) {
                addToQueue( 2, 142, 0, 2 );
                processQueue();
                lastAttackB = monthsElapsed;
            }
        }

        // loop through all timers and decrease them one by one
        for ( int i = 0; i < 10; ++i ) {
            int cell = -1;
            if ( (  cell = shotIndexes[i]  ) != -1 ) {
                // Shot timers start at 20 and drop by 2, so a shot lands after 10 updates. Unit fx
                // timers drop by 1 and last 20.
                shotTimers[ i ] -= 2;

                if ( shotTimers[i] <= 0 ) {
                    // damage all in the area
                    shotBlast( cell );

                    // releaseShot clears the queued flag and lowers liveShotCount. Flag 2 is then
                    // cleared and the penalty applied once, before the unit is removed.
                    releaseShot( i );
                    if ( (cellState[cell] & 2) != 0 ) {
                        cellState[ cell] &= ~2;
                        applyFlagPenalty( cellState[ cell ] );
                        // remove the unit
                        removeAt( cellX[cell], cellY[cell] );
                    }

                  	requestRedraw();
                }
            }
        }
    }


    private static void shotBlast(int index) {
        byte x = cellX[index], y = cellY[index];

        // The same footprints as blastUnit: kind 0 is one cell, kind 1 is two cells tall, kind 3
        // is 2x2. Kind 2 fires at nothing.
        switch ( unitStats[ buildingTypes[ index ] ] [ 0 ] ) {
            case 0:
            shotCell( x, y - 1 ); // north
            shotCell( x, y + 1 ); // south
            shotCell( x - 1, y ); // west
            shotCell( x + 1, y ); // east
            break;

            case 1:
            shotCell( x, y - 1 ); // north
            shotCell( x, y + 2 ); // south
            shotCell( x - 1, y ); // west
            shotCell( x + 1, y ); // east

            shotCell( x - 1, y + 1 ); // west south
            shotCell( x + 1, y + 1 ); // east south
            break;

            case 3:
            shotCell( x, y - 1 );
            shotCell( x, y + 2 );
            shotCell( x + 1, y - 1 );
            shotCell( x + 1, y + 2 );
            shotCell( x - 1, y );
            shotCell( x + 2, y );
            shotCell( x - 1, y + 1 );
            shotCell( x + 2, y + 1 );
            break;

            default:
            break;
        }
    }


    private static final void shotCell(int x, int y) {
    // check if within bounds

    	if( x < 0 || y < 0 || x > mapWidth || y > mapWidth) {
    		return;
    	}

		// Shots chained through shotCell stop once this wave has used up shotsLeft. spawnShot
		// resets it to 10 only when no shot is live.
		if( shotsLeft == 0 )
		return;

		// get the tile first
		short tile = getTile( x, y );

		// don't blast empty tiles
		if (tile == 0) {
			return;
		}

		// store tile coords
		int tileX = x, tileY = y;

		// a negative tile refers back to the tile it belongs to
		if (tile < 0) {
			tileX = x - (( - tile >> 1 ) & 1);
			tileY = y - (( - tile >> 3 ) & 1);

			tile = getTile( tileX, tileY );
		}

		// don't blast walls
		if ( isRoadTile(tile) ) {
			return;
		}

		byte destroy = getTileType(	tileX, tileY);

	    if ( destroy != -1 ) {
	    // check for units in the cell
	    	for ( int i = 0; i < cellX.length; ++i ) {
	    		if ( cellX[i] == tileX
	    		&& cellY[i] == tileY ) {
	    			spawnShot( i );
	    			// can't be more than one tile
	    			break;
	    		}
	    	}
	    }
    }


    private static final void paintShotSlots(Graphics g) {
        for ( int k = 0, cell; k < 10; ++k ) {
			if ( ( cell = shotIndexes[ k ]  ) != -1 ) {
				shotAnims[ k ].draw( g, cellX[ cell ] * 16 + offsetX, cellY[ cell ] * 16 +  offsetY + BORDER_TOP);
			}
        }
    }


    private static final void resetMove() {
        if ( moveTargetCell[0] == -1 ) {
            return;
        }
        short[] frameCoords = moveAnim.bounds;
        moveAnim.stop();
        addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
        short[] fxCoords = moveFxAnim.bounds;
        moveFxAnim.stop();
        addClipRect(  fxCoords[ 0 ], fxCoords[ 1 ] - BORDER_TOP, fxCoords[ 2 ], fxCoords[ 3 ]  );
        moveTargetCell[0] = -1;
        moveTargetCell[1] = -1;
        moveTimer = 0;
        moveFxTimer = 0;
    }


    private static final void initMove() {
    	moveAnim = null;
    	moveAnim = Sprite.create( 2, null, null );
    	moveAnim.setSequence(18);
    	moveFxAnim = null;
    	moveFxAnim = Sprite.create( 2, null, null );
    	moveFxAnim.setSequence(9);

    	// reset values
    	moveTargetCell = null;
    	moveTargetCell = new byte[2];
    	moveTargetCell[0] = -1;
    	moveTargetCell[1] = -1;
    	moveTimer = 0;
    	moveFxTimer = 0;
    }


    /**
     * After this, moveTargetCell is null, and initMove must run before any move method reads it.
     */
    private static final void clearMove() {
        moveAnim = null;
        moveFxAnim = null;
        moveTargetCell = null;

        moveTimer = 0;
        moveFxTimer = 0;
    }


    public static final boolean tryMoveAny() {
    	// yearsElapsed is only checked here, not consumed.
    	if ( yearsElapsed <= 0 )
        return false;

    	boolean spawned = false;
    	int lastTile = findLastOccupiedCell();
    	// As in spawnAnyShooter, this makes up to lastTile + 1 random attempts and stops at the first
    	// move that starts.
    	for (
    		// start below the first cell
    		int i = -1 ;
    		// stop once spawned
    		!spawned &&
    		// limit the number of tries
    		i < lastTile;
    		++i
    	) {
    		spawned = startMove( randomInRange( 0 , lastTile ) );
    	}

    	return spawned;
    }



	private static final boolean startMove(int cell) {
		if ( buildingTypes[cell] < 1 ) {
            return false;
        }

		// this unit can't move
		if ( unitStats[ buildingTypes[ cell ] ] [ 10 ] == 0 ) {
            return false;
        }

		// Only one move can run at a time. moveTargetCell[0] == -1 means idle.
		if( moveTargetCell [0] != -1 ) {
			return false;
		}

		byte x = cellX[cell];
		byte y = cellY[cell];

		// find a free neighbouring cell
		if ( isWalkable( x, y - 1 ) )
		--y;
		else if ( isWalkable( x, y + 1 ) )
		++y;
		else if ( isWalkable( x - 1, y ) )
		--x;
		else if ( isWalkable( x + 1, y ) )
		++x;
		else
		return false;

		moveTargetCell [0] = x;
		moveTargetCell [1] = y;
		moveAnim.start();
		// updateMove counts this down by one per update.
		moveTimer = 20;
		return true;
	}


	private static final boolean startMoveFx( ) {
		// nothing is moving
		if ( moveTargetCell[0] == -1 )
            return false;

		// activate the fx
		moveFxAnim.start();
		// The burst lasts 20 updates. It takes a free flag only when landmarkBuilt is set.
		moveFxTimer = 20;

		if ( landmarkBuilt ) {
			// decrease the amount of free flags
			--freeFlags;
			// increase amount of active effects on board
			++flagsInUse;
		}

		return true;
	}


    private static final int animateMoveSlot(long mls) {
        // nothing is moving
        if ( moveTargetCell[0] == -1 ) {
            return 0;
        }
        if ( moveAnim.update( mls ) ) {
            short[] frameCoords = moveAnim.bounds;
            addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
        }


        if ( moveFxTimer > 0 ) {
            if ( moveFxAnim.update( mls ) ) {
                short[] frameCoords = moveFxAnim.bounds;
                addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
            }
        }

        return 0;
    }


    private static final void updateMove() {
    	// nothing in the cell
    	if ( moveTargetCell[0] == -1 ) {
    		return;
    	}

    	// While the burst effect runs, moveTimer is frozen. When moveFxTimer runs out, the flag that
    	// startMoveFx took (only while landmarkBuilt) is returned.
    	if ( moveFxTimer > 0 ) {
    		moveFxTimer--;
    		if ( moveFxTimer <= 0 ) {
    			// disable animation
    			resetMove();
    			requestRedraw();
    			if ( landmarkBuilt ) {
    				++freeFlags;
    				--flagsInUse;
    			}
    		}
        }
        else {
            moveTimer--;
            // The timer starts at 20, so the touch, mode reset and sound fire after 4 updates. The
            // neighbour blast fires at 0, after 20.
            if ( moveTimer == 16 ) {
                setCursorJump( moveTargetCell[0], moveTargetCell[1] );
                setModeIdle();
                resetAnchor();
                addToQueue( 2, 138, 0, 1 );
                processQueue();
            }

            // when the timer expires the neighbours are hit
            if ( moveTimer <= 0 ) {
				byte x =  moveTargetCell[0],  y =  moveTargetCell[1];
				blastCell( x, y - 1 ); // north
				blastCell( x, y + 1 ); // south
				blastCell( x - 1, y ); // west
				blastCell( x + 1, y ); // east

                resetMove();
                requestRedraw();
            }
        }
    }


    private static final void paintMoveSlots(Graphics g) {
        byte x = 0, y = 0;
        x = moveTargetCell[0];
        y = moveTargetCell[1];
        if ( x != -1 ) {
            moveAnim.draw( g, x * 16 + offsetX, y * 16 +  offsetY + BORDER_TOP);

            // and its burst effect
            if ( moveFxTimer > 0 )
           	moveFxAnim.draw( g, x * 16 + offsetX, y * 16 +  offsetY + BORDER_TOP);
        }
    }


    public static final void clearPopup() {
        popupRoundsLeft = 0;
        popupAnim = null;
        popupX = -1;
        popupY = -1;
        popupTargetCells = null;
        popupTargetCount = -1;
    }


    public static final void initPopup() {
        popupRoundsLeft = 0;
        popupAnim = null;
        popupAnim = Sprite.create( 2, null, null );
        popupAnim.setSequence(12);
        popupFrame = popupAnim.bounds;
        popupX = -1;
        popupY = -1;
        popupTargetCells = new int[96];
        for ( int i = 0; i < 96; ++i ) {
            popupTargetCells[i] = -1;
        }
        popupTargetCount = 0;
    }


    // picks every other cell, sometimes shifted by one, as popup targets
    private static final void fillPopupSlots() {
        int total;
        popupTargetCount = total = findLastOccupiedCell();
        // popupTargetCells holds 96 entries, so the count is capped to stay inside the array.
        if ( popupTargetCount > 96 ) {
            popupTargetCount = 96;
        }
        // Only even slots are filled, each with its own index or, when below total, that index
        // plus the random step. Odd slots stay -1 from initPopup. For example, total 5 gives slots
        // 0, 2 and 4, holding 0 or 1, 2 or 3, and 4 or 5.
        for ( int i = 0; i < popupTargetCount && i < 96; i += 2 ) {
            popupTargetCells[i] = i;
            if ( popupTargetCells[i] < total ) {
                popupTargetCells[i] += randomInRange( 0, 1 );
            }
        }
    }


    public static final boolean startPopup() {
        // Only one popup runs at a time. A new one starts only after the previous one has counted
        // down to 0.
        if ( popupRoundsLeft != 0 ) {
            return false;
        }
        popupHidden = false;
        // The position keeps the whole frame inside x 0..132 and y 12..154. For example, a frame
        // 20 wide takes x from 0 up to 112.
        popupX = randomInRange( 0, 132 - popupFrame[2] );
        popupY = randomInRange( 12, 154 - popupFrame[3] );
        popupRoundsLeft = 6;
        popupAnim.start();
        fillPopupSlots();
        return true;
    }


    public static final int updatePopup(long mls) {
        if ( popupRoundsLeft > 0 ) {
            if ( !popupAnim.isRunning() ) {
                popupRoundsLeft--;
                short[] frameCoords = popupAnim.bounds;
                addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
                // The first time the animation ends (timer drops from 6 to 5), the sound is queued
                // and paintPopup hides the popup. The animation is not restarted, so the next
                // update takes the timer to 4 and shows it again.
                if ( 5 == popupRoundsLeft && !popupHidden ) {
                    addToQueue( 2, 141, 2, 5 );
                    processQueue();
                    popupHidden = true;
                    requestRedraw();
                    return 1;
                }
                if ( popupRoundsLeft > 0 ) {
                    // show the popup again at a new place
                    popupHidden = false;
                    popupX = randomInRange( 0, 132 - popupFrame[2] );
                    popupY = randomInRange( 12, 154 - popupFrame[3] );
                    popupAnim.start();
                    short[] newCoords = popupAnim.bounds;
                    addClipRect(  newCoords[ 0 ], newCoords[ 1 ] - BORDER_TOP, newCoords[ 2 ], newCoords[ 3 ]  );
                    return 1;
                }
                // last round: damage the chosen cells that still hold a building
                for ( int i = 0; i < popupTargetCount; ++i ) {
                    int cell;
                    if ( ( cell = popupTargetCells[i] ) != -1 && buildingTypes[cell] != 0 ) {
                        if ( cellHealth[cell] > 0 ) {
                            // Health is a byte, but any positive value minus 125 stays in range
                            // (lowest is 1 - 125 = -124), so it never wraps. Only cells with 126
                            // or 127 survive a popup hit.
                            cellHealth[cell] -= 125;
                        }
                        if ( cellHealth[cell] < 1 ) {
                            popupTargetCells[i] = -1;
                            removeAt( cellX[cell], cellY[cell] );
                        }
                    }
                }
                requestRedraw();
                return 0;
            }
            if ( popupAnim.update( mls ) ) {
                short[] frameCoords = popupAnim.bounds;
                addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - BORDER_TOP, frameCoords[ 2 ], frameCoords[ 3 ]  );
                return 1;
            }
        }
        return 0;
    }


    public static final void paintPopup(Graphics g) {
        if ( popupRoundsLeft > 0 && !popupHidden ) {
            popupAnim.draw( g, popupX, popupY );
        }
    }


    private static final void clearCountdownTargets() {
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        shakeTargetTiles = null;
        shakeTargetCount = -1;
    }


    /**
     * shakeTargetTiles entries start at -1 and shakeTargetCount at 0. isCountdownTarget looks only at the first
     * shakeTargetCount entries.
     */
    private static final void initCountdownTargets() {
        shakeOffsetX = 0;
        shakeOffsetY = 3;
        shakeCountdown = -1;
        shakeTargetTiles = new int[20];
        for (int i = 0; i < 20; ++i) {
            shakeTargetTiles[i] = -1;
        }
        shakeTargetCount = 0;
    }


    /**
     * This compares against the first shakeTargetCount entries only. With shakeTargetCount at 0, or -1 after
     * clearCountdownTargets, it always returns false.
     */
    private static final boolean isCountdownTarget(int type) {
        for (int i = 0; i < shakeTargetCount; ++i) {
            if (type == shakeTargetTiles[i]) {
                return true;
            }
        }
        return false;
    }


    private static final void pickCountdownTargets() {
        int lastOpen;
        if ((lastOpen = findLastOccupiedCell()) == -1) {
            return;
        }
        // About a third of the occupied range, capped at 20. For example, lastOpen 29 gives
        // 30*33/100 = 9 slots; lastOpen 99 gives 33, capped to 20.
        shakeTargetCount = (lastOpen + 1) * 33 / 100;
        if (shakeTargetCount > 20) {
            shakeTargetCount = 20;
        }
        int i = 0;
        int start = lastOpen;
        // Each slot draws one random tile. The slot stays -1 when the tile is empty or isCountdownTarget
        // reports it already taken, so fewer than shakeTargetCount tiles may end up chosen.
        for (int slot = 0; slot < shakeTargetCount; slot++) {
            int tile;
            tile = randomInRange(0, start);
            shakeTargetTiles[slot] = -1;
            if (buildingTypes[tile] != 0 && !isCountdownTarget(tile)) {
                shakeTargetTiles[slot] = tile;
            }
        }
    }


    public static final boolean startCountdown() {
        if (shakeCountdown != -1) {
            return false;
        }
        shakeOffsetX = 0;
        shakeOffsetY = 3;
        // Ten steps. advanceCountdown runs once per accumulated block of more than 500 ms, so the
        // damage lands after roughly five seconds.
        shakeCountdown = 10;
        pickCountdownTargets();
        return true;
    }


    private static final int shakeViewDuringCountdown(long time) {
        if (shakeCountdown != -1) {
            nudgeView(shakeOffsetX, shakeOffsetY);
            // The sign flips on every tick, so nudgeView alternates between +3 and -3 for as long
            // as the countdown runs.
            shakeOffsetY = (byte)-shakeOffsetY;
            return 1;
        }
        return 0;
    }


    private static final void advanceCountdown() {
        if (shakeCountdown != -1) {
            shakeCountdown--;
            // The queue entry is added and processed on the fourth step, partway through the
            // countdown.
            if (shakeCountdown == 6) {
                addToQueue(2, 140, 0, 4);
                processQueue();
            }
            // When the countdown passes zero it returns to idle (-1), and every chosen tile loses
            // 65 health.
            if (shakeCountdown < 0) {
                shakeCountdown = -1;
                for (int i2 = 0; i2 < shakeTargetCount; i2++) {
                    int tile;
                    if ((tile = shakeTargetTiles[i2]) != -1) {
                        // The compound subtraction narrows back to byte. For example, health 70
                        // leaves 5 and the tile survives; health 60 gives -5 and the tile is
                        // removed and its slot cleared.
                        cellHealth[tile] -= 65;
                        if (cellHealth[tile] < 1) {
                            shakeTargetTiles[i2] = -1;
                            removeAt(cellX[tile], cellY[tile]);
                        }
                    }
                }
                requestRedraw();
            }
        }
    }


    private static final void clearPendingSlots() {
        pendingSlots = null;
        // A count of -1 makes isPendingSlot's loop run zero times after the array is dropped.
        pendingCount = -1;
    }


    private static final void allocPendingSlots() {
        pendingSlots = new int[64];
        for (int i = 0; i < 64; i++)
            pendingSlots[i] = -1;
        pendingCount = 0;
    }


    private static final boolean isPendingSlot(int tile) {
        for (int i = 0; i < pendingCount; i++) {
            if (tile == pendingSlots[i]) {
                return true;
            }
        }
        return false;
    }


    private static final void fillPendingSlots() {
        int lastOpen;
        if ((lastOpen = findLastOccupiedCell()) == -1) {
            return;
        }
        // The slot count scales with how far enemyCount exceeds extraScore + freeFlags. With a
        // limit of 10: 8 enemies give 0 slots, 15 give 30, and 25 give 100, which is capped to 64.
        int limit = extraScore + freeFlags;
        if (enemyCount <= limit) {
            pendingCount = 0;
        } else if (enemyCount <= 2 * limit) {
            pendingCount = enemyCount * 2;
        } else {
            pendingCount = enemyCount * 2 * 2;
        }
        // 64 is the length of the array made by allocPendingSlots, which must have run before
        // this.
        if (pendingCount > 64) {
            pendingCount = 64;
        }
        int unused = 0;
        int start = lastOpen;
        for (int slot = 0; slot < pendingCount; slot++) {
            int tile;
            tile = randomInRange(0, start);
            pendingSlots[slot] = -1;
            if (buildingTypes[tile] != 0 && !isPendingSlot(tile)) {
                pendingSlots[slot] = tile;
            }
        }
    }


    public static final boolean destroyRandomBuildings() {
        fillPendingSlots();
        for (int i = 0; i < pendingCount; i++) {
            int tile;
            if ((tile = pendingSlots[i]) != -1) {
                // Health is set straight to zero, so every chosen tile is removed regardless of
                // its previous health.
                cellHealth[tile] = 0;
                if (cellHealth[tile] < 1) {
                    pendingSlots[i] = -1;
                    removeAt(cellX[tile], cellY[tile]);
                }
            }
        }
        requestRedraw();
        return true;
    }


    private static final void initSpritePool() {
        busyCount = 0;
        activeCount = 0;
        spriteSlots = new Sprite[4];
        spriteOwner = new int[4];
        for (int i = 0; i < 4; i++) {
            spriteSlots[i] = null;
            spriteSlots[i] = Sprite.create(2, null, null);
            spriteOwner[i] = -1;
        }
    }


    private static final void releaseSpritePool() {
        spriteSlots = null;
        spriteOwner = null;
        busyCount = 0;
        activeCount = 0;
    }


    private static final boolean tryAcquireSprite(int tile) {
        // bit 0x40 of the cell state marks a cell waiting for a sprite
        if (buildingTypes[tile] == 0 || (cellState[tile] & 0x40) != 0) {
            return false;
        }
        // The cell is marked and counted in busyCount before a slot is sought. If all four sprites
        // are busy, it stays queued and updateSprites assigns it later. A second call for the same
        // cell returns false until the bit is cleared.
        cellState[tile] = (byte)(cellState[tile] | 0x40);
        busyCount++;
        return assignSprite(tile);
    }


    /**
     * The first free slot of the four is taken. Kind 3 plays sequence 4, kinds 0 to 2 play
     * sequence 3, and any other kind keeps whatever sequence the sprite had.
     */
    private static final boolean assignSprite(int tile) {
        for (int i = 0; i < 4; i++) {
            if (spriteOwner[i] == -1) {
                spriteOwner[i] = tile;
                byte kind;
                switch (kind = unitStats[buildingTypes[tile]][0]) {
                    case 0:
                        spriteSlots[i].setSequence(3);
                        break;
                    case 1:
                        spriteSlots[i].setSequence(3);
                        break;
                    case 2:
                        spriteSlots[i].setSequence(3);
                        break;
                    case 3:
                        spriteSlots[i].setSequence(4);
                        break;
                }
                spriteSlots[i].start();
                activeCount++;
                return true;
            }
        }
        return false;
    }


    private static final void refreshSprites() {
        for (int i = 0; i < 4; i++) {
            if (spriteOwner[i] != -1) {
                byte kind;
                switch (kind = unitStats[buildingTypes[spriteOwner[i]]][0]) {
                    case 0:
                        spriteSlots[i].setSequence(3);
                        break;
                    case 1:
                        spriteSlots[i].setSequence(3);
                        break;
                    case 2:
                        spriteSlots[i].setSequence(3);
                        break;
                    case 3:
                        spriteSlots[i].setSequence(4);
                        break;
                }
                spriteSlots[i].start();
            }
        }
    }


    private static final int updateSprites(long time) {
        if (activeCount == 0) {
            return 0;
        }
        for (int i2 = 0; i2 < 4; i2++) {
            if (spriteOwner[i2] != -1) {
                if (!spriteSlots[i2].isRunning()) {
                    activeCount--;
                    busyCount--;
                    short[] pos;
                    // The clip rectangle uses the sprite's last position with the 12-pixel y
                    // offset that paintSprites adds taken back out.
                    addClipRect((pos = spriteSlots[i2].bounds)[0], pos[1] - BORDER_TOP, pos[2], pos[3]);
                    int tile = spriteOwner[i2];
                    // 0xFFFFFFBF clears only bit 0x40, releasing the cell's queued mark.
                    cellState[tile] = (byte)(cellState[tile] & 0xFFFFFFBF);
                    spriteOwner[i2] = -1;
                    requestRedraw();
                    // This runs only once every sprite has finished while cells are still queued
                    // with bit 0x40. It rescans all 512 cells and hands the four freed slots to
                    // queued cells. assignSprite returns false once no slot is free.
                    if (activeCount == 0 && busyCount > 0) {
                        for (int j = 0; j < 512; j++) {
                            if ((cellState[j] & 0x40) != 0) {
                                assignSprite(j);
                            }
                            if (activeCount == 512)
                                break;
                        }
                    }
                    continue;
                }
                if (spriteSlots[i2].update(time)) {
                    short[] pos;
                    addClipRect((pos = spriteSlots[i2].bounds)[0], pos[1] - BORDER_TOP, pos[2], pos[3]);
                    requestRedraw();
                }
            }
        }
        return 0;
    }


    private static final void paintSprites(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            int tile;
            if ((tile = spriteOwner[i]) != -1 &&
                    spriteSlots[i].isRunning()) {
                // Cells are 16 pixels square and drawn 12 pixels below the view offset.
                spriteSlots[i].draw(graphics, cellX[tile] * 16 + offsetX, cellY[tile] * 16 + offsetY + BORDER_TOP);
            }
        }
    }


    /**
     * The steps run in a fixed order with rising progress values from 27 to 40. clearEffects needs
     * effectState from initEffects to already exist.
     */
    private static final void initLevelSlots() {
        cursorJumpX = -1;
        cursorJumpY = -1;
        initUnitSlots();
        setProgress(27);
        initShots();
        setProgress(29);
        initMove();
        setProgress(30);
        initPopup();
        setProgress(33);
        initCountdownTargets();
        setProgress(35);
        allocPendingSlots();
        initSpritePool();
        setProgress(38);
        clearEffects();
        setProgress(40);
    }


    /**
     * This releases the per-level state that initLevelSlots set up; afterwards the pending slots and
     * sprite pool are null until the next reset.
     */
    private static final void clearLevel() {
        cursorJumpX = -1;
        cursorJumpY = -1;
        clearUnitSlots();
        clearShots();
        clearMove();
        clearPopup();
        clearCountdownTargets();
        clearPendingSlots();
        releaseSpritePool();
        resetEffectCount();
    }


    private static final void resetSprites() {
        animateUnits();
        restartShotAnims();
        refreshSprites();
    }


    private static final int updateFrame(long time) {
        animateUnitSlots(time);
        animateShotSlots(time);
        animateMoveSlot(time);
        updateEffectAnim(time);
        // The checks short-circuit. When shakeViewDuringCountdown reports work, updatePopup and updateSprites are
        // skipped for that frame, so sprite finishes are only noticed on frames without a running
        // countdown.
        if (shakeViewDuringCountdown(time) == 0 &&
                updatePopup(time) == 0 &&
                updateSprites(time) == 0) {
            return 0;
        }
        return 1;
    }


    private static final void tickPhase() {
        updateEffectPhase();
    }


    /**
     * With skip set, only the countdown advances; units, shots, moves and effects stay frozen.
     * frameAccum resets to 0 rather than subtracting 500, so a 620 ms total triggers one step and
     * the extra 120 ms is dropped.
     */
    private static final boolean updateGame(long time, boolean skip) {
        if (!skip) {
            tickEffects(time);
            frameAccum += time;
            if (frameAccum > 500L) {
                updateUnits();
                updateShots();
                updateMove();
                advanceCountdown();
                frameAccum = 0L;
            }
        } else {
            frameAccum += time;
            if (frameAccum > 500L) {
                advanceCountdown();
                frameAccum = 0L;
            }
        }
        // Returns true when any animation or countdown tick asked for a redraw this frame.
        if (0 == updateFrame(time))
            return false;
        return true;
    }


    private static final void paintGame(Graphics graphics) {
        // The clip covers rows 12 to 165 across the full 132-pixel width, matching the 12-pixel
        // downward shift used when painting cells.
        graphics.setClip(0, 12, 132, 154);
        paintEffects(graphics);
        paintMoveSlots(graphics);
        paintUnitSlots(graphics);
        paintShotSlots(graphics);
        paintPopup(graphics);
        paintSprites(graphics);
    }


    public static final int findLastOccupiedCell() {
        if (buildingTypes == null)
            return -1;
        int i = 0;
        // The scan runs from cell 511 down, so the highest occupied index among the 512 cells is
        // returned, or -1 when none is occupied.
        for (int j = 511; j > -1; j--) {
            if (buildingTypes[j] != 0)
                return j;
        }
        return -1;
    }


    /**
     * Both ends are inclusive, so randomInRange(0, 5) yields 0 through 5. The guard returns min
     * when max is exactly min - 1, avoiding a modulo by zero.
     */
    public static final int randomInRange(int min, int max) {
        if (max - min + 1 == 0) {
            return min;
        }
        int abs;
        int idx;
        return (idx = (abs = Math.abs(random.nextInt())) % (max - min + 1)) + min;
    }


    public static final boolean isWalkable(int x, int y) {
        // Both coordinates are accepted from 0 up to and including mapWidth. A cell counts here
        // only when getTile is nonzero and isRoadTile reports true for it.
        if (x >= 0 && y >= 0 && x <= mapWidth && y <= mapWidth) {
            short blk;
            if ((blk = getTile(x, y)) == 0) {
                return false;
            }
            if (blk < 0) {
                blk = getTile(x, y);
            }
            if (isRoadTile(blk))
                return true;
            return false;
        }
        return false;
    }


    private static final boolean hasTouch() {
        if (cursorJumpX != -1) {
            return true;
        }
        return false;
    }


    private static final void setCursorJump(int x, int y) {
        cursorJumpX = x;
        cursorJumpY = y;
    }


    private static final void clearTouch() {
        cursorJumpX = -1;
        cursorJumpY = -1;
    }


    /**
     * A cursorJumpX of -1 means no pending touch. A touch is consumed once and forces a full-screen
     * 132x176 clip.
     */
    private static final void handleTouch() {
        if (cursorJumpX == -1) {
            return;
        }
        cursorX = cursorJumpX;
        cursorY = cursorJumpY;
        cursorScreenX = cursorJumpX;
        cursorScreenY = cursorJumpY;
        updateView();
        requestRedraw();
        flushScroll();
        addClipRect(0, 0, 132, 176);
        cursorJumpX = -1;
        cursorJumpY = -1;
    }


    private static final void deployUnitsIfPopulationHigh() {
        if (cityPopulation >= 1200)
            tryDeployUnits();
    }


    private static final void refreshStage() {
        tryMoveAny();
    }


    /**
     * The batch shrinks as killCount + killCountBonus grows. At difficulty 2 the sums below 25 spawn 15
     * and those below 40 spawn 6. From 40 on nothing spawns.
     */
    private static final void spawnWaves() {
        if (cityPopulation >= 1200) {
            int count = 0;
            if (killCount + killCountBonus < 25) {
                count = 5 * (highestTier + 1);
            } else if (killCount + killCountBonus < 40) {
                count = 2 * (highestTier + 1);
            } else if (killCount + killCountBonus < 55) {
                count = 0 * (highestTier + 1);
            }
            for (int i = 0; i < count; i++)
                spawnAnyShooter();
        }
    }


    private static final void startPopupEvent() {
        startPopup();
    }


    private static final void startCountdownStep() {
        startCountdown();
    }


    private static final void resetEffectCount() {
        effectCount = 0;
    }


    private static final void initEffects() {
        effectTimer = 0L;
        effectCount = 0;
        effectSprites = null;
        effectSprites = new Sprite[20];
        effectState = null;
        effectState = new byte[20][6];
        for (int i = 0; i < 20; i++) {
            short[] colors = null;
            int tile;
            // Values 0 to 3 give a one-element array holding that value. Values 4 and 5 leave it
            // null, so about a third of the effect sprites get no array.
            if ((tile = randomInRange(0, 5)) < 4) {
                (colors = new short[1])[0] = (short)(0 + tile);
            }
            // Progress advances from 20 to 39 across the 20 effect sprites.
            setProgress(20 + i);
            effectSprites[i] = Sprite.create(2, null, colors);
            effectState[i][0] = -1;
            effectState[i][1] = -1;
            effectState[i][2] = -1;
            effectState[i][3] = -1;
            effectState[i][4] = -1;
            effectState[i][5] = -1;
        }
    }


    private static final void clearEffects() {
        effectTimer = 0L;
        effectCount = 0;
        for (int i = 0; i < 20; i++) {
            effectState[i][0] = -1;
            effectState[i][1] = -1;
            effectState[i][2] = -1;
            effectState[i][3] = -1;
            effectState[i][4] = -1;
            effectState[i][5] = -1;
        }
    }


    private static final void ensureEffects(int target) {
        if (target == effectCount) {
            return;
        }
        for (int i = 0; i < target; i++) {
            if (target == effectCount) {
                return;
            }
            if (effectCount > target)
                removeEffect(i);
            else
                spawnEffect();
        }
    }


    private static final boolean spawnEffect() {
        if (effectCount == 20) {
            return false;
        }
        for (int i = 0; i < 20; i++) {
            if (effectState[i][0] == -1)
                return spawnEffectAt(i);
        }
        return false;
    }


    private static final boolean spawnEffectAt(int slot) {
        int lastOpen = findLastOccupiedCell();
        int tries = -1;
        boolean ok;
        // Up to lastOpen + 1 random tiles are tried until one places. When lastOpen is -1 the loop
        // does not run and false is returned.
        for (ok = false; !ok && tries < lastOpen;
             ok = placeEffect(slot, randomInRange(0, lastOpen)),
                     tries++) {}
        return ok;
    }


    private static final boolean placeEffect(int slot, int tile) {
        if (buildingTypes[tile] == 0) {
            return false;
        }
        if (effectState[slot][0] != -1) {
            return false;
        }
        byte x = cellX[tile];
        byte y = cellY[tile];
        // The effect starts on the first walkable neighbour in the order up, down, left, right,
        // never on the tile itself. If none is walkable, placement fails.
        if (isWalkable(x, y - 1)) {
            y--;
        } else if (isWalkable(x, y + 1)) {
            y++;
        } else if (isWalkable(x - 1, y)) {
            x--;
        } else {
            if (!isWalkable(x + 1, y))
                return false;
            x++;
        }
        effectState[slot][2] = x;
        effectState[slot][3] = y;
        effectState[slot][4] = 0;
        effectState[slot][5] = 0;
        effectState[slot][1] = 0;
        int kind = randomInRange(0, 3);
        // Kind 3 can only be chosen while freeFlags is positive.
        if (freeFlags <= 0)
            kind = randomInRange(0, 2);
        switch (kind) {
            case 0:
                effectState[slot][0] = 0;
                effectSprites[slot].setSequence(0);
                break;
            case 1:
                effectState[slot][0] = 1;
                effectSprites[slot].setSequence(10);
                break;
            case 2:
                effectState[slot][0] = 2;
                effectSprites[slot].setSequence(24);
                break;
            case 3:
                effectState[slot][0] = 3;
                effectSprites[slot].setSequence(8);
                break;
        }
        effectSprites[slot].start();
        effectCount++;
        return true;
    }


    private static final void removeEffect(int slot) {
        if (effectState[slot][0] == -1) {
            return;
        }
        effectState[slot][0] = -1;
        effectState[slot][2] = -1;
        effectState[slot][3] = -1;
        effectState[slot][4] = -1;
        effectState[slot][5] = -1;
        effectState[slot][1] = -1;
        effectCount--;
    }


    private static final void updateEffectPhase() {
        cullEffects();
        // Target effect counts are 2, 5, 10, 15 and 20 for difficulty 0 through 4. Twenty is the
        // pool size. At difficulty 0 with no cityPopulation, all effects are removed. Other levels leave
        // the count unchanged.
        switch (highestTier) {
            case 0:
                if (cityPopulation > 0) {
                    ensureEffects(2);
                    return;
                }
                removeAllEffects();
                return;
            case 1:
                ensureEffects(5);
                return;
            case 2:
                ensureEffects(10);
                return;
            case 3:
                ensureEffects(15);
                return;
            case 4:
                ensureEffects(20);
                return;
        }
    }


    private static final void cullEffects() {
        for (int i = 0; i < 20; i++) {
            if (effectState[i][0] != -1) {
                int px = effectState[i][4] + effectState[i][2] * 16 + offsetX;
                int py = effectState[i][5] + effectState[i][3] * 16 + offsetY + BORDER_TOP;
                // An effect whose cell and offset put it fully outside the 132x176 screen is
                // removed. Setting i to 20 ends the loop, so at most one effect is culled per
                // call.
                if (px + 16 < 0 || py + 16 < 0 || py > 176 || px > 132) {
                    removeEffect(i);
                    i = 20;
                }
            }
        }
    }


    private static final void removeAllEffects() {
        for (int i = 0; i < 20; i++)
            removeEffect(i);
    }


    private static final void tickEffects(long time) {
        if (effectCount == 0) {
            return;
        }
        effectTimer += time;
        // A step runs once more than 100 ms has built up, and leftover time is discarded.
        if (effectTimer > 100L) {
            effectTimer = 0L;
            for (int i = 0; i < 20; i++) {
                // Free slots hold -1 coordinates, which fail isWalkable, so removeEffect is called
                // and returns at once.
                if (!isWalkable(effectState[i][2], effectState[i][3])) {
                    removeEffect(i);
                } else if (effectState[i][1] != 0) {
                    moveEffect(i);
                } else {
                    chooseEffectDirection(i);
                }
            }
        }
    }


    private static final void moveEffect(int slot) {
        short[] pos;
        addClipRect((pos = effectSprites[slot].bounds)[0], pos[1]
                - BORDER_TOP, pos[2], pos[3]);
        switch (effectState[slot][1]) {
            case 1:
                // The offset moves one pixel per step. At ±16 the cell coordinate changes and the
                // effect goes idle, so crossing one cell takes 16 steps, at least 1.6 seconds.
                effectState[slot][5] = (byte)(effectState[slot][5] - 1);
                if (effectState[slot][5] <= -16) {
                    effectState[slot][3] = (byte)(effectState[slot][3] - 1);
                    effectState[slot][5] = 0;
                    effectState[slot][1] = 0;
                    return;
                }
                break;
            case 2:
                effectState[slot][4] = (byte)(effectState[slot][4] + 1);
                if (effectState[slot][4] >= 16) {
                    effectState[slot][2] = (byte)(effectState[slot][2] + 1);
                    effectState[slot][4] = 0;
                    effectState[slot][1] = 0;
                    return;
                }
                break;
            case 4:
                effectState[slot][5] = (byte)(effectState[slot][5] + 1);
                if (effectState[slot][5] >= 16) {
                    effectState[slot][3] = (byte)(effectState[slot][3] + 1);
                    effectState[slot][5] = 0;
                    effectState[slot][1] = 0;
                    return;
                }
                break;
            case 8:
                effectState[slot][4] = (byte)(effectState[slot][4] - 1);
                if (effectState[slot][4] <= -16) {
                    effectState[slot][2] = (byte)(effectState[slot][2] - 1);
                    effectState[slot][4] = 0;
                    effectState[slot][1] = 0;
                    return;
                }
                break;
        }
    }


    private static final void chooseEffectDirection(int slot) {
        if (effectState[slot][1] != 0) {
            return;
        }
        byte x = effectState[slot][2];
        byte y = effectState[slot][3];
        // direction bits: 1 up, 2 right, 4 down, 8 left
        byte dirs = 0;
        if (isWalkable(x, y - 1))
            dirs = 1;
        if (isWalkable(x, y + 1))
            dirs = (byte)(dirs | 0x4);
        if (isWalkable(x - 1, y))
            dirs = (byte)(dirs | 0x8);
        if (isWalkable(x + 1, y))
            dirs = (byte)(dirs | 0x2);
        if (dirs == 0) {
            removeEffect(slot);
            return;
        }
        // A pick of 0, or a direction not present in dirs, leaves the direction at 0 and the
        // effect waits until the next step.
        int pick = randomInRange(0, 4);
        effectState[slot][1] = 0;
        short[] pos;
        addClipRect((pos = effectSprites[slot].bounds)[0], pos[1]
                - BORDER_TOP, pos[2], pos[3]);
        switch (pick) {
            case 1:
                if ((dirs & 0x1) != 0) {
                    effectState[slot][1] = 1;
                    switch (effectState[slot][0]) {
                        case 0:
                            effectSprites[slot].setSequence(1);
                            break;
                        case 1:
                            effectSprites[slot].setSequence(11);
                            break;
                        case 3:
                            effectSprites[slot].setSequence(17);
                            break;
                    }
                }
                break;
            case 2:
                if ((dirs & 0x4) != 0) {
                    effectState[slot][1] = 4;
                    switch (effectState[slot][0]) {
                        case 0:
                            effectSprites[slot].setSequence(0);
                            break;
                        case 1:
                            effectSprites[slot].setSequence(10);
                            break;
                        case 3:
                            effectSprites[slot].setSequence(8);
                            break;
                    }
                }
                break;
            case 3:
                if ((dirs & 0x8) != 0) {
                    effectState[slot][1] = 8;
                    switch (effectState[slot][0]) {
                        case 0:
                            effectSprites[slot].setSequence(0);
                            break;
                        case 1:
                            effectSprites[slot].setSequence(10);
                            break;
                        case 2:
                            effectSprites[slot].setSequence(14);
                            break;
                        case 3:
                            effectSprites[slot].setSequence(8);
                            break;
                    }
                }
                break;
            case 4:
                if ((dirs & 0x2) != 0) {
                    effectState[slot][1] = 2;
                    switch (effectState[slot][0]) {
                        case 0:
                            effectSprites[slot].setSequence(0);
                            break;
                        case 1:
                            effectSprites[slot].setSequence(10);
                            break;
                        case 2:
                            effectSprites[slot].setSequence(24);
                            break;
                        case 3:
                            effectSprites[slot].setSequence(8);
                            break;
                    }
                }
                break;
        }
        effectSprites[slot].start();
        effectState[slot][4] = 0;
        effectState[slot][5] = 0;
    }


    private static final void updateEffectAnim(long time) {
        for (int slot = 0; slot < 20; slot++) {
            // Column 2 is -1 exactly when the slot is free, so it serves as the occupied test
            // here.
            if (effectState[slot][2] != -1) {
                if (effectSprites[slot].update(time)) {
                    short[] pos;
                    addClipRect((pos = effectSprites[slot].bounds)[0], pos[1]
                            - BORDER_TOP, pos[2], pos[3]);
                }
            }
        }
    }


    private static final void paintEffects(Graphics graphics) {
        for (int slot = 0; slot < 20; slot++) {
            byte x = effectState[slot][2];
            byte y = effectState[slot][3];
            byte dx = effectState[slot][4];
            byte dy = effectState[slot][5];
            if (x != -1) {
                effectSprites[slot].draw(graphics, dx + x * 16 + offsetX, dy + y * 16 + offsetY + BORDER_TOP);
            }
        }
    }

    /**
     * Height of the strip above the play area. Rectangles passed to addClipRect use draw y minus
     * this value.
     */
    public static final int BORDER_TOP = 12;


    private static final void initBubbles() {
        bubbleX = new int[6];
        bubbleY = new int[6];
        bubbleSpeed = new byte[6];
        bubbleSprites = new Sprite[6];
        for (int i = 0; i < 6; i++) {
            // Random start in the left half of the map, on even pixels. With mapWidthInPixels 160 the
            // modulus is 40, giving x from 0 to 78. mapWidthInPixels and mapPixelH must be at least 4, or
            // the modulus is zero and % throws.
            bubbleX[i] = (Math.abs(random.nextInt()) % (mapWidthInPixels >> 2)) << 1;
            bubbleY[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2)) << 1;
            bubbleSpeed[i] = (byte) ((Math.abs(random.nextInt()) % 4) + 1);
            bubbleSprites[i] = Sprite.create(2, null, null);
            bubbleSprites[i].setSequence(7);
            bubbleSprites[i].start();
        }
        bubbleTimer = 0L;
    }


    private static final void drawBubbles(Graphics g) {
        for (int i = 0; i < 6; i++) {
            int nX = bubbleX[i] + offsetX;
            int nY = bubbleY[i] + offsetY;
            bubbleSprites[i].draw(g, nX, nY);
            // The rectangle is widened by twice the per-step speed and doubled in height. A 10 px
            // wide bubble at speed 3 covers 16 px.
            addClipRect(
                nX,
                nY - BORDER_TOP,
                bubbleSprites[i].bounds[2] + (bubbleSpeed[i] << 1),
                bubbleSprites[i].bounds[3] * 2
            );
        }
    }


    private static final void updateBubbles(long dt) {
        bubbleTimer += dt;
        // Fixed 100 ms step. There is at most one step per call, and the remainder stays in
        // bubbleTimer so later calls catch up. Sprite animation still gets the full dt.
        if (bubbleTimer > 100) {
            for (int i = 0; i < 6; i++) {
                bubbleSprites[i].update(dt);
                bubbleX[i] = bubbleX[i] + bubbleSpeed[i];
                bubbleY[i] = bubbleY[i] - bubbleSpeed[i];

                // A bubble leaving the right edge restarts one sprite width left of x 0 and slides
                // back in. One leaving the top, above BORDER_TOP, restarts at the map bottom.
                if (bubbleX[i] >= mapWidthInPixels) {
                    bubbleX[i] = -bubbleSprites[i].bounds[2];
                }

                if (bubbleY[i] <= (-bubbleSprites[i].bounds[3]) + BORDER_TOP) {
                    bubbleY[i] = mapPixelH;
                }
            }
            bubbleTimer -= 100;
        }
    }


    private static final void initMapClouds() {
        mapCloudX = new int[8];
        mapCloudY = new int[8];
        mapCloudSpeed = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Multiples of 4 across the whole map: with mapWidthInPixels 160, x ranges from 0 to 156.
            mapCloudX[i] = (Math.abs(random.nextInt()) % (mapWidthInPixels >> 2)) << 2;
            mapCloudY[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2)) << 2;
            mapCloudSpeed[i] = (byte) ((Math.abs(random.nextInt()) % 2) + 1);
        }
        mapCloudSprite = Sprite.create(2, null, null);
        mapCloudSprite.setSequence(13);
        mapCloudTimer = 0L;
    }


    private static final void drawMapClouds(Graphics g) {
        for (int i = 0; i < 8; i++) {
            int nX = mapCloudX[i] + offsetX;
            int nY = mapCloudY[i] + offsetY;
            mapCloudSprite.draw(g, nX, nY);
            addClipRect(
                nX,
                nY - BORDER_TOP,
                mapCloudSprite.bounds[2] + (mapCloudSpeed[i] << 1),
                mapCloudSprite.bounds[3] * 2
            );
        }
    }


    private static final void updateMapClouds(long dt) {
        mapCloudTimer += dt;
        // Same fixed-step scheme as the bubbles, with a 500 ms step. Enemies drift up and left by
        // 1 or 2 px per step.
        if (mapCloudTimer > 500) {
            for (int i = 0; i < 8; i++) {
                mapCloudX[i] = mapCloudX[i] - mapCloudSpeed[i];
                mapCloudY[i] = mapCloudY[i] - mapCloudSpeed[i];
                if (mapCloudX[i] <= (-mapCloudSprite.bounds[2])) {
                    mapCloudX[i] = mapWidthInPixels;
                }
                if (mapCloudY[i] <= (-mapCloudSprite.bounds[3]) + BORDER_TOP) {
                    mapCloudY[i] = mapPixelH;
                }
            }
            mapCloudTimer -= 500;
        }
    }


    private static final void initBlocks() {
        int count = 0;
        for (int tx = 0; tx < mapWidth; tx++) {
            for (int ty = 0; ty < mapHeight; ty++) {
                short id;
                // The first pass only counts cells of id -20, so the arrays can be sized exactly.
                // The second pass must walk the same column-major order so idx ends equal to
                // count. No matching cell gives empty arrays, and drawBlocks and updateBlocks then
                // do nothing.
                if ((id = getTile(tx, ty)) == -20) {
                    count++;
                }
            }
        }
        blockCellX = new byte[count];
        blockCellY = new byte[count];

        blockSprites = new Sprite[count];
        int idx = 0;
        for (int tx2 = 0; tx2 < mapWidth; tx2++) {
            for (int ty2 = 0; ty2 < mapHeight; ty2++) {
                short id2;
                if ((id2 = getTile(tx2, ty2)) == -20) {

                    blockCellX[idx] = (byte) tx2;
                    blockCellY[idx] = (byte) ty2;
                    blockSprites[idx] = Sprite.create(2, null, null);
                    blockSprites[idx].setSequence(22);
                    blockSprites[idx].start();
                    idx++;
                }
            }
        }
    }


    private static final void drawBlocks(Graphics g) {

        for (int i = 0; i < blockCellX.length; i++) {
            int nX = (blockCellX[i] * 16) + offsetX;
            int nY = (blockCellY[i] * 16) + offsetY;
            // Sprites draw BORDER_TOP lower and 3 px right of the cell corner. The clip rectangle
            // takes the y without BORDER_TOP, the same draw-minus-border rule the bubbles and
            // enemies follow.
            blockSprites[i].draw(g, nX + 3, nY + BORDER_TOP);
            addClipRect(nX + 3, nY,
                blockSprites[i].bounds[2], blockSprites[i].bounds[3]
            );
        }
    }


    private static final void updateBlocks(long dt) {
        for (int i = 0; i < blockCellX.length; i++) {
            blockSprites[i].update(dt);
        }
    }


    public static final void startTitle() {
        // The title uses a 132 by 176 screen with a 12 px top border. Phase 1 scrolls until
        // offsetY reaches scrollTarget.
        setViewport(0, 0, 132, 176, 0, 12);
        resetScroll();
        titlePhase = 1;
        scrollTarget = -48;
        titleBlinkCounter = 0;
    }


    public static final void initTitleSprites() {
        cloudSprite = Sprite.create(2, null, null);
        cloudSprite.setSequence(13);
        cloudX = new int[5];
        cloudY = new int[5];
        for (int i = 0; i < 5; i++) {
            // Clouds start on multiples of 4 and stack upward from the map bottom, one sprite
            // height apart.
            cloudX[i] = (Math.abs(random.nextInt()) % (mapPixelWidth >> 2)) << 2;
            cloudY[i] = mapPixelHeight - i * cloudSprite.bounds[3];
        }
        firstTitleBubbleSprite = Sprite.create(2, null, null);
        firstTitleBubbleSprite.setSequence(7);
        firstTitleBubbleSprite.start();
        secondTitleBubbleSprite = Sprite.create(2, null, null);
        secondTitleBubbleSprite.setSequence(7);
        secondTitleBubbleSprite.start();
        logoSprite = Sprite.create(2, null, null);
        logoSprite.setSequence(20);
        logoSprite.start();
        logoSprite.start();
        logoSpriteX = 132;
        logoSpriteY = 88;
        firstTitleBubbleX = -firstTitleBubbleSprite.bounds[2];
        firstTitleBubbleY = 88;
        secondTitleBubbleX = -secondTitleBubbleSprite.bounds[2];
        secondTitleBubbleY = (176 >> 1) - secondTitleBubbleSprite.bounds[3] - (secondTitleBubbleSprite.bounds[3] >> 1);
    }


    public static final void initTitleMap() {
        loadTileMap(1, 0);
        mapWidthInPixels = mapWidth * 16;
        mapPixelH = mapHeight * 16;
        // center a map that is smaller than the screen
        if (mapWidthInPixels < 132) {
            offsetX = (132 - mapWidthInPixels) / 2;
        }
        if (mapPixelH < 176) {
            offsetY = (176 - mapPixelH) / 2;
        }
    }


    public static final void loadTitleImages() {
        try {
            titleScreenTitleImage = Image.createImage("/L09");
            logoImage = Image.createImage("/L01");
            splashImage = Image.createImage("/C.png");
            return;
        } catch (Exception exception) {
            return;
        }
    }


    public static final void initScrollBounds() {
        mapPixelWidth = mapWidth << 4;
        mapPixelHeight = mapHeight << 4;
        // The view starts centred horizontally and aligned to the map bottom. A 320 px wide map
        // gives scrollStartX 94 and offsetX -94.
        scrollStartX = (mapPixelWidth - 132) >> 1;
        scrollStartY = mapPixelHeight - 176;

        offsetY = -scrollStartY;

        offsetX = -scrollStartX;
        // Must run after startTitle sets scrollTarget. A 480 px tall map gives scrollStartY 304,
        // and (304 - 48) / 4 = 64 updates per text page.
        stepDelay = (scrollStartY + scrollTarget) / 4;

        slideX = 132;
        stepTimer = 0;
        // Pages 277 to 280 are shown, four in all, since paintTitleScreen and updateTitleScreen stop at
        // 281.
        slideTextId = 277;
    }


    public static final void releaseTitleImages() {
        splashImage = null;
        cloudX = null;
        cloudY = null;
        cloudSprite = null;
        firstTitleBubbleSprite = null;
        logoSprite = null;
        titleScreenTitleImage = null;
        logoImage = null;
        resetMap();
        releaseBuffer();
        releaseBuffer();
    }


    public static final void paintTitleScreen(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // titlePhase is the title phase: 0 is the splash, positive scrolls up the map, -1 is the
        // settled title, and -2 or below is a white flash.
        if (titlePhase == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(
                splashImage, (132 - splashImage.getWidth()) / 2,
                (166 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT
            );
            backButtonIcon = null;
            drawBackButton(g);
            statusMessageId = 292;
            drawStatusBar(g);
            return;
        }
        renderFrame(g);
        if (titlePhase <= -2) {
            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            return;
        }
        if (titlePhase == -1) {
            g.setClip(0, 0, 132, 176);
            g.drawImage(
                logoImage, 66 + (logoImage.getWidth() >> 2),
                44 - (titleScreenTitleImage.getHeight() >> 1) - (logoImage.getHeight() / 3),
                Graphics.TOP | Graphics.RIGHT
            );
            g.drawImage(
                titleScreenTitleImage, 66, 44,
                Graphics.HCENTER | Graphics.TOP
            );
            logoSprite.draw(g, logoSpriteX, logoSpriteY);
            firstTitleBubbleSprite.draw(g, firstTitleBubbleX, firstTitleBubbleY);
            secondTitleBubbleSprite.draw(g, secondTitleBubbleX, secondTitleBubbleY);
            return;
        }
        g.setClip(0, 0, 132, 176);
        for (int i = 0; i < 5; i++) {
            int nX = cloudX[i];
            int nY = cloudY[i] + offsetY;
            cloudSprite.draw(g, nX, nY);
        }


        g.setColor(16774591);
        g.fillRect(0, 131, 132, 45);
        g.setColor(6055548);
        g.fillRect(0, 129, 132, 2);
        if (slideTextId < 281) {
            drawWrappedText(g, slideTextId, slideX, 131, 132, 45, 0, Graphics.TOP | Graphics.HCENTER);
        }

        // titleBlinkCounter cycles from 0 to 19, so this line shows for 10 of every 20 updates.
        if (titleBlinkCounter < 10 && titlePhase != -1) {
            drawTextLine(g, 256, 132, 174, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }


    public static final void updateTitleScreen(long dt) {
        if (titlePhase == 0) {
            if (!awaitingTitleKey) {
                titlePhase = 1;
                playMusic("/s01");
            }
            return;
        }
        // From -5 the flash branch runs four updates before the phase reaches -1. Each of them
        // forces a full repaint.
        if (titlePhase <= -2) {
            titlePhase++;
            requestRedraw();
            flushScroll();
            addClipRect(0, 0, 132, 176);
            return;
        }
        titleBlinkCounter = (titleBlinkCounter + 1) % 20;
        // Still scrolling. Event 4 jumps straight to the flash and places offsetY 5 past
        // scrollTarget.
        if (offsetY < scrollTarget && titlePhase > -1) {
            for (int i = 0; i < eventCount; i++) {
                switch (commandEvents[i]) {
                    case 4:
                        titlePhase = (byte) (-5);
                        offsetY = scrollTarget - titlePhase;
                        break;
                    default:
                        break;
                }
            }
            nudgeView(0, -titlePhase);
        } else {
            // During the flash nothing below runs.
            if (titlePhase < -1) {
                return;
            }
            // The first arrival at -1 repaints the whole screen once. Later updates only add the
            // rectangles below.
            if (titlePhase != -1) {
                requestRedraw();
                flushScroll();
                addClipRect(0, 0, 132, 176);
            }
            titlePhase = -1;

        }

        for (int i2 = 0; i2 < 5; i2++) {
            // Clouds drift 1 px left per update and re-enter at the right screen edge. Their x
            // ignores offsetX, as in paintTitleScreen.
            cloudX[i2] = cloudX[i2] - 1;
            if (cloudX[i2] <= (-cloudSprite.bounds[2])) {
                cloudX[i2] = 132;
            }
        }
        if (titlePhase == -1) {
            // Mirrors the drawing in paintTitleScreen. The logo is anchored TOP|RIGHT at 66 plus a
            // quarter of its width, so a 40 px logo spans x 36 to 76.
            addClipRect(
                66 + (logoImage.getWidth() >> 2) - (logoImage.getWidth()),
                44 - (titleScreenTitleImage.getHeight() >> 1) - (logoImage.getHeight() / 3),
                logoImage.getWidth(),
                logoImage.getHeight()
            );
            addClipRect(
                66 - (titleScreenTitleImage.getWidth() >> 1),
                44,
                titleScreenTitleImage.getWidth(),
                titleScreenTitleImage.getHeight()
            );
            addClipRect(logoSprite.bounds[0], logoSprite.bounds[1], logoSprite.bounds[2], logoSprite.bounds[3]);
            addClipRect(
                firstTitleBubbleSprite.bounds[0],
                firstTitleBubbleSprite.bounds[1],
                firstTitleBubbleSprite.bounds[2],
                firstTitleBubbleSprite.bounds[3]
            );
            addClipRect(secondTitleBubbleSprite.bounds[0], secondTitleBubbleSprite.bounds[1], secondTitleBubbleSprite.bounds[2], secondTitleBubbleSprite.bounds[3]);

            logoSprite.update(dt);
            firstTitleBubbleSprite.update(dt);
            secondTitleBubbleSprite.update(dt);
            logoSpriteX -= 2;
            logoSpriteY -= 2;
            if ((logoSpriteX <= (-logoSprite.bounds[2])) && (logoSpriteY <= (-logoSprite.bounds[3]))) {
                // Resetting to 396,352, three screen widths and two heights away, keeps it off
                // screen for 132 updates at 2 px each before it re-enters.
                logoSpriteX = 396;
                logoSpriteY = 352;
            }
            firstTitleBubbleX += 2;
            firstTitleBubbleY -= 2;
            if ((firstTitleBubbleX >= 132) && (firstTitleBubbleY <= (-firstTitleBubbleSprite.bounds[3]))) {
                // Restarts two screen widths further left than its first entry, at the same y of
                // 352.
                firstTitleBubbleX = (-firstTitleBubbleSprite.bounds[2]) - 264;
                firstTitleBubbleY = 352;
            }
            secondTitleBubbleX += 2;
            secondTitleBubbleY -= 2;
            if ((secondTitleBubbleX >= 132) && (secondTitleBubbleY <= (-secondTitleBubbleSprite.bounds[3]))) {
                secondTitleBubbleX = (-(secondTitleBubbleSprite.bounds[2] << 1)) - 264;
                secondTitleBubbleY = 352 + secondTitleBubbleSprite.bounds[3];
            }
        }
        // Input runs only once the title has settled. An open submenu takes priority over
        // processEvents, and otherwise timer handling runs.
        if (titlePhase == -1) {
            if (helpScreenOpen) {

                updateSubMenu(dt);
            } else if (aboutBoxOpen) {

                handleAboutInput(dt);
            } else {

                updateSceneMenu(dt);
                addElapsed(dt);
            }
        }

        // In the title phase titlePhase is -1, so stepTimer falls on every update and never
        // reaches a positive stepDelay. Text pages advance only while scrolling in phase 1.
        stepTimer += titlePhase;
        // Halving slides text toward x 0: 132 becomes 66, 33, 16, 8, 4, 2, 1, 0. -132 stops at -1,
        // because the shift keeps the sign.
        slideX >>= 1;
        if (stepTimer >= stepDelay) {
            stepTimer = 0;
            slideTextId++;
            if (slideTextId < 281) {

                slideX = (-132);
                // alternate the slide-in side of each text page
                if (slideDirection == 1) {
                    slideX = 132;
                    slideDirection = 0;
                } else {
                    slideX = (-132);
                    slideDirection = 1;
                }
            }
        }
        flushScroll();
        // Events are cleared only here. The earlier returns leave them queued for the next update.
        eventCount = 0;
    }


    public static final void initEndingScroll() {
        initBuffers();
        setViewport(0, 0, 132, 176, 0, 12);
        scrollState = 1;

        // endingScrollTarget is the offsetY at which updateEnding stops scrolling. scrollState drives
        // nudgeView until then and becomes -1 afterward.
        endingScrollTarget = (-32);
        shakeOffsetX = 1;
        shakeOffsetX = (byte) (-1);
        loadPageStrings(4);
        delayCounter = 0;
    }


    public static final void releaseEnding() {
        // leaveEnding runs first, while the ending fields are still set.
        clearPopup();
        releaseBuffer();
        releaseBuffer();
        endingLeftFlyerSprite = null;
        endingHeroSprite = null;
        endingHeroAltPoseSprite = null;
        endingGatherFlyerSprite = null;
        endingFlyerX = null;
        endingFlyerY = null;
        glowImage = null;
        endingRightFlyerSprite = null;
        transitionScene = null;
        endingCloudSprite = null;
        bugSprite = null;
        noteSprite = null;
        endingCloudX = null;
        endingCloudY = null;
        bugSpriteX = null;
        bugSpriteY = null;
        resetMap();
    }


    public static final void prepareEndingMap() {
        tileImageColors = null;
        loadTileMap(2, 0);
    }


    /**
     * Requires loadEndingSprites and loadEndingExtras first, since it reads hero, flyer, cloud and
     * spark sprite sizes. The map is centred horizontally and bottom-aligned, and the hero is
     * centred on the 132 by 176 screen.
     */
    public static final void initEndingLayout() {
        endingSceneIndex = 0;
        delayCounter = 0;
        mapWidthPx = mapWidth * 16;
        mapHeightPx = mapHeight * 16;
        offsetX = -(mapWidthPx - 132 >> 1);
        offsetY = -(mapHeightPx - 176);
        endingHeroX = 66 - (endingHeroSprite.bounds[2] >> 1);
        endingHeroY = 88 - (endingHeroSprite.bounds[3] >> 1);
        // three flyers start off the left edge, three off the right edge
        endingFlyerX = new int[6];
        endingFlyerY = new int[6];
        endingFlyerX[0] = -endingLeftFlyerSprite.bounds[2];
        endingFlyerY[0] = 44 + endingLeftFlyerSprite.bounds[3];
        endingFlyerX[1] = -endingLeftFlyerSprite.bounds[2];
        endingFlyerY[1] = 22 + (endingLeftFlyerSprite.bounds[3] << 1);
        endingFlyerX[2] = -endingLeftFlyerSprite.bounds[2];
        endingFlyerY[2] = 66;
        endingFlyerX[3] = 132;
        endingFlyerY[3] = 44 + endingLeftFlyerSprite.bounds[3];
        endingFlyerX[4] = 132;
        endingFlyerY[4] = 22 + (endingLeftFlyerSprite.bounds[3] << 1);
        endingFlyerX[5] = 132;
        endingFlyerY[5] = 66;
        endingCloudX = new int[6];
        endingCloudY = new int[6];
        for (int i = 0; i < 6; i++) {
            endingCloudX[i] = (Math.abs(random.nextInt()) % (mapWidthPx >> 2)) << 2;
            endingCloudY[i] = mapHeightPx - i * endingCloudSprite.bounds[3];
        }
        bugSpriteX = new int[14];
        bugSpriteY = new int[14];
        for (int i = 0; i < 14; i++) {
            bugSpriteX[i] = (Math.abs(random.nextInt()) % (mapWidthPx >> 2)) << 2;
            bugSpriteY[i] = mapHeightPx - i * bugSprite.bounds[3];
        }
    }


    public static final void loadEndingSprites() {
        endingLeftFlyerSprite = Sprite.create(2, null, null);
        endingRightFlyerSprite = Sprite.create(2, null, null);
        endingRightFlyerSprite.setSequence(14);
        endingRightFlyerSprite.start();
        endingLeftFlyerSprite.setSequence(24);
        endingLeftFlyerSprite.start();
        endingHeroSprite = Sprite.create(2, null, null);
        endingHeroSprite.setSequence(17);
        endingHeroSprite.start();
        endingHeroAltPoseSprite = Sprite.create(2, null, null);
        endingHeroAltPoseSprite.setSequence(8);
        endingHeroAltPoseSprite.start();
        endingGatherFlyerSprite = Sprite.create(2, null, null);
        endingGatherFlyerSprite.setSequence(10);
        endingGatherFlyerSprite.start();
        glowImage = loadFrame((short) 25355, (byte) -1, null);
        try {
            jumpImage = Image.createImage("/J.png");
        } catch (IOException exception) {
        }
        initPopup();
    }


    public static final void loadEndingExtras() {
        Object spare = null;
        short[] colors = new short[1];
        transitionScene = Sprite.create(2, null, null);
        transitionScene.setSequence(5);
        transitionScene.start();
        endingCloudSprite = Sprite.create(2, null, null);
        endingCloudSprite.setSequence(13);
        bugSprite = Sprite.create(2, null, null);
        bugSprite.setSequence(7);
        bugSprite.start();
        colors[0] = 256;
        noteSprite = Sprite.create(2, null, colors);
        noteSprite.setSequence(16);
        noteSprite.start();
    }


    public static final void paintEnding(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // Stacks six columns starting at endingHeroY, then draws the alternate pose two of its heights
        // below the top of the last column. The x is half of endingHeroX.
        if (popupRoundsLeft == 0 && endingSceneIndex == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            int y = 0;
            for (int i = 0; i < 6; i++) {
                y = i * endingGatherFlyerSprite.bounds[3];
                endingGatherFlyerSprite.draw(g, endingHeroX >> 1, y + endingHeroY);
            }
            int altY = y + (endingHeroAltPoseSprite.bounds[3] << 1);
            endingHeroAltPoseSprite.draw(g, endingHeroX >> 1, altY + endingHeroY);
            drawWrappedText(g, 309, 0, 88, 132, 88, 0, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        renderFrame(g);
        if (jumpImage != null) {
            g.drawImage(jumpImage, 66 - (jumpImage.getWidth() >> 1), offsetY - endingScrollTarget + 25, Graphics.TOP | Graphics.LEFT);
            noteSprite.draw(g, 66 - (jumpImage.getWidth() >> 1) - 4, offsetY - endingScrollTarget + 25 - noteSprite.bounds[3] + 4);
            noteSprite.draw(g, 66 + (jumpImage.getWidth() >> 1) - 4 - (noteSprite.bounds[2] >> 1),
                    offsetY - endingScrollTarget + 25 - noteSprite.bounds[3] + 4);
        }
        noteSprite.draw(g, 33 - (noteSprite.bounds[2] >> 1), offsetY - endingScrollTarget + 30);
        noteSprite.draw(g, 99 - (noteSprite.bounds[2] >> 1), offsetY - endingScrollTarget + 30);
        // scrollState -1 means the ending scroll has finished. endingSceneIndex then picks the scene: 0
        // to 2 are sprite groups, 3 is a text page, and anything higher is the finale.
        if (scrollState == -1) {
            g.setClip(0, 0, 132, 176);
            if (endingSceneIndex == 0) {
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        endingLeftFlyerSprite.draw(g, endingFlyerX[i], endingFlyerY[i]);
                    } else {
                        endingRightFlyerSprite.draw(g, endingFlyerX[i], endingFlyerY[i]);
                    }
                }
            } else if (endingSceneIndex == 1) {
                for (int i = 0; i < 6; i++) {
                    transitionScene.draw(g, endingFlyerX[i], endingFlyerY[i]);
                }
            } else if (endingSceneIndex == 2) {
                for (int i = 0; i < 6; i++) {
                    endingGatherFlyerSprite.draw(g, endingFlyerX[i], endingFlyerY[i]);
                }
            } else if (endingSceneIndex == 3) {
                g.setColor(16777215);
                g.fillRect(0, 0, 132, 176);
                drawWrappedText(g, 308, 0, 88, 132, 88, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                paintPopup(g);
            }
            if (endingSceneIndex < 3) {
                // The caption and the alternate pose show only in scene 0, while delayCounter is
                // between 1 and 799.
                if (endingSceneIndex == 0 && delayCounter < 800 && delayCounter != 0) {
                    g.drawImage(glowImage, endingHeroX + (endingHeroAltPoseSprite.bounds[2] >> 1) - (glowImage.getWidth() >> 1), endingHeroY,
                            Graphics.BOTTOM | Graphics.LEFT);
                    endingHeroAltPoseSprite.draw(g, endingHeroX, endingHeroY);
                } else {
                    endingHeroSprite.draw(g, endingHeroX, endingHeroY);
                }
            }
            // This phase asks for a redraw on every paint.
            requestRedraw();
            return;
        }
        endingHeroSprite.draw(g, endingHeroX, endingHeroY);
        for (int i = 0; i < 6; i++) {
            endingCloudSprite.draw(g, endingCloudX[i], endingCloudY[i] + offsetY);
        }
        for (int i = 0; i < 14; i++) {
            bugSprite.draw(g, bugSpriteX[i], bugSpriteY[i] + offsetY);
        }
    }


    public static final void updateEnding(long dt) {
        // Scrolls until offsetY reaches endingScrollTarget. After that scrollState is -1 and paintEnding
        // switches to the scene view; only initEndingScroll sets it back to 1.
        if (offsetY < endingScrollTarget && scrollState != -1) {
            nudgeView(0, -scrollState);
        } else {
            scrollState = -1;
        }
        advanceScene(dt);
        animateBackdrop(dt);
        flushScroll();
    }


    public static final void advanceScene(long delta) {
        // While an override is set, only the alternate animation advances, and the intro phases
        // are frozen.
        if (scrollState != -1) {
            endingHeroSprite.update(delta);
            return;
        }
        if (endingSceneIndex == 0) {
            // Slide the intro pieces into place
            endingLeftFlyerSprite.update(delta);
            endingRightFlyerSprite.update(delta);
            if (endingFlyerX[0] < 33) {
                endingFlyerX[0]++;
            }
            if (endingFlyerX[1] < 44) {
                endingFlyerX[1]++;
            }
            if (endingFlyerX[2] < 16) {
                endingFlyerX[2]++;
            }
            // Pieces 3 to 5 slide left until their right edge, using the animation width, reaches
            // 99, 88 or 116.
            if (endingFlyerX[3] > 99 - endingLeftFlyerSprite.bounds[2]) {
                endingFlyerX[3]--;
            }
            if (endingFlyerX[4] > 88 - endingLeftFlyerSprite.bounds[2]) {
                endingFlyerX[4]--;
            }
            if (endingFlyerX[5] > 116 - endingLeftFlyerSprite.bounds[2]) {
                endingFlyerX[5]--;
            }
            // Only pieces 0 and 1 arriving starts the 800 ms hold. The rest may still be sliding.
            if (endingFlyerX[0] >= 33 && endingFlyerX[1] >= 44) {
                delayCounter = (int) (delayCounter + delta);
                if (delayCounter > 800) {
                    endingSceneIndex = 1;
                    delayCounter = 0;
                    return;
                }
            }
        } else if (endingSceneIndex == 1) {
            delayCounter = (int) (delayCounter + delta);
            transitionScene.update(delta);
            if (delayCounter > 600) {
                endingSceneIndex = 2;
                delayCounter = 0;
                return;
            }
        } else if (endingSceneIndex == 2) {
            endingGatherFlyerSprite.update(delta);
            delayCounter = (int) (delayCounter + delta);
            if (delayCounter > 1200) {
                // Ease every piece a quarter of the way toward the target
                for (int index = 0; index < 6; index++) {
                    // The shift binds after the subtraction, so each piece moves a quarter of its
                    // gap, rounded down. A gap of 40 moves 10. A gap of -3 still moves -1, so
                    // pieces closing from above reach the target exactly.
                    endingFlyerX[index] += endingHeroX - endingFlyerX[index] >> 2;
                    endingFlyerY[index] += endingHeroY - endingFlyerY[index] >> 2;
                }
                // The phase ends once piece 0's quarter step is zero, which happens when its gap
                // to the target is 0 to 3 pixels. The other pieces may still be slightly off.
                if (endingHeroX - endingFlyerX[0] >> 2 == 0) {
                    endingSceneIndex = 3;
                    delayCounter = 0;
                    return;
                }
            }
        } else if (endingSceneIndex == 3) {
            delayCounter = (int) (delayCounter + delta);
            if (delayCounter > 2400) {
                endingSceneIndex = 4;
                delayCounter = 0;
                // The intro image is centred horizontally on the 132-pixel-wide view and its
                // bottom is aligned with the 176-pixel height. For example, a width of 200 gives
                // offsetX = -34.
                offsetX = -(mapWidthPx - 132 >> 1);
                offsetY = -(mapHeightPx - 176);
                // From here endingHeroY is a scroll counter. It rises 8 per tick from -704 to
                // 352, which takes 132 ticks before state 13.
                endingHeroY = -704;
                startPopup();
                popupHidden = true;
                return;
            }
        } else {
            updatePopup(delta);
            if (popupRoundsLeft == 0 && endingSceneIndex == 4) {
                endingHeroY += 8;
                endingGatherFlyerSprite.update(delta);
                endingHeroAltPoseSprite.update(delta);
                if (endingHeroY >= 352) {
                    returningToMenu = true;
                    gameState = 13;
                    return;
                }
            } else {
                nudgeView(shakeOffsetY, shakeOffsetY);
                shakeOffsetY = (byte) -shakeOffsetY;
            }
        }
    }


    public static final void animateBackdrop(long delta) {
        for (int index = 0; index < 6; index++) {
            endingCloudX[index]--;
            // Far clouds drift left one pixel per tick and reappear at the right edge, 132, once
            // they are fully off screen. Near clouds drift right and wrap the opposite way.
            if (endingCloudX[index] <= -endingCloudSprite.bounds[2]) {
                endingCloudX[index] = 132;
            }
        }
        bugSprite.update(delta);
        for (int index = 0; index < 14; index++) {
            bugSpriteX[index]++;
            if (bugSpriteX[index] >= 132) {
                bugSpriteX[index] = -bugSprite.bounds[2];
            }
        }
        noteSprite.update(delta);
    }


    /**
     * The same sequence either writes record 1 or reads it back into the fields. Its layout is one
     * options byte, one flags byte, bestScores as ints, and then the saved level as a byte.
     * Reordering any step breaks existing saves.
     */
    public static final void transferSettings(boolean saving, boolean keepCurrentFlags) {
        setRunning(false);
        if (!saving) {
            hasMoved = false;
        }
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            if (saving) {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
            } else {
                if ((byteIn = loadRecord(1)) == null) {
                    return;
                }
                dataIn = new DataInputStream(byteIn);
            }
            menuChoice = 1;
            setProgress(20);
            int packedOptions = 0;
            if (saving) {
                // gameMode2 takes the low four bits and unlockedLevels the high four. For example,
                // value 3 and level 2 pack to 0x23. Both must stay within 0 to 15.
                packedOptions = gameMode2 + (unlockedLevels << 4);
            }
            // The byte is made unsigned so the high nibble cannot go negative. For example, 0xF3
            // reads as 243, which gives level 15.
            int options = toUnsigned(streamByte((byte) packedOptions, dataOut, dataIn));
            if (!saving) {
                gameMode2 = (byte) (options & 0xf);
                unlockedLevels = options >> 4;
            }
            setProgress(40);
            byte flags = 0;
            // The flag bits are: 1 for resume, 2 for a game in progress, and 4 for sound on.
            if (savedResumeFlag == 1) {
                flags = 1;
            }
            if (savedFreePlayFlag == 1) {
                flags |= 2;
            }
            if (soundEnabled) {
                flags |= 4;
            }
            if (saving && !keepCurrentFlags) {
                // In states 20, 6, 19, 8 and 15 the existing resume and in-game flags are kept.
                // Otherwise resume is set only from states 10 and 9.
                if (gameState != 20 && gameState != 6 && gameState != 19 && gameState != 8 && gameState != 15) {
                    int resumeBit;
                    if (gameState != 10 && gameState != 9) {
                        savedResumeFlag = 0;
                        resumeBit = 0;
                    } else {
                        savedResumeFlag = 1;
                        resumeBit = 1;
                    }
                    if (freePlayMode) {
                        savedFreePlayFlag = 1;
                        flags = (byte) (resumeBit | 2);
                    } else {
                        flags = (byte) (resumeBit & ~2);
                        savedFreePlayFlag = 0;
                    }
                }
                if (soundEnabled) {
                    flags |= 4;
                }
            }
            setProgress(60);
            byte storedFlags = streamByte(flags, dataOut, dataIn);
            if (!saving) {
                if ((storedFlags & 1) == 1) {
                    savedResumeFlag = 1;
                } else {
                    savedResumeFlag = 0;
                }
                if ((storedFlags & 2) >> 1 == 1) {
                    savedFreePlayFlag = 1;
                } else {
                    savedFreePlayFlag = 0;
                }
                if ((storedFlags & 4) >> 2 == 1) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
            }
            for (int index = 0; index < bestScores.length; index++) {
                // Each value is stored as an int but truncated to a short when assigned.
                bestScores[index] = (short) streamInt(bestScores[index], dataOut, dataIn);
            }
            if (!keepCurrentFlags && saving) {
                if (!freePlayMode) {
                    savedGameLevel = levelIndex;
                } else {
                    savedGameLevel = freePlayLevel;
                }
            }
            // The level is stored as one byte, so levels above 127 come back negative.
            savedGameLevel = streamByte((byte) savedGameLevel, dataOut, dataIn);
            if (!saving) {
                // A saved game in progress restores freePlayLevel and sets levelIndex to -1.
                // Otherwise the level goes to the menu selection.
                if (savedFreePlayFlag == 1) {
                    freePlayLevel = savedGameLevel;
                    levelIndex = -1;
                } else {
                    backupLevelValue = savedGameLevel;
                    levelIndex = savedGameLevel;
                }
            }
            setProgress(80);
            if (saving) {
                dataOut.flush();
                saveRecord(1, byteOut);
                dataOut.close();
                byteOut.close();
                System.gc();
            } else {
                dataIn.close();
                byteIn.close();
                System.gc();
            }
            setProgress(100);
        } catch (IOException e) {}
        setRunning(true);
    }


    public static final void transferGame(boolean saving) {
        setRunning(false);
        // The settings record is saved or loaded first, and then the game record. Both records
        // share one code path, so the field order below is the file format.
        transferSettings(saving, false);
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            if (saving) {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
            } else {
                if ((byteIn = loadRecord(2)) == null) {
                    return;
                }
                dataIn = new DataInputStream(byteIn);
            }
            setProgress(0);
            short[] shapes = new short[512];
            // Exactly 512 slots are written and read, so every object array must hold at least 512
            // entries.
            for (int index = 0; index < 512; index++) {
                buildingTypes[index] = streamByte(buildingTypes[index], dataOut, dataIn);
                cellState[index] = streamByte(cellState[index], dataOut, dataIn);
                cellHealth[index] = streamByte(cellHealth[index], dataOut, dataIn);
                cellX[index] = streamByte(cellX[index], dataOut, dataIn);
                cellY[index] = streamByte(cellY[index], dataOut, dataIn);
                // The shape lookup runs on load as well, because the argument is built before
                // streamInt reads; the row and column just read must already index inside the
                // loaded map.
                shapes[index] = (short) streamInt(tileShapes[blockTypes[cellX[index] * mapHeight + cellY[index]] & 0xff][0], dataOut, dataIn);
            }
            if (!saving) {
                // Re-stamp the map tiles of the building slots just loaded.
                restoreBuildingTiles();
                // Recreate the objects that stood on special shapes
                for (int index = 0; index < 512; index++) {
                    // Only these five shape ids recreate an object. Any other shape under a saved
                    // slot is dropped.
                    switch (shapes[index]) {
                        case 133:
                            placeTile(45, cellX[index], cellY[index]);
                            break;
                        case 137:
                            placeTile(43, cellX[index], cellY[index]);
                            break;
                        case 141:
                            placeTile(44, cellX[index], cellY[index]);
                            break;
                        case 167:
                            placeTile(46, cellX[index], cellY[index]);
                            break;
                        case 168:
                            placeTile(47, cellX[index], cellY[index]);
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int index = 0; index < buildingCountByType.length; index++) {
                buildingCountByType[index] = streamByte(buildingCountByType[index], dataOut, dataIn);
            }
            unitTotal = streamInt(unitTotal, dataOut, dataIn);
            roadCount = streamInt(roadCount, dataOut, dataIn);
            zoneTile24Count = streamInt(zoneTile24Count, dataOut, dataIn);
            zoneTile23Count = streamInt(zoneTile23Count, dataOut, dataIn);
            residentialZoneCount = streamInt(residentialZoneCount, dataOut, dataIn);
            moraleBonus = streamInt(moraleBonus, dataOut, dataIn);
            setProgress(25);
            cityPopulation = streamInt(cityPopulation, dataOut, dataIn);
            morale = streamInt(morale, dataOut, dataIn);
            energy = streamInt(energy, dataOut, dataIn);
            killCount = streamInt(killCount, dataOut, dataIn);
            comboA = streamInt(comboA, dataOut, dataIn);
            comboABonus = streamInt(comboABonus, dataOut, dataIn);
            killCountBonus = streamInt(killCountBonus, dataOut, dataIn);
            energyBonus = streamInt(energyBonus, dataOut, dataIn);
            monthlyUpkeep = streamInt(monthlyUpkeep, dataOut, dataIn);
            currentYear = streamInt(currentYear, dataOut, dataIn);
            currentMonth = streamInt(currentMonth, dataOut, dataIn);
            currentWeek = streamInt(currentWeek, dataOut, dataIn);
            tickAccumulator = streamLong(tickAccumulator, dataOut, dataIn);
            yearsElapsed = streamInt(yearsElapsed, dataOut, dataIn);
            monthsElapsed = streamInt(monthsElapsed, dataOut, dataIn);
            weeksElapsed = streamInt(weeksElapsed, dataOut, dataIn);
            timeStamp = streamLong(timeStamp, dataOut, dataIn);
            monthlyCharge = streamInt(monthlyCharge, dataOut, dataIn);
            bonusB = streamInt(bonusB, dataOut, dataIn);
            monthlySupply = streamInt(monthlySupply, dataOut, dataIn);
            chargeCapacity = streamInt(chargeCapacity, dataOut, dataIn);
            storedCharge = streamInt(storedCharge, dataOut, dataIn);
            supplyCapacity = streamInt(supplyCapacity, dataOut, dataIn);
            storedSupply = streamInt(storedSupply, dataOut, dataIn);
            populationTier = streamInt(populationTier, dataOut, dataIn);
            highestTier = streamInt(highestTier, dataOut, dataIn);
            highestTierAnnounced = streamInt(highestTierAnnounced, dataOut, dataIn);
            lastTierAnnounced = streamInt(lastTierAnnounced, dataOut, dataIn);
            deficitStartWeek = streamInt(deficitStartWeek, dataOut, dataIn);
            flagLimit = streamInt(flagLimit, dataOut, dataIn);
            freeFlags = streamInt(freeFlags, dataOut, dataIn);
            flagsInUse = streamInt(flagsInUse, dataOut, dataIn);
            landmarkBuilt = streamBoolean(landmarkBuilt, dataOut, dataIn);
            threeQuartersReported = streamBoolean(threeQuartersReported, dataOut, dataIn);
            lastAttackA = streamInt(lastAttackA, dataOut, dataIn);
            lastAttackB = streamInt(lastAttackB, dataOut, dataIn);
            extraScore = streamInt(extraScore, dataOut, dataIn);
            for (int index = 0; index < cooldowns.length; index++) {
                cooldowns[index] = streamInt(cooldowns[index], dataOut, dataIn);
            }
            for (int index = 0; index < stunTimers.length; index++) {
                stunTimers[index] = streamInt(stunTimers[index], dataOut, dataIn);
            }
            for (int index = 0; index < guarded.length; index++) {
                guarded[index] = streamByte(guarded[index], dataOut, dataIn);
            }
            for (int index = 0; index < guardTimers.length; index++) {
                guardTimers[index] = streamInt(guardTimers[index], dataOut, dataIn);
            }
            for (int index = 0; index < curseTimers.length; index++) {
                curseTimers[index] = streamInt(curseTimers[index], dataOut, dataIn);
            }
            for (int index = 0; index < stakedFlags.length; index++) {
                stakedFlags[index] = streamInt(stakedFlags[index], dataOut, dataIn);
            }
            for (int index = 0; index < moveTimers.length; index++) {
                moveTimers[index] = streamInt(moveTimers[index], dataOut, dataIn);
            }
            for (int index = 0; index < statusFlags.length; index++) {
                statusFlags[index] = streamByte(statusFlags[index], dataOut, dataIn);
            }
            setProgress(50);
            activeCount = streamByte(activeCount, dataOut, dataIn);
            for (int index = 0; index < spriteOwner.length; index++) {
                spriteOwner[index] = streamInt(spriteOwner[index], dataOut, dataIn);
            }
            busyCount = streamByte(busyCount, dataOut, dataIn);
            activeSlots = streamInt(activeSlots, dataOut, dataIn);
            for (int index = 0; index < unitIdSlots.length; index++) {
                unitIdSlots[index] = streamInt(unitIdSlots[index], dataOut, dataIn);
            }
            for (int index = 0; index < fxTimers.length; index++) {
                fxTimers[index] = streamByte(fxTimers[index], dataOut, dataIn);
            }
            spawnTimer = streamByte(spawnTimer, dataOut, dataIn);
            liveShotCount = streamInt(liveShotCount, dataOut, dataIn);
            for (int index = 0; index < shotIndexes.length; index++) {
                shotIndexes[index] = streamInt(shotIndexes[index], dataOut, dataIn);
            }
            for (int index = 0; index < shotTimers.length; index++) {
                shotTimers[index] = streamByte(shotTimers[index], dataOut, dataIn);
            }
            shotTimer = streamByte(shotTimer, dataOut, dataIn);
            shotsLeft = streamInt(shotsLeft, dataOut, dataIn);
            for (int index = 0; index < moveTargetCell.length; index++) {
                moveTargetCell[index] = streamByte(moveTargetCell[index], dataOut, dataIn);
            }
            moveTimer = streamByte(moveTimer, dataOut, dataIn);
            moveFxTimer = streamByte(moveFxTimer, dataOut, dataIn);
            money = streamInt(money, dataOut, dataIn);
            setProgress(75);
            if (saving) {
                // Each special tile is written as kind, row, column; -1 ends the list
                for (int row = 0; row < mapWidth; row++) {
                    for (int column = 0; column < mapHeight; column++) {
                        short tile = getTile(row, column);
                        if (isRoadTile(tile)) {
                            streamByte((byte) tile, dataOut, dataIn);
                            streamByte((byte) row, dataOut, dataIn);
                            streamByte((byte) column, dataOut, dataIn);
                        }
                    }
                }
                streamByte((byte) -1, dataOut, dataIn);
                dataOut.flush();
                saveRecord(2, byteOut);
                dataOut.close();
                byteOut.close();
                System.gc();
                setProgress(100);
            } else {
                byte tile = 0;
                // The list of special tiles ends at the first -1 byte. A tile kind that casts to
                // -1 would end it early.
                while ((tile = streamByte(tile, dataOut, dataIn)) != -1) {
                    // The row and column bytes come back sign-extended. Values above 127 read as
                    // negative.
                    byte row = streamByte(tile, dataOut, dataIn);
                    byte column = streamByte(tile, dataOut, dataIn);
                    int kind;
                    if ((kind = mapIndex(tile)) != -1) {
                        placeTile(kind, row, column);
                    }
                }
                dataIn.close();
                byteIn.close();
                System.gc();
            }
        } catch (IOException e) {}
        setRunning(true);
    }


    /**
     * This maps a signed byte to 0 to 255, so -1 becomes 255.
     */
    public static final int toUnsigned(byte value) {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }


    // Writes the value when saving, otherwise reads it back; keeps the value on failure
    private static final byte streamByte(byte value, DataOutputStream out, DataInputStream in) {
        try {
            if (out != null) {
                out.writeByte(value);
                return value;
            }
            if (in == null) {
                return value;
            }
            return in.readByte();
        } catch (IOException e) {
            return value;
        }
    }


    private static final int streamInt(int value, DataOutputStream out, DataInputStream in) {
        try {
            if (out != null) {
                out.writeInt(value);
                return value;
            }
            if (in == null) {
                return value;
            }
            return in.readInt();
        } catch (IOException e) {
            return value;
        }
    }


    private static final long streamLong(long value, DataOutputStream out, DataInputStream in) {
        try {
            if (out != null) {
                out.writeLong(value);
                return value;
            }
            if (in == null) {
                return value;
            }
            return in.readLong();
        } catch (IOException e) {
            return value;
        }
    }


    private static final boolean streamBoolean(boolean value, DataOutputStream out, DataInputStream in) {
        try {
            if (out != null) {
                out.writeBoolean(value);
                return value;
            }
            if (in == null) {
                return value;
            }
            return in.readBoolean();
        } catch (IOException e) {
            return value;
        }
    }


    /**
     * The track is reloaded only when its name differs from the current one, and otherwise it is
     * replayed. Nothing plays in state 20, while paused, or with sound off.
     */
    public static final void playMusic(String trackName) {
        if (gameState == 20) {
            return;
        }
        if (soundEnabled && !gamePaused) {
            // Timing is stopped around loading and playback, so that time is not counted as frame
            // time.
            setRunning(false);
            int playerIndex = 0;
            activePlayerIndex = -1;
            if (activePlayerIndex == -1 && !playerActive) {
                if (!trackName.equals(currentTrackName)) {
                    stopPlayer(0); releasePlayer(0);
                    playMidi(0, trackName, false);
                    currentTrackName = trackName;
                }
                startPlayer(0);
                activePlayerIndex = 0;
            }
            setRunning(true);
        }
    }


    /**
     * Resuming resets both timestamps, so time spent stopped does not reach the next frame's
     * delta. It also keeps paint from treating the stop as a gap over one second.
     */
    public static final void setRunning(boolean active) {
        running = active;
        if (active) {
            lastTick = System.currentTimeMillis();
            lastPaintTime = System.currentTimeMillis();
        }
    }


    public GameCanvas(Display midletDisplay) {
        instance = this;
        display = midletDisplay;
        setFullScreenMode(true);
        loopRunning = true;
        // The save store is opened with the canvas and closed by stopLoop.
        openSaveStore();
    }


    public static final void resetTimer() {
        lastTick = System.currentTimeMillis();
    }


    public final void run() {
        if (loopRunning) {
            frameTime = System.currentTimeMillis();
            // On the first frame elapsed is 0. Because the padding requires elapsed > 0, no sleep
            // happens.
            if (lastTick == 0L) {
                lastTick = frameTime;
            }
            long elapsed = frameTime - lastTick;
            lastTick = frameTime;
            // Keep each frame at least 65 ms long
            if (elapsed > 0L && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                    lastTick += 65L - elapsed;
                    elapsed += 65L - elapsed;
                } catch (Exception e) {}
            }
            stepState(elapsed);
            if (loopRunning && repaintEnabled) {
                repaint();
            }
            // The loop reschedules itself on the display thread, and stopLoop ends it after the
            // current frame.
            display.callSerially(this);
        }
    }


    /**
     * serviceRepaints forces the paint to finish before returning. Nothing is drawn while paused.
     */
    private static final void repaintScreen() {
        if (gamePaused) {
            return;
        }
        ((Canvas) GameMidlet.canvas).repaint();
        ((Canvas) GameMidlet.canvas).serviceRepaints();
    }


    public static final void stopLoop() {
        loopRunning = false;
        closeSaveStore();
    }


    public static final void resumeGame() {
        // Both calls are guarded by paused, so repeated pause or resume calls run their step only
        // once.
        if (gamePaused) {
            resetFrame();
            gamePaused = false;
        }
    }


    public final void showNotify() {}


    public static final void pauseGame() {
        if (!gamePaused) {
            updateMenuState();
            gamePaused = true;
        }
    }


    public final void hideNotify() {}


    public final synchronized void paint(Graphics graphics) {
        if (running) {
            long now;
            long sinceLastPaint;
            if (lastPaintTime == 0L) {
                lastPaintTime = now = System.currentTimeMillis();
                sinceLastPaint = 0L;
            } else {
                sinceLastPaint = (now = System.currentTimeMillis()) - lastPaintTime;
            }
            // A long gap between paints means the application was interrupted
            if (sinceLastPaint > 1000L && !gamePaused) {
                pauseGame();
                resumeGame();
            }
            lastPaintTime = now;
        }
        drawScreenForState(graphics);
    }
}
