import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] frameData;

    private static byte[] tileFlags;

    public static byte[] pngHeader = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };

    private static char[] textChars;

    private static short[] bufferA;

    private static short[] bufferB;

    private static short[] blockIds;

    public static int activeLayer;

    private static boolean paused = false;

    private static byte clipCount = 0;

    private static boolean soundOn;

    public static int[][] animTable;

    public static short[] blockTypes;

    public static byte mapWidth;

    public static int offsetX;

    public static int offsetY;

    private static byte currentScreen = -1;

    public static short[] blockedCells = null;

    private static short[][] glyphCache;

    private static byte lineWidthLimit;

    public static byte gameMode2;

    private static boolean needsRedraw;

    public static GameCanvas instance;

    private static Display display;

    private static long lastTick;

    private static long frameTime = System.currentTimeMillis();

    public static Random random;

    private static boolean loaded2;

    private static byte[] frameSpeeds = new byte[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    private static long elapsed = 0L;

    private static Image bgImage = null;

    private static byte[] activeFlags;

    private static byte[] cellX;

    private static byte[] cellY;

    private static byte[] cellState;

    private static byte[] cellHealth;

    private static byte[][] unitStats;

    private static Image iconA;

    private static Image bigIcon;

    private static Image background;

    private static int boardX;

    private static int boardY;

    private static int cursorX;

    private static int cursorY;

    private static boolean canDown;

    private static boolean actionHeld;

    private static boolean canLeft;

    private static boolean bannerShown;

    private static boolean flagN;

    private static boolean flagO;

    private static boolean flagP;

    public static boolean hasMoved;

    private static boolean flagQ;

    private static boolean extraFlag;

    public static byte[][][] levelMaps;

    public static boolean[][] walkable;

    public static byte[] cellStates;

    public static int enemyCount = 0;

    public static byte inputType;

    private static int scrollOffset;

    private static int gameMode;

    private static int bombsTotal;

    private static int lifeCount;

    public static byte menuChoice = 0;

    private static int itemsPerPage;

    private static int levelNo;

    private static int fadeStep;

    private static int colCount2;

    private static int barY;

    private static int ammoLeft;

    private static int gemCount;

    private static int coinCount;

    private static int mpBase;

    private static int nextScreen;

    private static int loopIndex = 0;

    private static int money;

    private static int defense;

    private static int morale;

    private static int energy;

    private static int killCount;

    private static int comboA;

    private static int armyPower;

    private static int currentYear;

    private static int currentWeek;

    private static int selectedSlot;

    private static int baseY;

    private static int pauseTicks2;

    private static int ammo;

    private static int bonusB;

    private static int bonusPointsC;

    private static int armor;

    private static int chainCount;

    private static int alertLevel;

    private static int hitCount;

    private static int spareA;

    private static int difficultyLevel;

    private static int lastTier;

    private static int tierBonus;

    private static int baseBonus;

    private static int extraScore;

    private static boolean iconFlagA;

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

    private static byte activeCount;

    private static Sprite[] spriteSlots;

    private static int[] spriteOwner;

    private static byte busyCount;

    private static int effectCount;

    private static Sprite[] effectSprites;

    /**
     * Per effect slot: [0] kind (-1 means free), [1] direction of the current step (0 means idle),
     * [2] and [3] cell x and y, [4] and [5] pixel offsets within the step.
     */
    private static byte[][] effectState;

    private static long effectTimer;

    public static int costDrop;

    private static final void pickVisibleSlots() {
        int lastOpen;
        if ((lastOpen = findLastOpenTile()) == -1) {
            return;
        }
        // About a third of the occupied range, capped at 20. For example, lastOpen 29 gives
        // 30*33/100 = 9 slots; lastOpen 99 gives 33, capped to 20.
        menuCount = (lastOpen + 1) * 33 / 100;
        if (menuCount > 20) {
            menuCount = 20;
        }
        int i = 0;
        int start = lastOpen;
        // Each slot draws one random tile. The slot stays -1 when the tile is empty or hasMenuItem
        // reports it already taken, so fewer than menuCount tiles may end up chosen.
        for (int slot = 0; slot < menuCount; slot++) {
            int tile;
            tile = randomInRange(0, start);
            menuItems[slot] = -1;
            if (activeFlags[tile] != 0 && !hasMenuItem(tile)) {
                menuItems[slot] = tile;
            }
        }
    }

    public static final boolean startCountdown() {
        if (countdownA != -1) {
            return false;
        }
        menuState3 = 0;
        menuTarget = 3;
        // Ten steps. advanceCountdown runs once per accumulated block of more than 500 ms, so the
        // damage lands after roughly five seconds.
        countdownA = 10;
        pickVisibleSlots();
        return true;
    }

    private static final int tickStep(long time) {
        if (countdownA != -1) {
            nudgeView(menuState3, menuTarget);
            // The sign flips on every tick, so nudgeView alternates between +3 and -3 for as long
            // as the countdown runs.
            menuTarget = (byte)-menuTarget;
            return 1;
        }
        return 0;
    }

    private static final void advanceCountdown() {
        if (countdownA != -1) {
            countdownA--;
            // The queue entry is added and processed on the fourth step, partway through the
            // countdown.
            if (countdownA == 6) {
                addToQueue(2, 140, 0, 4);
                processQueue();
            }
            // When the countdown passes zero it returns to idle (-1), and every chosen tile loses
            // 65 health.
            if (countdownA < 0) {
                countdownA = -1;
                for (int i2 = 0; i2 < menuCount; i2++) {
                    int tile;
                    if ((tile = menuItems[i2]) != -1) {
                        // The compound subtraction narrows back to byte. For example, health 70
                        // leaves 5 and the tile survives; health 60 gives -5 and the tile is
                        // removed and its slot cleared.
                        cellHealth[tile] -= 65;
                        if (cellHealth[tile] < 1) {
                            menuItems[i2] = -1;
                            removeAt(cellX[tile], cellY[tile]);
                        }
                    }
                }
                requestRedraw();
            }
        }
    }

    private static final void clearVisibleSlots() {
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
        if ((lastOpen = findLastOpenTile()) == -1) {
            return;
        }
        // The slot count scales with how far enemyCount exceeds extraScore + baseBonus. With a
        // limit of 10: 8 enemies give 0 slots, 15 give 30, and 25 give 100, which is capped to 64.
        int limit = extraScore + baseBonus;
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
            if (activeFlags[tile] != 0 && !isPendingSlot(tile)) {
                pendingSlots[slot] = tile;
            }
        }
    }

    public static final boolean revealPendingSlots() {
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
        if (activeFlags[tile] == 0 || (cellState[tile] & 0x40) != 0) {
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
                switch (kind = unitStats[activeFlags[tile]][0]) {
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
                spriteSlots[i].setActive(true);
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
                switch (kind = unitStats[activeFlags[spriteOwner[i]]][0]) {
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
                spriteSlots[i].setActive(true);
            }
        }
    }

    private static final int updateSprites(long time) {
        if (activeCount == 0) {
            return 0;
        }
        for (int i2 = 0; i2 < 4; i2++) {
            if (spriteOwner[i2] != -1) {
                if (!spriteSlots[i2].isActive()) {
                    activeCount--;
                    busyCount--;
                    short[] pos;
                    // The clip rectangle uses the sprite's last position with the 12-pixel y
                    // offset that paintSprites adds taken back out.
                    addClipRect((pos = spriteSlots[i2].position)[0], pos[1] - 12, pos[2], pos[3]);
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
                if (spriteSlots[i2].advanceFrame(time)) {
                    short[] pos;
                    addClipRect((pos = spriteSlots[i2].position)[0], pos[1] - 12, pos[2], pos[3]);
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
                    spriteSlots[i].isActive()) {
                // Cells are 16 pixels square and drawn 12 pixels below the view offset.
                spriteSlots[i].paint(graphics, cellX[tile] * 16 + offsetX, cellY[tile] * 16 + offsetY + 12);
            }
        }
    }

    /**
     * The steps run in a fixed order with rising progress values from 27 to 40. clearEffects needs
     * effectState from initEffects to already exist.
     */
    private static final void resetLevel3() {
        touchX = -1;
        touchY = -1;
        initUnitSlots();
        setProgress(27);
        initShots();
        setProgress(29);
        initMove();
        setProgress(30);
        initPopup();
        setProgress(33);
        initMenu();
        setProgress(35);
        allocPendingSlots();
        initSpritePool();
        setProgress(38);
        clearEffects();
        setProgress(40);
    }

    /**
     * This releases the per-level state that resetLevel3 set up; afterwards the pending slots and
     * sprite pool are null until the next reset.
     */
    private static final void clearLevel() {
        touchX = -1;
        touchY = -1;
        clearUnitSlots();
        clearShots();
        clearMove();
        resetPopup();
        resetMenu();
        clearVisibleSlots();
        releaseSpritePool();
        resetEffectCount();
    }

    private static final void resetSprites() {
        animateUnits();
        restartShotAnims();
        refreshSprites();
    }

    private static final int updateFrame(long time) {
        paintUnits(time);
        paintShots(time);
        paintMove(time);
        updateEffectAnim(time);
        // The checks short-circuit. When tickStep reports work, updatePopup and updateSprites are
        // skipped for that frame, so sprite finishes are only noticed on frames without a running
        // countdown.
        if (tickStep(time) == 0 &&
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

    public static final int findLastOpenTile() {
        if (activeFlags == null)
            return -1;
        int i = 0;
        // The scan runs from cell 511 down, so the highest occupied index among the 512 cells is
        // returned, or -1 when none is occupied.
        for (int j = 511; j > -1; j--) {
            if (activeFlags[j] != 0)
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
        // only when getTile is nonzero and isWallTile reports true for it.
        if (x >= 0 && y >= 0 && x <= mapWidth && y <= mapWidth) {
            short blk;
            if ((blk = getTile(x, y)) == 0) {
                return false;
            }
            int i3 = 0;
            int i4 = 0;
            if (blk < 0) {
                blk = getTile(x, y);
            }
            if (isWallTile(blk))
                return true;
            return false;
        }
        return false;
    }

    private static final boolean hasTouch() {
        if (touchX != -1) {
            return true;
        }
        return false;
    }

    private static final void setTouch(int x, int y) {
        touchX = x;
        touchY = y;
    }

    private static final void clearTouch() {
        touchX = -1;
        touchY = -1;
    }

    /**
     * A touchX of -1 means no pending touch. A touch is consumed once and forces a full-screen
     * 132x176 clip.
     */
    private static final void handleTouch() {
        if (touchX == -1) {
            return;
        }
        cursorX = touchX;
        cursorY = touchY;
        boardX = touchX;
        boardY = touchY;
        updateView();
        requestRedraw();
        flushScroll();
        addClipRect(0, 0, 132, 176);
        touchX = -1;
        touchY = -1;
    }

    private static final void checkBonusA() {
        if (defense >= 1200)
            tryDeployUnits();
    }

    private static final void refreshStage() {
        tryMoveAny();
    }

    /**
     * The batch shrinks as killCount + costDrop grows. At difficulty 2 the sums below 25 spawn 15
     * and those below 40 spawn 6. From 40 on nothing spawns.
     */
    private static final void spawnWaves() {
        if (defense >= 1200) {
            int count = 0;
            if (killCount + costDrop < 25) {
                count = 5 * (difficultyLevel + 1);
            } else if (killCount + costDrop < 40) {
                count = 2 * (difficultyLevel + 1);
            } else if (killCount + costDrop < 55) {
                count = 0 * (difficultyLevel + 1);
            }
            for (int i = 0; i < count; i++)
                spawnAnyShooter();
        }
    }

    private static final void advanceRound() {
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
        effectState = (byte[][])null;
        effectState = new byte[20][6];
        for (int i = 0; i < 20; i++) {
            short[] ss = null;
            int tile;
            // Values 0 to 3 give a one-element array holding that value. Values 4 and 5 leave it
            // null, so about a third of the effect sprites get no array.
            if ((tile = randomInRange(0, 5)) < 4) {
                (ss = new short[1])[0] = (short)(0 + tile);
            }
            // Progress advances from 20 to 39 across the 20 effect sprites.
            setProgress(20 + i);
            effectSprites[i] = Sprite.create(2, null, ss);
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
        int lastOpen = findLastOpenTile();
        int i2 = -1;
        boolean ok;
        // Up to lastOpen + 1 random tiles are tried until one places. When lastOpen is -1 the loop
        // does not run and false is returned.
        for (ok = false; !ok && i2 < lastOpen;
             ok = placeEffect(slot, randomInRange(0, lastOpen)),
                     i2++) {}
        return ok;
    }

    private static final boolean placeEffect(int slot, int tile) {
        if (activeFlags[tile] == 0) {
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
        // Kind 3 can only be chosen while baseBonus is positive.
        if (baseBonus <= 0)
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
        effectSprites[slot].reset();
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
        // pool size. At difficulty 0 with no defense, all effects are removed. Other levels leave
        // the count unchanged.
        switch (difficultyLevel) {
            case 0:
                if (defense > 0) {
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
                int py = effectState[i][5] + effectState[i][3] * 16 + offsetY + 12;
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
        addClipRect((pos = effectSprites[slot].position)[0], pos[1]
                - 12, pos[2], pos[3]);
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
        addClipRect((pos = effectSprites[slot].position)[0], pos[1]
                - 12, pos[2], pos[3]);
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
        effectSprites[slot].reset();
        effectState[slot][4] = 0;
        effectState[slot][5] = 0;
    }

    private static final void updateEffectAnim(long time) {
        for (int slot = 0; slot < 20; slot++) {
            // Column 2 is -1 exactly when the slot is free, so it serves as the occupied test
            // here.
            if (effectState[slot][2] != -1) {
                if (effectSprites[slot].advanceFrame(time)) {
                    short[] pos;
                    addClipRect((pos = effectSprites[slot].position)[0], pos[1]
                            - 12, pos[2], pos[3]);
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
                effectSprites[slot].paint(graphics, dx + x * 16 + offsetX, dy + y * 16 + offsetY + 12);
            }
        }
    }
}
