import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding the title sequence, the ending and the animated map decorations. All state is
 * static and shared, and coordinates assume a 132 by 176 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Height of the strip above the play area. Rectangles passed to addClipRect use draw y minus
     * this value.
     */
    public static final int BORDER_TOP = 12;

    private static byte[][] dataRows;
    private static byte[][][] columnTypes;
    private static byte[] byteTable;
    private static char[] charTable;
    private static short[] wordTable;
    private static short[] wordList;
    private static short[] wordBuffer;
    private static short[] wordValues;
    private static short[] wordCodes;
    public static int[] counters = new int[1];
    public static int activeLayer;
    public static int eventCount;
    public static boolean musicStarted = false;
    public static short[] blockTypes;
    public static byte mapHeight;
    public static byte mapWidth;
    public static int offsetX;
    public static int offsetY;
    public static short[] bufferC = null;
    private static byte[] keyBuffer = new byte[21];
    private static byte[] flagBytes;
    private static byte lineWidthLimit;
    private static short[] bestList;
    private static short[] rankList;
    private static boolean setup2;
    private static boolean introFlag = true;
    private static boolean firstFrame = true;
    public static Random random;
    private static boolean canAct;
    private static boolean bonusActive;
    private static boolean canPlace;
    private static boolean readyFlag = true;
    private static byte[] frameSpeeds = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static byte[] frameDelays;
    private static byte[] cellY;
    public static int tickCount;
    private static boolean canSelect;
    private static boolean cloudVisible;
    private static boolean coinVisible;
    public static int goldCount;
    public static int mapPixelH;
    public static boolean stateFlag;
    private static boolean primaryFlag;
    private static boolean secondaryFlag;
    private static boolean tertiaryFlag;
    private static int spawnTimer;
    private static int baseBonus;
    private static int activeCount2;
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
    private static Sprite[] blockSprites;
    private static byte[] blockCellX;
    private static byte[] blockCellY;
    public static Image currentImage;
    public static int cursorFrame;
    public static byte introMode;
    public static byte menuState3;
    public static boolean submenuOpen;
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
    private static int scrollStep;
    private static int slideProgress;
    private static int stepTimer;
    private static Image splashImage;
    public static int delayCounter;
    public static byte menuChoice2;
    public static byte scrollState;
    public static int pointsA;
    public static int mapWidthPx;
    public static int mapHeightPx;
    public static Sprite leftFlyer;
    public static Sprite heroSprite;
    public static Sprite heroAltSprite;
    public static Sprite columnSprite;
    public static Image jumpImage;
    public static Image captionImage;
    public static int[] flyerX;
    public static int[] flyerY;
    public static int heroX;
    public static int heroY;
    public static Sprite rightFlyer;
    public static Sprite flockSprite;
    public static Sprite endCloudSprite;
    public static Sprite sparkSprite;
    public static Sprite ornamentSprite;
    public static int[] endCloudX;
    public static int[] endCloudY;
    public static int[] sparkX;
    public static int[] sparkY;
    public static boolean initialized;

    private static final void initBubbles() {
        bubbleX = new int[6];
        bubbleY = new int[6];
        bubbleSpeed = new byte[6];
        bubbleSprites = new Sprite[6];
        for (int i = 0; i < 6; i++) {
            // Random start in the left half of the map, on even pixels. With goldCount 160 the
            // modulus is 40, giving x from 0 to 78. goldCount and mapPixelH must be at least 4, or
            // the modulus is zero and % throws.
            bubbleX[i] = (Math.abs(random.nextInt()) % (goldCount >> 2)) << 1;
            bubbleY[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2)) << 1;
            byte[] bArr = bubbleSpeed;
            int nextInt = (Math.abs(random.nextInt()) % 4) + 1;
            bArr[i] = (byte) nextInt;
            bubbleSprites[i] = Sprite.create(2, null, null);
            bubbleSprites[i].setSequence(7);
            bubbleSprites[i].reset();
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
                int[] iArr = bubbleX;
                iArr[i] = iArr[i] + bubbleSpeed[i];
                int[] iArr2 = bubbleY;
                iArr2[i] = iArr2[i] - bubbleSpeed[i];

                int i2 = bubbleX[i];
                int i3 = goldCount;
                // A bubble leaving the right edge restarts one sprite width left of x 0 and slides
                // back in. One leaving the top, above BORDER_TOP, restarts at the map bottom.
                if (i2 >= i3) {
                    bubbleX[i] = -bubbleSprites[i].bounds[2];
                }

                if (bubbleY[i] <= (-bubbleSprites[i].bounds[3]) + BORDER_TOP) {
                    bubbleY[i] = mapPixelH;
                }
            }
            bubbleTimer -= 100;
        }
    }

    private static final void initEnemies() {
        enemyX = new int[8];
        enemyY = new int[8];
        enemySpeed = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Multiples of 4 across the whole map: with goldCount 160, x ranges from 0 to 156.
            enemyX[i] = (Math.abs(random.nextInt()) % (goldCount >> 2)) << 2;
            enemyY[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2)) << 2;
            byte[] bArr = enemySpeed;
            int nextInt = (Math.abs(random.nextInt()) % 2) + 1;
            bArr[i] = (byte) nextInt;
        }
        enemySprite = Sprite.create(2, null, null);
        enemySprite.setSequence(13);
        enemyTimer = 0L;
    }

    private static final void drawEnemies(Graphics g) {
        for (int i = 0; i < 8; i++) {
            int nX = enemyX[i] + offsetX;
            int nY = enemyY[i] + offsetY;
            enemySprite.draw(g, nX, nY);
            addClipRect(
                nX,
                nY - 12,
                enemySprite.bounds[2] + (enemySpeed[i] << 1),
                enemySprite.bounds[3] * 2
            );
        }
    }

    private static final void updateEnemies(long dt) {
        enemyTimer += dt;
        // Same fixed-step scheme as the bubbles, with a 500 ms step. Enemies drift up and left by
        // 1 or 2 px per step.
        if (enemyTimer > 500) {
            for (int i = 0; i < 8; i++) {
                int[] iArr = enemyX;
                iArr[i] = iArr[i] - enemySpeed[i];
                int[] iArr2 = enemyY;
                iArr2[i] = iArr2[i] - enemySpeed[i];
                int i2 = enemyX[i];
                int i3 = enemySprite.bounds[2];
                if (i2 <= (-i3)) {
                    enemyX[i] = goldCount;
                }
                if (enemyY[i] <= (-enemySprite.bounds[3]) + BORDER_TOP) {
                    enemyY[i] = mapPixelH;
                }
            }
            enemyTimer -= 500;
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
                    blockSprites[idx].reset();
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
        prepareScreen();
        difficulty2 = 1;
        scrollTarget = -48;
        frameCounter2 = 0;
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
        titleSprite = Sprite.create(2, null, null);
        titleSprite.setSequence(7);
        titleSprite.reset();
        menuSprite = Sprite.create(2, null, null);
        menuSprite.setSequence(7);
        menuSprite.reset();
        logoSprite = Sprite.create(2, null, null);
        logoSprite.setSequence(20);
        logoSprite.reset();
        logoSprite.reset();
        titleSpriteX = 132;
        titleSpriteY = 88;
        menuSpriteX = -titleSprite.bounds[2];
        menuSpriteY = 88;
        startSpriteX = -menuSprite.bounds[2];
        startSpriteY = 176 >> 1 - menuSprite.bounds[3] - menuSprite.bounds[3] >> 1;
    }

    public static final void initTitleMap() {
        loadMap(1, 0);
        goldCount = mapWidth * 16;
        mapPixelH = mapHeight * 16;
        // center a map that is smaller than the screen
        if (goldCount < 132) {
            offsetX = (132 - goldCount) / 2;
        }
        if (mapPixelH < 176) {
            offsetY = (176 - mapPixelH) / 2;
        }
    }

    public static final void loadTitleImages() {
        try {
            titleImage2 = Image.createImage("/L09");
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
        scrollStep = (scrollStartY + scrollTarget) / 4;

        slideX = 132;
        stepTimer = 0;
        // Pages 277 to 280 are shown, four in all, since paintScreen2 and updateFrame2 stop at
        // 281.
        slideProgress = 277;
    }

    public static final void releaseImages() {
        splashImage = null;
        cloudX = null;
        cloudY = null;
        cloudSprite = null;
        titleSprite = null;
        logoSprite = null;
        titleImage2 = null;
        logoImage = null;
        releaseMapData();
        releaseSpriteData();
        releaseBuffers();
    }

    public static final void paintScreen2(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // difficulty2 is the title phase: 0 is the splash, positive scrolls up the map, -1 is the
        // settled title, and -2 or below is a white flash.
        if (difficulty2 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.drawImage(
                splashImage, (132 - splashImage.getWidth()) / 2,
                (166 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT
            );
            currentImage = null;
            drawBackButton(g);
            cursorFrame = 292;
            drawHud(g);
            return;
        }
        drawBackground(g);
        if (difficulty2 <= -2) {
            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            return;
        }
        if (difficulty2 == -1) {
            g.setClip(0, 0, 132, 176);
            g.drawImage(
                logoImage, 66 + (logoImage.getWidth() >> 2),
                44 - (titleImage2.getHeight() >> 1) - (logoImage.getHeight() / 3),
                Graphics.TOP | Graphics.RIGHT
            );
            g.drawImage(
                titleImage2, 66, 44,
                Graphics.HCENTER | Graphics.TOP
            );
            logoSprite.draw(g, titleSpriteX, titleSpriteY);
            titleSprite.draw(g, menuSpriteX, menuSpriteY);
            menuSprite.draw(g, startSpriteX, startSpriteY);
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
        if (slideProgress < 281) {
            drawWrappedText(g, slideProgress, slideX, 131, 132, 45, 0, 17);
        }

        // frameCounter2 cycles from 0 to 19, so this line shows for 10 of every 20 updates.
        if (frameCounter2 < 10 && difficulty2 != -1) {
            drawTextLine(g, 256, 132, 174, 40);
        }
    }

    public static final void updateFrame2(long dt) {
        if (difficulty2 == 0) {
            if (!musicStarted) {
                difficulty2 = 1;
                showText("/s01");
            }
            return;
        }
        // From -5 the flash branch runs four updates before the phase reaches -1. Each of them
        // forces a full repaint.
        if (difficulty2 <= -2) {
            difficulty2++;
            requestRedraw();
            flushScroll();
            addClipRect(0, 0, 132, 176);
            return;
        }
        frameCounter2 = (frameCounter2 + 1) % 20;
        // Still scrolling. Event 4 jumps straight to the flash and places offsetY 5 past
        // scrollTarget.
        if (offsetY < scrollTarget && difficulty2 > -1) {
            for (int i = 0; i < eventCount; i++) {
                switch (counters[i]) {
                    case 4:
                        difficulty2 = (byte) (-5);
                        offsetY = scrollTarget - difficulty2;
                        break;
                    default:
                        break;
                }
            }
            nudgeView(0, -difficulty2);
        } else {
            // During the flash nothing below runs.
            if (difficulty2 < -1) {
                return;
            }
            // The first arrival at -1 repaints the whole screen once. Later updates only add the
            // rectangles below.
            if (difficulty2 != -1) {
                requestRedraw();
                flushScroll();
                addClipRect(0, 0, 132, 176);
            }
            difficulty2 = -1;

        }

        for (int i2 = 0; i2 < 5; i2++) {
            // Clouds drift 1 px left per update and re-enter at the right screen edge. Their x
            // ignores offsetX, as in paintScreen2.
            cloudX[i2] = cloudX[i2] - 1;
            if (cloudX[i2] <= (-cloudSprite.bounds[2])) {
                cloudX[i2] = 132;
            }
        }
        if (difficulty2 == -1) {
            // Mirrors the drawing in paintScreen2. The logo is anchored TOP|RIGHT at 66 plus a
            // quarter of its width, so a 40 px logo spans x 36 to 76.
            addClipRect(
                66 + (logoImage.getWidth() >> 2) - (logoImage.getWidth()),
                44 - (titleImage2.getHeight() >> 1) - (logoImage.getHeight() / 3),
                logoImage.getWidth(),
                logoImage.getHeight()
            );
            addClipRect(
                66 - (titleImage2.getWidth() >> 1),
                44,
                titleImage2.getWidth(),
                titleImage2.getHeight()
            );
            addClipRect(logoSprite.bounds[0], logoSprite.bounds[1], logoSprite.bounds[2], logoSprite.bounds[3]);
            addClipRect(
                titleSprite.bounds[0],
                titleSprite.bounds[1],
                titleSprite.bounds[2],
                titleSprite.bounds[3]
            );
            addClipRect(menuSprite.bounds[0], menuSprite.bounds[1], menuSprite.bounds[2], menuSprite.bounds[3]);

            logoSprite.update(dt);
            titleSprite.update(dt);
            menuSprite.update(dt);
            titleSpriteX -= 2;
            titleSpriteY -= 2;
            if ((titleSpriteX <= (-logoSprite.bounds[2])) && (titleSpriteY <= (-logoSprite.bounds[3]))) {
                // Resetting to 396,352, three screen widths and two heights away, keeps it off
                // screen for 132 updates at 2 px each before it re-enters.
                titleSpriteX = 396;
                titleSpriteY = 352;
            }
            menuSpriteX += 2;
            menuSpriteY -= 2;
            if ((menuSpriteX >= 132) && (menuSpriteY <= (-titleSprite.bounds[3]))) {
                // Restarts two screen widths further left than its first entry, at the same y of
                // 352.
                menuSpriteX = (-titleSprite.bounds[2]) - 264;
                menuSpriteY = 352;
            }
            startSpriteX += 2;
            startSpriteY -= 2;
            if ((startSpriteX >= 132) && (startSpriteY <= (-menuSprite.bounds[3]))) {
                startSpriteX = (-(menuSprite.bounds[2] << 1)) - 264;
                startSpriteY = 352 + menuSprite.bounds[3];
            }
        }
        // Input runs only once the title has settled. An open submenu takes priority over
        // processEvents, and otherwise timer handling runs.
        if (difficulty2 == -1) {
            if (submenuOpen) {

                updateSubMenu(dt);
            } else if (initialized) {

                processEvents(dt);
            } else {

                onTimer(dt);
                addElapsed(dt);
            }
        }

        // In the title phase difficulty2 is -1, so stepTimer falls on every update and never
        // reaches a positive scrollStep. Text pages advance only while scrolling in phase 1.
        stepTimer += difficulty2;
        // Halving slides text toward x 0: 132 becomes 66, 33, 16, 8, 4, 2, 1, 0. -132 stops at -1,
        // because the shift keeps the sign.
        slideX >>= 1;
        if (stepTimer >= scrollStep) {
            stepTimer = 0;
            slideProgress++;
            if (slideProgress < 281) {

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

    public static final void resetLevel() {
        initVerbBuffer();
        setViewport(0, 0, 132, 176, 0, 12);
        scrollState = 1;

        // pointsA is the offsetY at which updateEnding stops scrolling. scrollState drives
        // nudgeView until then and becomes -1 afterward.
        pointsA = (-32);
        menuState3 = 1;
        menuState3 = (byte) (-1);
        loadPage(4);
        delayCounter = 0;
    }

    public static final void releaseEnding() {
        // leaveEnding runs first, while the ending fields are still set.
        leaveEnding();
        releaseSpriteData();
        releaseBuffers();
        leftFlyer = null;
        heroSprite = null;
        heroAltSprite = null;
        columnSprite = null;
        flyerX = null;
        flyerY = null;
        captionImage = null;
        rightFlyer = null;
        flockSprite = null;
        endCloudSprite = null;
        sparkSprite = null;
        ornamentSprite = null;
        endCloudX = null;
        endCloudY = null;
        sparkX = null;
        sparkY = null;
        releaseMapData();
    }

    public static final void prepareEndingMap() {
        bufferC = null;
        loadMap(2, 0);
    }

    /**
     * Requires loadEndingSprites and loadEndingExtras first, since it reads hero, flyer, cloud and
     * spark sprite sizes. The map is centred horizontally and bottom-aligned, and the hero is
     * centred on the 132 by 176 screen.
     */
    public static final void initEndingLayout() {
        menuChoice2 = 0;
        delayCounter = 0;
        mapWidthPx = mapWidth * 16;
        mapHeightPx = mapHeight * 16;
        offsetX = -(mapWidthPx - 132 >> 1);
        offsetY = -(mapHeightPx - 176);
        heroX = 66 - (heroSprite.bounds[2] >> 1);
        heroY = 88 - (heroSprite.bounds[3] >> 1);
        // three flyers start off the left edge, three off the right edge
        flyerX = new int[6];
        flyerY = new int[6];
        flyerX[0] = -leftFlyer.bounds[2];
        flyerY[0] = 44 + leftFlyer.bounds[3];
        flyerX[1] = -leftFlyer.bounds[2];
        flyerY[1] = 22 + (leftFlyer.bounds[3] << 1);
        flyerX[2] = -leftFlyer.bounds[2];
        flyerY[2] = 66;
        flyerX[3] = 132;
        flyerY[3] = 44 + leftFlyer.bounds[3];
        flyerX[4] = 132;
        flyerY[4] = 22 + (leftFlyer.bounds[3] << 1);
        flyerX[5] = 132;
        flyerY[5] = 66;
        endCloudX = new int[6];
        endCloudY = new int[6];
        for (int i = 0; i < 6; i++) {
            endCloudX[i] = (Math.abs(random.nextInt()) % (mapWidthPx >> 2)) << 2;
            endCloudY[i] = mapHeightPx - i * endCloudSprite.bounds[3];
        }
        sparkX = new int[14];
        sparkY = new int[14];
        for (int i = 0; i < 14; i++) {
            sparkX[i] = (Math.abs(random.nextInt()) % (mapWidthPx >> 2)) << 2;
            sparkY[i] = mapHeightPx - i * sparkSprite.bounds[3];
        }
    }

    public static final void loadEndingSprites() {
        leftFlyer = Sprite.create(2, null, null);
        rightFlyer = Sprite.create(2, null, null);
        rightFlyer.setSequence(14);
        rightFlyer.reset();
        leftFlyer.setSequence(24);
        leftFlyer.reset();
        heroSprite = Sprite.create(2, null, null);
        heroSprite.setSequence(17);
        heroSprite.reset();
        heroAltSprite = Sprite.create(2, null, null);
        heroAltSprite.setSequence(8);
        heroSprite.reset();
        columnSprite = Sprite.create(2, null, null);
        columnSprite.setSequence(10);
        columnSprite.reset();
        captionImage = buildImage((short) 25355, (byte) -1, null);
        try {
            jumpImage = Image.createImage("/J.png");
        } catch (IOException exception) {
        }
        enterEnding();
    }

    public static final void loadEndingExtras() {
        Object spare = null;
        short[] ss = new short[1];
        flockSprite = Sprite.create(2, null, null);
        flockSprite.setSequence(5);
        flockSprite.reset();
        endCloudSprite = Sprite.create(2, null, null);
        endCloudSprite.setSequence(13);
        sparkSprite = Sprite.create(2, null, null);
        sparkSprite.setSequence(7);
        sparkSprite.reset();
        ss[0] = 256;
        ornamentSprite = Sprite.create(2, null, ss);
        ornamentSprite.setSequence(16);
        ornamentSprite.reset();
    }

    public static final void paintEnding(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // Stacks six columns starting at heroY, then draws the alternate pose two of its heights
        // below the top of the last column. The x is half of heroX.
        if (introMode == 0 && menuChoice2 == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            int y = 0;
            for (int i = 0; i < 6; i++) {
                y = i * columnSprite.bounds[3];
                columnSprite.draw(g, heroX >> 1, y + heroY);
            }
            int altY = y + (heroAltSprite.bounds[3] << 1);
            heroAltSprite.draw(g, heroX >> 1, altY + heroY);
            drawWrappedText(g, 309, 0, 88, 132, 88, 0, 3);
            return;
        }
        drawBackground(g);
        if (jumpImage != null) {
            g.drawImage(jumpImage, 66 - (jumpImage.getWidth() >> 1), offsetY - pointsA + 25, Graphics.TOP | Graphics.LEFT);
        }
        ornamentSprite.draw(g, 66 - (jumpImage.getWidth() >> 1) - 4, offsetY - pointsA + 25 - ornamentSprite.bounds[3] + 4);
        ornamentSprite.draw(g, 66 + (jumpImage.getWidth() >> 1) - 4 - (ornamentSprite.bounds[2] >> 1),
                offsetY - pointsA + 25 - ornamentSprite.bounds[3] + 4);
        ornamentSprite.draw(g, 33 - (ornamentSprite.bounds[2] >> 1), offsetY - pointsA + 30);
        ornamentSprite.draw(g, 99 - (ornamentSprite.bounds[2] >> 1), offsetY - pointsA + 30);
        // scrollState -1 means the ending scroll has finished. menuChoice2 then picks the scene: 0
        // to 2 are sprite groups, 3 is a text page, and anything higher is the finale.
        if (scrollState == -1) {
            g.setClip(0, 0, 132, 176);
            if (menuChoice2 == 0) {
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        leftFlyer.draw(g, flyerX[i], flyerY[i]);
                    } else {
                        rightFlyer.draw(g, flyerX[i], flyerY[i]);
                    }
                }
            } else if (menuChoice2 == 1) {
                for (int i = 0; i < 6; i++) {
                    flockSprite.draw(g, flyerX[i], flyerY[i]);
                }
            } else if (menuChoice2 == 2) {
                for (int i = 0; i < 6; i++) {
                    columnSprite.draw(g, flyerX[i], flyerY[i]);
                }
            } else if (menuChoice2 == 3) {
                g.setColor(16777215);
                g.fillRect(0, 0, 132, 176);
                drawWrappedText(g, 308, 0, 88, 132, 88, 0, 3);
            } else {
                drawFinale(g);
            }
            if (menuChoice2 < 3) {
                // The caption and the alternate pose show only in scene 0, while delayCounter is
                // between 1 and 799.
                if (menuChoice2 == 0 && delayCounter < 800 && delayCounter != 0) {
                    g.drawImage(captionImage, heroX + (heroAltSprite.bounds[2] >> 1) - (captionImage.getWidth() >> 1), heroY,
                            Graphics.BOTTOM | Graphics.LEFT);
                    heroAltSprite.draw(g, heroX, heroY);
                } else {
                    heroSprite.draw(g, heroX, heroY);
                }
            }
            // This phase asks for a redraw on every paint.
            requestRedraw();
            return;
        }
        heroSprite.draw(g, heroX, heroY);
        for (int i = 0; i < 6; i++) {
            endCloudSprite.draw(g, endCloudX[i], endCloudY[i] + offsetY);
        }
        for (int i = 0; i < 14; i++) {
            sparkSprite.draw(g, sparkX[i], sparkY[i] + offsetY);
        }
    }

    public static final void updateEnding(long dt) {
        // Scrolls until offsetY reaches pointsA. After that scrollState is -1 and paintEnding
        // switches to the scene view; only resetLevel sets it back to 1.
        if (offsetY < pointsA && scrollState != -1) {
            nudgeView(0, -scrollState);
        } else {
            scrollState = -1;
        }
        advanceEnding(dt);
        animateEnding(dt);
        flushScroll();
    }
}
