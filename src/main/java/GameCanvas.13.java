import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static byte[][] frameData;
	private static int animTick;
	public static int activeLayer;
	private static boolean paused = false;
	private static boolean dirty = false;
	private static byte heal = 0;
	private static boolean deviceActive;
	private static short[][] frameTable;
	private static byte currentScreen = -1;
	private static Player[] players = new Player[21];
	public static boolean bonusActive = false;
	private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
	private static char charMax;
	private static short[][] enemyPaths;
	private static byte[] levelData;
	private static short[][][] sceneTable;
	private static short sceneStackTop;
	private static int boardX;
	public static RecordStore recordStore = null;
	public static Random random;
	private static boolean exitOpen;
	public static boolean soundOn = false;
	private static byte[] cellState;
	private static byte[][] unitStats;
	private static byte[] tileIndex;
	public static int unitTotal;
	public static int loyalCount;
	private static Image bannerImage;
	private static Image bannerImage2;
	private static Image scoreBarImage;
	private static Image sideBarImage;
	private static int boardY;
	private static int bannerH;
	private static boolean readyFlag;
	private static boolean doneFlag;
	private static int mpStrike;
	public static int mapPixelH;
	public static int mapCols;
	public static int gemCount;
	public static int goldCount;
	public static int mapWidth;
	public static int mapHeight;
	private static int mpCap;
	private static int mpBase;
	private static int lastTier;
	private static boolean isFrozen;
	public static boolean debugMode;
	public static byte[][][] levelMaps;
	public static byte[] mapBytes;
	public static byte[] pixelData;
	public static byte[] introBytes;
	public static byte[] partyIds = {5, 2, 3, 4, 6};
	public static String currentLabel;
	public static byte currentItemCode;
	private static int bonusCount;
	private static int pendingIndex;
	private static int loopIndex;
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
	 * Ten parallel queue arrays in which -2 marks a free slot. All of them must keep the same
	 * length.
	 */
	private static byte[] queueTypes = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
	private static int[] queueArgs = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
	private static byte[] queueParam1 = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
	private static byte[] queueParam2 = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
	private static String[] labelTexts = {"", "", "", "", "", "", "", "", "", ""};
	private static int queueIndex = 0;
	private static int money;
	private static int defense;
	private static int morale;
	private static int energy;
	private static int killCount;
	private static int comboA;
	private static int armyPower;
	private static int currentYear;
	private static int currentMonth;
	private static int currentWeek;
	private static long tickAccumulator;
	private static int yearsElapsed;
	private static int selectedSlot;
	private static int pauseTicks2;
	private static long timeStamp;
	private static int ammo;
	private static int bonusB;
	private static int ammoLeft;
	private static int roundTotal;
	private static int chainCount;
	private static int alertLevel;
	private static int hitCount;
	private static int difficultyLevel;
	private static int armor;
	private static int bonusPointsC;
	private static boolean flagAc;
	private static int cycleLength;
	private static int activeCount2;
	private static int baseBonus;
	private static int[] cooldowns = {0, 0, 0, 0, 6};
	private static int[] stunTimers = {0, 0, 0, 0, 0};
	private static short[] attackPower = {-5, 5, 2, 4, 6};
	private static byte[] attackType = {1, 0, 1, 1, 0};
	private static byte[] unitChance = {1, 0, 1, 1, 0};
	private static byte[] guarded = {0, 0, 0, 0, 0};
	private static short[] costsTable = {10, 20, 20, 40, 2};
	private static int[] poisonTimers = {0, 0, 0, 0, 0};
	private static int[] curseTimers = {0, 0, 0, 0, 0};
	private static int[] skillIds = {5, 2, 3, 4, 6};
	private static int[] secondaryIds = {6, 4, 3, 2, 5};
	private static int[] counters2 = {0, 0, 0, 0, 0};
	private static byte[] resetTimes = {3, 1, 25, 4, 12};
	private static int[] moveTimers = {5, 2, 3, 4, 6};
	private static byte[] statusFlags = {64, 16, 64, 20, 64};
	private static int lastAttackA;
	private static int lastAttackB;
	private static int extraScore;
	private static byte hudFlags = 0;
	public static int cursorFrame;
	private static Image menuImageA;
	private static Image menuImageB;
	private static Image menuImageC;
	private static Image menuImageD;
	private static boolean gameOver;
	private static boolean hasTarget;
	private static int activeSlots;
	private static int[] unitIdSlots;
	private static int secondaryActiveCount;
	public static int levelIndex;
	public static int backupLevelValue;
	public static int levelCount;
	public static int savedLevel;
	public static int spawnY;
	public static int spawnStep;
	public static int levelType;
	public static int spareA;
	public static int maxGold;
	public static byte TYPE_SHIELD;
	public static byte TYPE_ARMOR;
	public static byte TYPE_MORALE;
	public static byte TYPE_BOOT;
	public static int TYPE_STONE;
	public static int TYPE_WOOD;
	public static int TYPE_FOOD;
	public static int TYPE_HP;
	public static int costDrop;
	public static int costThreshold;
	public static int TYPE_GOLD;
	public static int TYPE_TIME;
	public static int TYPE_KILLS;
	public static int fundsDrop;
	public static int fundsThreshold;
	private static boolean running = true;

	private static final int loadLevelData(int index) {
		try {
			boolean flag = running;
			// The game loop is stopped while the file is read, and it is restarted only if it was
			// running before.
			setRunning(false);
			DataInputStream is;

			(is = new DataInputStream(Class.forName("M").getResourceAsStream("/Z"))).readByte();
			is.skip(index * 2);
			is.skip(is.readShort());
			int num = is.readByte();
			levelType = is.readByte();
			setGameTime(is.readShort(), is.readByte(), is.readByte(), 0L);
			currentItemCode = is.readByte();
			spareA = is.readByte();
			hudFlags = (byte) spareA;
			spawnY = is.readByte() * 4;
			spawnStep = is.readByte() * 4;
			maxGold = is.readShort();
			TYPE_SHIELD = is.readByte();
			TYPE_ARMOR = is.readByte();
			TYPE_MORALE = is.readByte();
			TYPE_BOOT = is.readByte();
			money = is.readShort() * 10;
			// Chained assignments give these pairs the same value: stone and wood, costDrop and
			// TYPE_HP, morale and TYPE_GOLD, fundsDrop and TYPE_KILLS.
			TYPE_WOOD = TYPE_STONE = is.readByte();
			TYPE_FOOD = is.readByte();
			costDrop = TYPE_HP = is.readByte();
			costThreshold = is.readByte();
			morale = TYPE_GOLD = is.readByte();
			TYPE_TIME = is.readByte();
			fundsDrop = TYPE_KILLS = is.readByte();
			fundsThreshold = is.readByte();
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
			poisonTimers = new int[count];
			curseTimers = new int[count];
			 skillIds = new int[count];
			secondaryIds = new int[count];
			 counters2 = new int[count];
			 resetTimes = new byte[count];
			 moveTimers = new int[count];
			 statusFlags = new byte[count];
			for (int i = 0; i < count; i++) {
				partyIds[i] = is.readByte();
				// Costs and attack power are stored divided by 10, and spawn weeks divided by 4.
				costsTable[i] = (short) (is.readShort() * 10);
				attackType[i] = is.readByte();
				attackPower[i] = (short) (is.readByte() * 10);
				skillIds[i] = is.readByte();
				secondaryIds[i] = is.readByte();
				moveTimers[i] = is.readByte();
				resetTimes[i] = is.readByte();
				statusFlags[i] = is.readByte();
				if (debugMode) {
					// clear the low five flag bits
					statusFlags[i] &= (byte) ~31;
					moveTimers[i] = 0;
				}

				unitChance[i] = is.readByte();
			}
			is.close();
			System.gc();
			 if (flag) {
				setRunning(true);
				 }
			return num;
		} catch (ClassNotFoundException | IOException localException) {
			return -1;
		}
	}

	private static final int startLevel(int levelNo) {
		int val;
		if (levelNo == -1) {
			// Picks a level from 2 to levelCount-2. With 12 levels the result is 2 to 10. This
			// needs levelCount above 3, or the modulo divides by zero.
			savedLevel = Math.abs(random.nextInt()) % (levelCount - 3) + 2;
			val = initLevel(savedLevel);
		} else {
			backupLevelValue = initLevel(levelNo);
			val = backupLevelValue;
		}
		// These run after initLevel and overwrite the values just loaded from the file.
		levelType = Math.abs(random.nextInt()) % 8;
		money = 2500;
		TYPE_STONE = 40;
		 comboA = 40;
		TYPE_FOOD = 36;
		TYPE_HP = 80;
		 killCount = 80;
		 costThreshold = 28;
		 TYPE_GOLD = 40;
		 morale = 40;
		 TYPE_TIME = 36;
		 TYPE_KILLS = 60;
		 energy = 60;
		 fundsThreshold = 32;
		maxGold = 99999;
		return val;
	}

	/**
	 * This changes state as well as returning a value. Each stat rises by its per-level amount and
	 * is capped at 100; for example, energy 90 plus fundsDrop 20 gives 100. Calling it twice in
	 * one period raises the stats twice.
	 */
	private static final short computeTotalScore() {
		energy = Math.min(energy + fundsDrop, 100);
		killCount = Math.min(killCount + costDrop, 100);
		comboA = Math.min(comboA + TYPE_WOOD, 100);
		return (short) (morale * TYPE_MORALE + energy * TYPE_BOOT + killCount * TYPE_ARMOR + comboA * TYPE_SHIELD);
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
		poisonTimers = null;
		curseTimers =
		 skillIds =
		 secondaryIds =
				 counters2 = null;
		 resetTimes = null;
		 moveTimers = null;
		 statusFlags =
						null;
	}

	private static final void loadTrackTable() {
		try {
			DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream("/V"));
			byte numTracks = is.readByte();
			trackDefs = new byte[numTracks][3];
			trackDelays = new short[numTracks];
			for (int i = 0; i < numTracks; i++) {
				trackDefs[i][1] = is.readByte();
				trackDefs[i][0] = is.readByte();
				trackDelays[i] = is.readShort();
				trackDefs[i][2] = is.readByte();
			}
			is.close();
			System.gc();
			return;
		} catch (Exception localException) {
		}
	}

	/**
	 * canPlayTrack is not reset here. updateWealthTier sets it again.
	 */
	private static final void resetTrackState() {
		loopIndex = 0;
		hasMeleeUnits = false;
		attackReady = false;
		canAfford = false;
		budgetOver = false;
		maxWaveSeen = 0;
		lastWaveSeen = 0;
	}

	private static final void updateTracks(long now) {
		byte interval;
		// an interval of 0 fires every tick; other intervals only while periodic tracks are enabled
		if ((((interval = trackDefs[loopIndex][1]) == 0) || ((pauseTicks2 + 1) % interval == 0 && canPlayTrack))
				&& (isTrackReady(loopIndex)))
			enqueueAction(trackDefs[loopIndex][0], trackDelays[loopIndex], trackDefs[loopIndex][2]);
		// One track is checked per call. After a full pass, periodic tracks stay off until
		// updateWealthTier turns them back on next week, so each runs at most once a week.
		loopIndex += 1;
		if (loopIndex >= trackDefs.length) {
			loopIndex = 0;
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
			return isPlayerMissing();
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
			return canAfford;
		case 13:
			if ((levelIndex == 0) || (levelIndex == 9))
				return false;
			// Fires only when no stunned unit with flag bit 0 set, attack type 1 and positive
			// power remains. Case 15 makes the same check for attack type 0.
			if (budgetOver) {
				for (int i = 0; i < stunTimers.length; i++)
					if ((stunTimers[i] > 0) && ((statusFlags[i] & 0x1) == 1) && (attackType[i] == 1) && (attackPower[i] > 0))
						return false;
				return true;
			}
			return false;
		case 14:
			return attackReady;
		case 15:
			if (levelIndex == 0)
				return false;
			if (hasMeleeUnits) {
				for (int i = 0; i < stunTimers.length; i++)
					if ((stunTimers[i] > 0) && ((statusFlags[i] & 0x1) == 1) && (attackType[i] == 0) && (attackPower[i] > 0))
						return false;
				return true;
			}
			return false;
		case 16:
			if (bonusB >= 1 * defense)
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
			if (difficultyLevel > maxWaveSeen) {
				enqueueAction(2, 158 + difficultyLevel - 1, 0);
				lastWaveSeen = (maxWaveSeen = difficultyLevel);
			} else if ((difficultyLevel < lastWaveSeen) && (defense > 0)) {
				if (morale <= 39)
					enqueueAction(2, 162, 0);
				lastWaveSeen = difficultyLevel;
			}
			return false;
		case 22:
			return isRebellionRisk();
		}
		return false;
	}

	public static final void enqueueAction(int p1, int p2, int p3) {
		addToQueue(p1, p2, p3, -1);
	}

	public static final void addToQueue(int order, int param2, int param3, int param4) {
		if (order == 2)
			enabledB = true;
		// Finds the first free slot, marked by -2. If slots 0 to 8 are all taken, the scan stops
		// at 9 and the entry in slot 9 is overwritten, so a full queue drops its newest item. Both
		// this scan and the one in processQueue reset queueIndex, so the increment below does not
		// decide where the next entry goes.
		for (queueIndex = 0; (queueIndex < queueTypes.length - 1) && (queueTypes[queueIndex] != -2); queueIndex++);
		queueTypes[queueIndex] = ((byte) order);
		queueArgs[queueIndex] = param2;
		queueParam1[queueIndex] = ((byte) param3);
		queueParam2[queueIndex] = ((byte) param4);
		labelTexts[queueIndex] = currentLabel;
		if (queueIndex != queueTypes.length - 1) {
			queueIndex += 1;
		} else {
			queueIndex = 0;
		}
	}

	public static final void processQueue() {
		// Takes the occupied slot with the lowest index. The scan also stops at 9 when every slot
		// is free, so slot 9 has to be checked for emptiness on its own.
		for (queueIndex = 0; (queueIndex < queueTypes.length - 1) && (queueTypes[queueIndex] == -2); queueIndex++);
		if ((queueIndex == 9) && (queueTypes[queueIndex] == -2)) {
			enabledB = false;
			return;
		}
		byte order;
		// A type-2 entry is left in its slot while gameOver is set, so it runs after the current
		// one is dismissed.
		if (((order = queueTypes[queueIndex]) == 2) && (gameOver))
			return;
		int param2 = queueArgs[queueIndex];
		byte param3 = queueParam1[queueIndex];
		byte param4 = queueParam2[queueIndex];
		currentLabel = labelTexts[queueIndex];
		// The slot is freed before dispatch, so the type-2 entry that cases 0 and 1 add again can
		// reuse it.
		queueTypes[queueIndex] = -2;
		switch (order) {
		case 0:
			addToQueue(2, param2, param3, param4);
			hasTarget = true;
			isFrozen = false;
			return;
		case 1:
			hasTarget = true;
			isFrozen = true;
			addToQueue(2, param2, param3, param4);
			break;
		case 2:
		if (soundOn && !exitOpen)
		{
			showText("/s18");
		}
			// Message 166 is shifted by the level index, and 164 becomes 165 on level 9.
			if (param2 == 166) {
				param2 = 166 + levelIndex;
			}
			if ((param2 == 164) && (levelIndex == 9)) {
				param2 = 165;
			}
			pendingIndex = param2;
			resetPanelLayout();
			gameOver = true;
			// The current cursor frame is saved in nextScreen before it is replaced.
			nextScreen = cursorFrame;
			cursorFrame = 84;
			if (hasTouch()) {
				cursorFrame = 121;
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
			checkBonusA();
			return;
		case 4:
			refreshStage();
			return;
		case 5:
			spawnWaves();
			return;
		case 6:
			advanceRound();
			return;
		case 7:
			startCountdownStep();
			return;
		}
	}

	private static final int initLevel(int num) {
		bonusPointsC = -1;
		difficultyLevel = armor = defense = comboA = killCount = energy = chainCount = roundTotal = bonusB = ammo = ammoLeft = hitCount = alertLevel = 0;
		flagAc = false;
		cycleLength = 4;
		activeCount2 = (baseBonus = 0);
		lastAttackA = (lastAttackB = -1);
		extraScore = 0;
		return loadLevelData(num);
	}

	private static final void adjustArmyPower(byte cellIndex, boolean add) {
		// Index 0 and negative indices are ignored. An add and a remove for the same cell must be
		// paired, or armyPower drifts.
		if (cellIndex > 0) {
			if (add) {
				armyPower += unitStats[cellIndex][5];
			} else {
				armyPower -= unitStats[cellIndex][5];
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
				// Column 7 of unitStats selects the bonus (1 is ammo, 2 is bonusB) and column 8
				// gives the amount. Other types have no effect.
				switch ((bonusType = unitStats[tileIndex[cellIndex]][7])) {
				case 1:
					ammo += val * unitStats[tileIndex[cellIndex]][8];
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
			pauseTicks2 += 1;
			// The weekly tier update runs before the month rollover, so monthly updates see this
			// week's tier.
			updateWealthTier();
			if (currentWeek > 4) {
				currentWeek = 1;
				currentMonth += 1;
				selectedSlot += 1;
				updateMonthly();
				if (currentMonth > 12) {
					currentMonth = 1;
					currentYear += 1;
				}
			}
		}
	}

	private static final void updateWealthTier() {
		canPlayTrack = true;
		loopIndex = 0;
		 // Tiers are set by defense: above 350, 800, 1500 and 4000 give tiers 1 to 4. armor only
		 // ever goes up, so a tier once reached keeps its armor.
		 if (defense > 4000) {
			difficultyLevel = 4;
			armor = 4;
			cycleLength = 22;
		} else if (defense > 1500) {
			difficultyLevel = 3;
			if (armor < 3) {
				armor = 3;
			}
			cycleLength = 15;
		} else if (defense > 800) {
			difficultyLevel = 2;
			if (armor < 2) {
				armor = 2;
			}
			cycleLength = 9;
		} else if (defense > 350) {
			difficultyLevel = 1;
			if (armor < 1) {
				armor = 1;
			}
			cycleLength = 4;
		} else {
			difficultyLevel = 0;
			cycleLength = 4;
		}
		 tickPhase();
	}

	private static final void updateMonthly() {
		tickTimers();
		updateEconomy();
		decayStats();

	}

	private static final boolean isIncomeNegative() {
		if (money < -250) {
			return true;
		}
		return false;
	}

	/**
	 * bonusPointsC holds the week the deficit began, or -1 when there is none. If the deficit
	 * starts in week 10, this returns true from week 42, and recovering at any point resets the
	 * count.
	 */
	private static final boolean isSevereDeficit() {
		if (money < -3000) {
			if (bonusPointsC == -1) {
				bonusPointsC = pauseTicks2;
			} else if (pauseTicks2 - bonusPointsC >= 32) {
				return true;
			}
		} else {
			bonusPointsC = -1;
		}
		return false;
	}

	private static final boolean isPlayerMissing() {
		if (!moveUnits(1, true)) {
			return true;
		}
		return false;
	}

	private static final boolean isWoodLow() {
		if ((killCount + costDrop < 35) && (armor >= 2)) {
			return true;
		}
		return false;
	}

	private static final boolean isStoneLow() {
		if ((comboA + TYPE_WOOD < 35) && (defense > 0) && (armor >= 2)) {
			return true;
		}
		return false;
	}

	private static final boolean isFoodLow() {
		if ((energy + fundsDrop < 35) && (armor >= 1)) {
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
		if ((selectedSlot - lastAttackA > 6) && (activeSlots > 0)) {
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
		if (secondaryActiveCount <= 0) {
			lastAttackB = -1;
		}
		if (lastAttackB == -1) {
			return false;
		}
		if ((selectedSlot - lastAttackB > 6) && (secondaryActiveCount > 0)) {
			return true;
		}
		return false;
	}

	private static final boolean isStoneCritical() {
		if (comboA + TYPE_WOOD < 15) {
			return true;
		}
		return false;
	}

	private static final boolean isScheduledEvent() {
		if (pauseTicks2 == spawnY) {
			// Each time this fires, the next event is moved spawnStep weeks later.
			spawnY = spawnStep + spawnY;
			return true;
		}
		return false;
	}

	private static final boolean isPopulationAtTarget() {
		if (defense >= maxGold) {
			return true;
		}
		return false;
	}

	private static final boolean isThreeQuartersReached() {
		// This fires once per level, because flagAc is cleared only in initLevel. With maxGold
		// 2000 the threshold is 1500.
		if ((!flagAc) && (defense >= 75 * maxGold / 100)) {
			flagAc = true;
			return true;
		}
		return false;
	}

	private static final boolean isRebellionRisk() {
		if (unitTotal > 15) {
			int val;
			// A share of 12% or less counts as a risk. For example, 2 loyal out of 16 gives 200/18
			// = 11.
			if ((val = loyalCount * 100 / (loyalCount + unitTotal)) <= 12) {
				return true;
			}
		}
		return false;
	}

	private static final byte rollUnitSpawn(int unitIndex) {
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

	private static final byte rollUnitAttack(int unitIndex) {
		int val = Math.abs(random.nextInt()) % 100;
		if (activeCount2 > skillIds[unitIndex]) {
			if (morale >= 50) {
				// val never exceeds 99, so this branch always succeeds. The check against 0
				// further down succeeds 1% of the time.
				if (val <= 100) {
					return 1;
				}
			} else if (val <= 80) {
				return 1;
			}
		} else if (activeCount2 == skillIds[unitIndex]) {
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

	private static final byte rollUnitMove(int side, int unitIndex) {
		int val = Math.abs(random.nextInt()) % 100;
		int diff = side - skillIds[unitIndex];
		// side must not be zero. If the unit's skill is five or more times side, it never moves.
		if (skillIds[unitIndex] / side >= 5) {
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
		// back after. For example, with 6000 ms elapsed and start week 3, pauseTicks2 is 2, and
		// 2+3-1 = 4 gives week 1 with one month carried. The month carry goes into the year the
		// same way.
		yearsElapsed = (int) (elapsed / 144000L);
		selectedSlot = (int) (elapsed / 36000L);
		pauseTicks2 = (int) (elapsed / 3000L);
		timeStamp = elapsed;
		tickAccumulator = elapsed % 3000L;
		currentWeek = (1 + (pauseTicks2 + delay - 1) % 4);
		int val = (pauseTicks2 + delay - 1) / 4;
		currentMonth = (1 + (selectedSlot + activeMonths + val - 1) % 12);
		val = (selectedSlot + activeMonths + val - 1) / 12;
		currentYear = (price + yearsElapsed + val);
	}

	private static final boolean tryDeployUnits() {
		int eps = findLastOpenTile();
		boolean flag = false;
		// Makes up to eps+1 random attempts and stops at the first spawn that succeeds. From tier
		// 3 upward, the spawned unit also gets blastUnit.
		for (int attempt = -1; (!flag) && (attempt < eps); attempt++) {
			int index;
			if ((flag = spawnUnit(index = randomInRange(0, eps))) && (difficultyLevel >= 3)) {
				blastUnit(index);
			}
		}
		return flag;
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
		addClipRect((clipRect = unitAnims[slot].bounds)[0], clipRect[1] - 12,
				clipRect[2], clipRect[3]);
		addClipRect((clipRect = fxAnims[slot].bounds)[0], clipRect[1] - 12,
				clipRect[2], clipRect[3]);
		unitIdSlots[slot] = -1;
		fxTimers[slot] = 0;
		activeSlots -= 1;
		// Clears bits 0 and 5 of the cell. This happens only for an occupied slot, because a slot
		// holding -1 returns above without decrementing activeSlots.
		cellState[index] = ((byte) (cellState[index] & 0xFFFFFFFE));
		cellState[index] = ((byte) (cellState[index] & 0xFFFFFFDF));
	}
}
