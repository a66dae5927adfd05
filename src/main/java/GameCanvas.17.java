import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * This canvas drives the game through a loop rescheduled on the display thread, paces frames, and
 * saves and loads progress to two records.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] byteRows;
    private static byte[][][] byteGrids;
    public static int[] intHolder = new int[1];
    public static int frameCounter;
    public static Image bufferImage;
    private static boolean bufferReady;
    public static short[][] shapeTable;
    public static short tileCount;
    public static short[] mapTiles;
    public static byte mapWidth;
    public static byte mapHeight;
    public static int viewX;
    public static int viewY;
    public static int progressValue = 0;
    public static short[] tileAttributes = null;
    public static int activePlayer = -1;
    public static boolean soundSuppressed = false;
    public static byte optionValue;
    private static short[] indexTable;
    private static short[] offsetTable;
    public static GameCanvas instance;
    private static Display display;
    public static int gameState;
    private static boolean running = true;
    private static boolean repaintEnabled = true;
    private static long lastFrameTime;
    private static long currentFrameTime = System.currentTimeMillis();
    public static boolean paused = false;
    public static boolean soundEnabled = false;
    private static byte[] objectTypes;
    private static byte[] objectRows;
    private static byte[] objectColumns;
    private static byte[] objectStates;
    private static byte[] objectTimers;
    private static byte[][] objectData;
    public static byte[] levelFlags;
    public static int score;
    public static int lives;
    private static Image overlayImage;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    private static boolean bonusActive;
    public static boolean gameInProgress;
    public static boolean settingsChanged;
    public static String currentTrack = "";
    public static short[] recordValues;
    public static int optionLevel = 1;
    public static byte resumeFlag;
    public static byte inGameFlag;
    public static byte settingsAccessed = 0;
    public static int playerX;
    public static int playerY;
    private static int elapsedTime;
    private static int playerColumn;
    private static int playerRow;
    private static int playerDirection;
    private static int playerSpeed;
    private static int playerFrame;
    private static int targetColumn;
    private static int targetRow;
    private static int moveStep;
    private static int moveDelay;
    private static long moveTimer;
    private static int comboCount;
    private static int comboBonus;
    private static int bonusValue;
    private static long bonusTimer;
    private static int enemyCount;
    private static int enemiesKilled;
    private static int enemySpawnDelay;
    private static int enemyLevel;
    private static int itemCount;
    private static int itemsCollected;
    private static int keysCollected;
    private static int doorsOpened;
    private static int stepsTaken;
    private static int lastColumn;
    private static boolean shieldActive;
    private static int lastRow;
    private static int lastDirection;
    private static int lastFrame;
    /**
     * There are five slots. The same index selects an entry in every slot array, and all of them
     * are saved in this order.
     */
    private static int[] slotAmounts = {0, 0, 0, 0, 6};
    private static int[] slotTimers = {0, 0, 0, 0, 0};
    private static byte[] slotStates = {0, 0, 0, 0, 0};
    private static int[] slotX = {0, 0, 0, 0, 0};
    private static int[] slotY = {0, 0, 0, 0, 0};
    private static int[] slotCooldowns = {0, 0, 0, 0, 0};
    private static int[] slotLimits = {5, 2, 3, 4, 6};
    private static byte[] slotCapacities = {64, 16, 64, 20, 64};
    private static int shieldTimer;
    private static int powerTimer;
    private static int powerLevel;
    private static boolean levelComplete;
    private static boolean introFinished;
    private static boolean levelFailed;
    private static int trapCount;
    private static int[] trapPositions;
    private static byte[] trapStates;
    private static byte trapIndex;
    private static int switchCount;
    private static int[] switchPositions;
    private static byte[] switchStates;
    private static byte switchIndex;
    private static int gateCount;
    private static byte[] gateStates;
    private static byte gateIndex;
    private static byte gateMode;
    public static byte scrollMode;
    public static boolean scrollStarted;
    public static byte shakeOffset;
    private static byte markerIndex;
    private static int[] markerPositions;
    private static byte markerCount;
    public static int menuLevel;
    public static int savedLevel;
    public static int selectedLevel;
    public static int currentLevel;
    public static int levelTime;
    public static int levelScore;
    public static int levelBonus;
    public static int introTimer;
    public static byte introPhase;
    public static byte introOverride;
    public static int introWidth;
    public static int introHeight;
    public static Animation introMainAnim;
    public static Animation introAltAnim;
    public static Animation introScrollAnim;
    public static Animation introTitleAnim;
    public static int[] introX;
    public static int[] introY;
    public static int introTargetX;
    public static int introTargetY;
    public static Animation introSideAnim;
    public static Animation introFlashAnim;
    public static Animation backdropFarAnim;
    public static Animation backdropNearAnim;
    public static Animation backdropTopAnim;
    public static int[] farCloudX;
    public static int[] nearCloudX;
    private static boolean timingActive = true;
    private static long lastPaintTime = 0L;

    public static final void advanceScene(long delta) {
        // While an override is set, only the alternate animation advances, and the intro phases
        // are frozen.
        if (introOverride != -1) {
            introAltAnim.update(delta);
            return;
        }
        if (introPhase == 0) {
            // Slide the intro pieces into place
            introMainAnim.update(delta);
            introSideAnim.update(delta);
            if (introX[0] < 33) {
                introX[0]++;
            }
            if (introX[1] < 44) {
                introX[1]++;
            }
            if (introX[2] < 16) {
                introX[2]++;
            }
            // Pieces 3 to 5 slide left until their right edge, using the animation width, reaches
            // 99, 88 or 116.
            if (introX[3] > 99 - introMainAnim.bounds[2]) {
                introX[3]--;
            }
            if (introX[4] > 88 - introMainAnim.bounds[2]) {
                introX[4]--;
            }
            if (introX[5] > 116 - introMainAnim.bounds[2]) {
                introX[5]--;
            }
            // Only pieces 0 and 1 arriving starts the 800 ms hold. The rest may still be sliding.
            if (introX[0] >= 33 && introX[1] >= 44) {
                introTimer = (int) (introTimer + delta);
                if (introTimer > 800) {
                    introPhase = 1;
                    introTimer = 0;
                    return;
                }
            }
        } else if (introPhase == 1) {
            introTimer = (int) (introTimer + delta);
            introFlashAnim.update(delta);
            if (introTimer > 600) {
                introPhase = 2;
                introTimer = 0;
                return;
            }
        } else if (introPhase == 2) {
            introTitleAnim.update(delta);
            introTimer = (int) (introTimer + delta);
            if (introTimer > 1200) {
                // Ease every piece a quarter of the way toward the target
                for (int index = 0; index < 6; index++) {
                    // The shift binds after the subtraction, so each piece moves a quarter of its
                    // gap, rounded down. A gap of 40 moves 10. A gap of -3 still moves -1, so
                    // pieces closing from above reach the target exactly.
                    introX[index] += introTargetX - introX[index] >> 2;
                    introY[index] += introTargetY - introY[index] >> 2;
                }
                // The phase ends once piece 0's quarter step is zero, which happens when its gap
                // to the target is 0 to 3 pixels. The other pieces may still be slightly off.
                if (introTargetX - introX[0] >> 2 == 0) {
                    introPhase = 3;
                    introTimer = 0;
                    return;
                }
            }
        } else if (introPhase == 3) {
            introTimer = (int) (introTimer + delta);
            if (introTimer > 2400) {
                introPhase = 4;
                introTimer = 0;
                // The intro image is centred horizontally on the 132-pixel-wide view and its
                // bottom is aligned with the 176-pixel height. For example, a width of 200 gives
                // viewX = -34.
                viewX = -(introWidth - 132 >> 1);
                viewY = -(introHeight - 176);
                // From here introTargetY is a scroll counter. It rises 8 per tick from -704 to
                // 352, which takes 132 ticks before state 13.
                introTargetY = -704;
                startLevel();
                scrollStarted = true;
                return;
            }
        } else {
            updateLevel(delta);
            if (scrollMode == 0 && introPhase == 4) {
                introTargetY += 8;
                introTitleAnim.update(delta);
                introScrollAnim.update(delta);
                if (introTargetY >= 352) {
                    introFinished = true;
                    gameState = 13;
                    return;
                }
            } else {
                shakeView(shakeOffset, shakeOffset);
                shakeOffset = (byte) (-shakeOffset + shakeOffset);
                shakeOffset = (byte) -shakeOffset;
            }
        }
    }

    public static final void animateBackdrop(long delta) {
        for (int index = 0; index < 6; index++) {
            farCloudX[index]--;
            // Far clouds drift left one pixel per tick and reappear at the right edge, 132, once
            // they are fully off screen. Near clouds drift right and wrap the opposite way.
            if (farCloudX[index] <= -backdropFarAnim.bounds[2]) {
                farCloudX[index] = 132;
            }
        }
        backdropNearAnim.update(delta);
        for (int index = 0; index < 14; index++) {
            nearCloudX[index]++;
            if (nearCloudX[index] >= 132) {
                nearCloudX[index] = -backdropNearAnim.bounds[2];
            }
        }
        backdropTopAnim.update(delta);
    }

    /**
     * The same sequence either writes record 1 or reads it back into the fields. Its layout is one
     * options byte, one flags byte, recordValues as ints, and then the saved level as a byte.
     * Reordering any step breaks existing saves.
     */
    public static final void transferState(boolean saving, boolean keepCurrentFlags) {
        setRunning(false);
        if (!saving) {
            settingsChanged = false;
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
            settingsAccessed = 1;
            setProgress2(20);
            int packedOptions = 0;
            if (saving) {
                // optionValue takes the low four bits and optionLevel the high four. For example,
                // value 3 and level 2 pack to 0x23. Both must stay within 0 to 15.
                packedOptions = optionValue + (optionLevel << 4);
            }
            // The byte is made unsigned so the high nibble cannot go negative. For example, 0xF3
            // reads as 243, which gives level 15.
            int options = toUnsigned(streamByte((byte) packedOptions, dataOut, dataIn));
            if (!saving) {
                optionValue = (byte) (options & 0xf);
                optionLevel = options >> 4;
            }
            setProgress2(40);
            byte flags = 0;
            // The flag bits are: 1 for resume, 2 for a game in progress, and 4 for sound on.
            if (resumeFlag == 1) {
                flags = 1;
            }
            if (inGameFlag == 1) {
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
                        resumeFlag = 0;
                        resumeBit = 0;
                    } else {
                        resumeFlag = 1;
                        resumeBit = 1;
                    }
                    if (gameInProgress) {
                        inGameFlag = 1;
                        flags = (byte) (resumeBit | 2);
                    } else {
                        flags = (byte) (resumeBit & ~2);
                        inGameFlag = 0;
                    }
                }
                if (soundEnabled) {
                    flags |= 4;
                }
            }
            setProgress2(60);
            byte storedFlags = streamByte(flags, dataOut, dataIn);
            if (!saving) {
                if ((storedFlags & 1) == 1) {
                    resumeFlag = 1;
                } else {
                    resumeFlag = 0;
                }
                if ((storedFlags & 2) >> 1 == 1) {
                    inGameFlag = 1;
                } else {
                    inGameFlag = 0;
                }
                if ((storedFlags & 4) >> 2 == 1) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
            }
            for (int index = 0; index < recordValues.length; index++) {
                // Each value is stored as an int but truncated to a short when assigned.
                recordValues[index] = (short) streamInt(recordValues[index], dataOut, dataIn);
            }
            if (!keepCurrentFlags && saving) {
                if (!gameInProgress) {
                    savedLevel = menuLevel;
                } else {
                    savedLevel = currentLevel;
                }
            }
            // The level is stored as one byte, so levels above 127 come back negative.
            savedLevel = streamByte((byte) savedLevel, dataOut, dataIn);
            if (!saving) {
                // A saved game in progress restores currentLevel and sets menuLevel to -1.
                // Otherwise the level goes to the menu selection.
                if (inGameFlag == 1) {
                    currentLevel = savedLevel;
                    menuLevel = -1;
                } else {
                    selectedLevel = savedLevel;
                    menuLevel = savedLevel;
                }
            }
            setProgress2(80);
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
            setProgress2(100);
        } catch (IOException e) {}
        setRunning(true);
    }

    public static final void transferGame(boolean saving) {
        setRunning(false);
        // The settings record is saved or loaded first, and then the game record. Both records
        // share one code path, so the field order below is the file format.
        transferState(saving, false);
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
            setProgress2(0);
            short[] shapes = new short[512];
            // Exactly 512 slots are written and read, so every object array must hold at least 512
            // entries.
            for (int index = 0; index < 512; index++) {
                objectTypes[index] = streamByte(objectTypes[index], dataOut, dataIn);
                objectStates[index] = streamByte(objectStates[index], dataOut, dataIn);
                objectTimers[index] = streamByte(objectTimers[index], dataOut, dataIn);
                objectRows[index] = streamByte(objectRows[index], dataOut, dataIn);
                objectColumns[index] = streamByte(objectColumns[index], dataOut, dataIn);
                // The shape lookup runs on load as well, because the argument is built before
                // streamInt reads; the row and column just read must already index inside the
                // loaded map.
                shapes[index] = (short) streamInt(shapeTable[mapTiles[objectRows[index] * mapWidth + objectColumns[index]] & 0xff][0], dataOut, dataIn);
            }
            if (!saving) {
                // Existing objects are cleared before the saved ones are placed, so a load
                // replaces the board rather than adding to it.
                clearObjects();
                // Recreate the objects that stood on special shapes
                for (int index = 0; index < 512; index++) {
                    // Only these five shape ids recreate an object. Any other shape under a saved
                    // slot is dropped.
                    switch (shapes[index]) {
                        case 133:
                            placeObject(45, objectRows[index], objectColumns[index]);
                            break;
                        case 137:
                            placeObject(43, objectRows[index], objectColumns[index]);
                            break;
                        case 141:
                            placeObject(44, objectRows[index], objectColumns[index]);
                            break;
                        case 167:
                            placeObject(46, objectRows[index], objectColumns[index]);
                            break;
                        case 168:
                            placeObject(47, objectRows[index], objectColumns[index]);
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int index = 0; index < levelFlags.length; index++) {
                levelFlags[index] = streamByte(levelFlags[index], dataOut, dataIn);
            }
            score = streamInt(score, dataOut, dataIn);
            lives = streamInt(lives, dataOut, dataIn);
            boundsLeft = streamInt(boundsLeft, dataOut, dataIn);
            boundsTop = streamInt(boundsTop, dataOut, dataIn);
            boundsRight = streamInt(boundsRight, dataOut, dataIn);
            boundsBottom = streamInt(boundsBottom, dataOut, dataIn);
            setProgress2(25);
            playerColumn = streamInt(playerColumn, dataOut, dataIn);
            playerRow = streamInt(playerRow, dataOut, dataIn);
            playerDirection = streamInt(playerDirection, dataOut, dataIn);
            playerSpeed = streamInt(playerSpeed, dataOut, dataIn);
            playerFrame = streamInt(playerFrame, dataOut, dataIn);
            levelTime = streamInt(levelTime, dataOut, dataIn);
            levelScore = streamInt(levelScore, dataOut, dataIn);
            levelBonus = streamInt(levelBonus, dataOut, dataIn);
            targetColumn = streamInt(targetColumn, dataOut, dataIn);
            targetRow = streamInt(targetRow, dataOut, dataIn);
            moveStep = streamInt(moveStep, dataOut, dataIn);
            moveDelay = streamInt(moveDelay, dataOut, dataIn);
            moveTimer = streamLong(moveTimer, dataOut, dataIn);
            comboCount = streamInt(comboCount, dataOut, dataIn);
            comboBonus = streamInt(comboBonus, dataOut, dataIn);
            bonusValue = streamInt(bonusValue, dataOut, dataIn);
            bonusTimer = streamLong(bonusTimer, dataOut, dataIn);
            enemyCount = streamInt(enemyCount, dataOut, dataIn);
            enemiesKilled = streamInt(enemiesKilled, dataOut, dataIn);
            enemySpawnDelay = streamInt(enemySpawnDelay, dataOut, dataIn);
            enemyLevel = streamInt(enemyLevel, dataOut, dataIn);
            itemCount = streamInt(itemCount, dataOut, dataIn);
            itemsCollected = streamInt(itemsCollected, dataOut, dataIn);
            keysCollected = streamInt(keysCollected, dataOut, dataIn);
            doorsOpened = streamInt(doorsOpened, dataOut, dataIn);
            stepsTaken = streamInt(stepsTaken, dataOut, dataIn);
            playerX = streamInt(playerX, dataOut, dataIn);
            playerY = streamInt(playerY, dataOut, dataIn);
            lastColumn = streamInt(lastColumn, dataOut, dataIn);
            lastRow = streamInt(lastRow, dataOut, dataIn);
            lastDirection = streamInt(lastDirection, dataOut, dataIn);
            lastFrame = streamInt(lastFrame, dataOut, dataIn);
            bonusActive = streamBoolean(bonusActive, dataOut, dataIn);
            shieldActive = streamBoolean(shieldActive, dataOut, dataIn);
            shieldTimer = streamInt(shieldTimer, dataOut, dataIn);
            powerTimer = streamInt(powerTimer, dataOut, dataIn);
            powerLevel = streamInt(powerLevel, dataOut, dataIn);
            for (int index = 0; index < slotAmounts.length; index++) {
                slotAmounts[index] = streamInt(slotAmounts[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotTimers.length; index++) {
                slotTimers[index] = streamInt(slotTimers[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotStates.length; index++) {
                slotStates[index] = streamByte(slotStates[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotX.length; index++) {
                slotX[index] = streamInt(slotX[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotY.length; index++) {
                slotY[index] = streamInt(slotY[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotCooldowns.length; index++) {
                slotCooldowns[index] = streamInt(slotCooldowns[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotLimits.length; index++) {
                slotLimits[index] = streamInt(slotLimits[index], dataOut, dataIn);
            }
            for (int index = 0; index < slotCapacities.length; index++) {
                slotCapacities[index] = streamByte(slotCapacities[index], dataOut, dataIn);
            }
            setProgress2(50);
            markerIndex = streamByte(markerIndex, dataOut, dataIn);
            for (int index = 0; index < markerPositions.length; index++) {
                markerPositions[index] = streamInt(markerPositions[index], dataOut, dataIn);
            }
            markerCount = streamByte(markerCount, dataOut, dataIn);
            trapCount = streamInt(trapCount, dataOut, dataIn);
            for (int index = 0; index < trapPositions.length; index++) {
                trapPositions[index] = streamInt(trapPositions[index], dataOut, dataIn);
            }
            for (int index = 0; index < trapStates.length; index++) {
                trapStates[index] = streamByte(trapStates[index], dataOut, dataIn);
            }
            trapIndex = streamByte(trapIndex, dataOut, dataIn);
            switchCount = streamInt(switchCount, dataOut, dataIn);
            for (int index = 0; index < switchPositions.length; index++) {
                switchPositions[index] = streamInt(switchPositions[index], dataOut, dataIn);
            }
            for (int index = 0; index < switchStates.length; index++) {
                switchStates[index] = streamByte(switchStates[index], dataOut, dataIn);
            }
            switchIndex = streamByte(switchIndex, dataOut, dataIn);
            gateCount = streamInt(gateCount, dataOut, dataIn);
            for (int index = 0; index < gateStates.length; index++) {
                gateStates[index] = streamByte(gateStates[index], dataOut, dataIn);
            }
            gateIndex = streamByte(gateIndex, dataOut, dataIn);
            gateMode = streamByte(gateMode, dataOut, dataIn);
            elapsedTime = streamInt(elapsedTime, dataOut, dataIn);
            setProgress2(75);
            if (saving) {
                // Each special tile is written as kind, row, column; -1 ends the list
                for (int row = 0; row < mapHeight; row++) {
                    for (int column = 0; column < mapWidth; column++) {
                        short tile = tileAt(row, column);
                        if (isObjectTile(tile)) {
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
                setProgress2(100);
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
                    if ((kind = objectKindFor(tile)) != -1) {
                        placeObject(kind, row, column);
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
    public static final void showText(String trackName) {
        if (gameState == 20) {
            return;
        }
        if (soundEnabled && !paused) {
            // Timing is stopped around loading and playback, so that time is not counted as frame
            // time.
            setRunning(false);
            int playerIndex = 0;
            activePlayer = -1;
            if (activePlayer == -1 && !soundSuppressed) {
                if (!trackName.equals(currentTrack)) {
                    stopTrack(0);
                    loadTrack(0, trackName, false);
                    currentTrack = trackName;
                }
                playTrack(0);
                activePlayer = 0;
            }
            setRunning(true);
        }
    }

    /**
     * Resuming resets both timestamps, so time spent stopped does not reach the next frame's
     * delta. It also keeps paint from treating the stop as a gap over one second.
     */
    public static final void setRunning(boolean active) {
        timingActive = active;
        if (active) {
            lastFrameTime = System.currentTimeMillis();
            lastPaintTime = System.currentTimeMillis();
        }
    }

    public GameCanvas(Display midletDisplay) {
        instance = this;
        display = midletDisplay;
        setFullScreenMode(true);
        running = true;
        // The save store is opened with the canvas and closed by stopLoop.
        openSaveStore();
    }

    public static final void resetTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    public final void run() {
        if (running) {
            currentFrameTime = System.currentTimeMillis();
            // On the first frame elapsed is 0. Because the padding requires elapsed > 0, no sleep
            // happens.
            if (lastFrameTime == 0L) {
                lastFrameTime = currentFrameTime;
            }
            long elapsed = currentFrameTime - lastFrameTime;
            lastFrameTime = currentFrameTime;
            // Keep each frame at least 65 ms long
            if (elapsed > 0L && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                    lastFrameTime += 65L - elapsed;
                    elapsed += 65L - elapsed;
                } catch (Exception e) {}
            }
            stepState(elapsed);
            if (running && repaintEnabled) {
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
        if (paused) {
            return;
        }
        ((Canvas) GameMidlet.canvas).repaint();
        ((Canvas) GameMidlet.canvas).serviceRepaints();
    }

    public static final void stopLoop() {
        running = false;
        closeSaveStore();
    }

    public static final void resumeGame() {
        // Both calls are guarded by paused, so repeated pause or resume calls run their step only
        // once.
        if (paused) {
            resetFrame();
            paused = false;
        }
    }

    public final void showNotify() {}

    public static final void pauseGame() {
        if (!paused) {
            advanceState();
            paused = true;
        }
    }

    public final void hideNotify() {}

    public final synchronized void paint(Graphics graphics) {
        if (timingActive) {
            long now;
            long sinceLastPaint;
            if (lastPaintTime == 0L) {
                lastPaintTime = now = System.currentTimeMillis();
                sinceLastPaint = 0L;
            } else {
                sinceLastPaint = (now = System.currentTimeMillis()) - lastPaintTime;
            }
            // A long gap between paints means the application was interrupted
            if (sinceLastPaint > 1000L && !paused) {
                pauseGame();
                resumeGame();
            }
            lastPaintTime = now;
        }
        paintState(graphics);
    }
}
