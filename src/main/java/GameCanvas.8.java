import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, and drawing assumes a 132x176 screen. Routines that narrow the clip restore
 * it to the full screen afterwards. Anchor 20 in drawImage is TOP|LEFT.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
        private static byte[][] tableData;
        private static byte[][][] gridData;
        private static byte[] byteData;
        private static int auxCounter;
        private static int auxTimer;
        private static byte statusCode;
        private static short[] shortValues;
        private static short[] shortOffsets;
        private static short[] shortIndices;
        private static Image[] images;
        private static int screenX;
        private static int screenY;
        public static int[][] intGrid;
        /**
         * Handlers read only the first keyEventCount entries on each call.
         */
        public static int[] keyEvents = new int[1];
        public static int keyEventCount;
        private static int tickCount;
        private static int offsetX = 0;
        private static int offsetY = 0;
        private static byte phase = 0;
        private static short shortValue;
        public static int sharedValue;
        private static boolean[] slotFlags = new boolean[21];
        private static byte[] slotValues = new byte[21];
        private static char lastChar;
        private static byte[] byteQueue;
        private static byte byteState;
        public static int gameState;
        private static boolean infoVisible;
        private static boolean enabled;
        private static boolean active;
        private static byte[][] itemData;
        private static Image arrowUp;
        private static Image arrowDown;
        private static Image arrowRight;
        private static Image arrowLeft;
        private static Image slotMarker;
        private static long infoTime;
        private static boolean canSelect;
        private static int targetType;
        private static boolean canBuy;
        private static int category;
        private static int itemIndex;
        private static boolean buyMode;
        private static Image[] itemImages;
        private static boolean levelWon;
        public static boolean finished;
        private static boolean specialItem;
        private static boolean subMenuOpen;
        /**
         * Level 1 is unlocked from the start, and advanceLevel raises the count as levels are won.
         */
        public static int unlockedLevels = 1;
        private static Image frameImage;
        private static Image headerImage;
        private static int textX;
        private static int textY;
        private static int textWidth;
        private static int textHeight;
        private static int textId;
        private static int scrollLine;
        private static int visibleLines;
        private static int lineCount;
        private static long scrollTime;
        private static Image panelImage;
        private static int money;
        private static int firstStat;
        private static int secondStat;
        private static int thirdStat;
        private static int fourthStat;
        private static int purchaseCount;
        private static int levelLabelText;
        private static int levelTitleText;
        private static int infoTextId;
        private static int extraTextId;
        private static boolean gameActive;
        private static boolean backToMenu;
        private static Image defaultBackground;
        public static Image background;
        public static int selectedSlot;
        private static boolean primaryFlag;
        private static boolean secondaryFlag;
        private static boolean extraFlag;
        private static int blinkTimer;
        public static int currentLevel;
        public static int levelCount;
        public static byte fourthStatGrade;
        public static byte thirdStatGrade;
        public static byte firstStatGrade;
        public static byte secondStatGrade;
        public static short totalScore;
        private static Image titleImage;
        private static int wonText;
        private static int lostText;
        private static int scoreLabel;
        private static int firstStatLabel;
        private static int secondStatLabel;
        private static int thirdStatLabel;
        private static int fourthStatLabel;
        private static int wonHintText;
        private static int lostHintText;
        private static int rightSoftText;
        private static int leftSoftText;
        private static int nextSoftText;
        private static int resultPage;
        private static int titleTextId;
        private static int pageTextId;
        private static int pageScroll;
        private static int menuIndex;
        public static int sharedCounter;
        private static boolean running = true;

        private static final void processInput2(long j) {
                // Only the first keyEventCount entries of keyEvents are read.
                for (int t = 0; t < keyEventCount; ++t) {
                        if (buyMode) {
                                switch (keyEvents[t]) {
                                        default: {
                                                break;
                                        }
                                        case 4: {
                                                if (canBuy) {
                                                        // A purchase costs 500 and happens only while canBuy
                                                        // is set. updateState and refreshScreen run only
                                                        // when it goes through.
                                                        money -= 500;
                                                        ++purchaseCount;
                                                        updateState();
                                                        refreshScreen();
                                                }
                                                break;
                                        }
                                        case 5: {
                                                infoVisible = false;
                                                setModeIdle();
                                                background = defaultBackground;
                                                updateState();
                                                restoreView();
                                                updateView();
                                                requestRedraw();
                                                flushScroll();
                                                repaintRegion(0, 0, 132, 176);
                                                updateView();
                                        }
                                }
                                // In buy mode every key event is handled only by the switch above.
                                // The continue skips the normal selection keys.
                                continue;
                        }
                        switch (keyEvents[t]) {
                                case 0: {
                                        selectLevel(1);
                                        break;
                                }
                                case 1: {
                                        selectLevel(-1);
                                        break;
                                }
                                case 2: {
                                        ++category;
                                        // There are six categories, 0 to 5, wrapping at both ends.
                                        if (category >= 6) {
                                                category = 0;
                                        }
                                        // The item index is reset to 0 whenever the category
                                        // changes, before selectLevel(1) is called.
                                        itemIndex = 0;
                                        selectLevel(1);
                                        break;
                                }
                                case 3: {
                                        --category;
                                        if (category < 0) {
                                                category = 5;
                                        }
                                        itemIndex = 0;
                                        selectLevel(1);
                                        break;
                                }
                                case 4: {
                                        if (canSelect) {
                                                infoVisible = false;
                                                specialItem = false;
                                                background = defaultBackground;
                                                selectedSlot = -1;
                                                byte by;
                                                // Column 12 of the item row decides what selecting
                                                // does. The values 10, 60 and 61 enter target mode
                                                // with target types 0, 1 and 2. Every other value
                                                // selects the cell directly, and 18 also marks it as
                                                // the special item.
                                                if ((by = itemData[itemIndex][12]) == 10) {
                                                        setModeTarget();
                                                        targetType = 0;
                                                } else if (by == 60) {
                                                        setModeTarget();
                                                        targetType = 1;
                                                } else if (by == 61) {
                                                        setModeTarget();
                                                        targetType = 2;
                                                } else {
                                                        if (by == 18) {
                                                                specialItem = true;
                                                        }
                                                        selectCell(itemIndex);
                                                }
                                        }
                                        // The screen is redrawn even when canSelect is false and
                                        // nothing changed.
                                        requestRedraw();
                                        flushScroll();
                                        repaintRegion(0, 0, 132, 176);
                                        updateView();
                                        break;
                                }
                                case 5: {
                                        infoVisible = false;
                                        setModeIdle();
                                        background = defaultBackground;
                                        selectedSlot = -1;
                                        requestRedraw();
                                        flushScroll();
                                        repaintRegion(0, 0, 132, 176);
                                        updateView();
                                }
                        }
                }
                // Elapsed time is added once per call, after all queued key events.
                infoTime += j;
        }

        private static final void drawItemSlot(Graphics g, int n, int n2) {
                // The slot is placed at (87 + n, 22 + n2). drawInfoPanel passes (6, 45), so it
                // lands at (93, 67), the 26x26 box that drawBorder outlines there.
                int n3 = 87 + n;
                int n4 = 22 + n2;
                if (textId != 80 && textId != 81) {
                        //--- load cell number from the item data
                        byte cellNum;

                        // Column 14 of the item row indexes itemImages, and -1 leaves the slot
                        // empty. The image sits one pixel in from the slot corner, inside the
                        // border.
                        if ((cellNum = itemData[itemIndex][14]) != -1) {
                                g.drawImage(itemImages[cellNum], n3 + 1, n4 + 1, 20);
                        }
                } else {
                        //--- pages 80 and 81 show a filled slot instead of the item image
                        g.setColor(0xFFE180);
                        g.fillRect(n + 87, n2 + 22, 26, 26);
                }

                //--- pages 80 and 81 draw the marker centred in the slot
                if (textId == 80 || textId == 81)
                        g.drawImage(slotMarker, n + 87 + 13 - (slotMarker.getWidth() >> 1),
                                n2 + 22 + 13 - (slotMarker.getHeight() >> 1), 20);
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
                                90 - panelImage.getHeight() - 4 - 1, 0x5E6679);

                // Category label text ids are 74 + category, so 74 to 79 for the six categories.
                drawLabeledPanel(g, 15, 49, 101, 10, 74 + category, 1, 0);

                // This label's text id is twice column 6 of the item row; n is always 0 here.
                drawLabeledPanel(g, 8, 63, 82, 10, n + itemData[itemIndex][6] * 2, 1, 1);

                drawHeaderBar(g, 8, 77, 66, 72);
                //--- no value shown on page 80
                if (textId != 80)
                        drawNumber(g, itemData[itemIndex][4] * 10, 62, 76, 24);
                // The clip is reset to the full 132x176 screen before the next element.
                g.setClip(0, 0, 132, 176);

                drawHeaderBar(g, 8, 88, 66, 73);
                //--- no value shown on page 80
                if (textId != 80)
                        drawNumber(g, itemData[itemIndex][5], 62, 87, 24);
                g.setClip(0, 0, 132, 176);

                drawBorder(g, 93, 67, 26, 26, 1);
                drawItemSlot(g, 6, 45);

                g.drawImage(panelImage, 8, 135 - panelImage.getHeight() - 2 - 1, 20);

                g.setColor(0xFFF5BF);
                g.fillRect(41, 100, 83, 35);

                drawCursor2(g);

                // The frame is drawn after the contents so its 2-pixel edges cover the rim that
                // drawTwoToneRect leaves unfilled.
                drawFrame(g, 6, 45, 120,
                                90);

                //--- selection arrows, moved by the jitter offset
                if (!buyMode) {
                        // The same jitter moves the up and down arrows toward each other and the
                        // left and right arrows inward, so all four pulse toward the panel.
                        int n3 = getJitter();
                        g.drawImage(arrowUp, 101, 48 + n3 + 14, 20);

                        g.drawImage(arrowDown, 101, 78 + 15 - n3, 20);

                        g.drawImage(arrowLeft, 8 + n3, 49, 20);
                        g.drawImage(arrowRight, 118 - n3, 49, 20);
                }
        }

        private static final void loadFrameImages() {
                try {
                        // A load failure is ignored and leaves both fields unchanged.
                        frameImage = loadFrame((short) 25090, (byte) -1, null);
                        headerImage = loadFrame((short) 25088, (byte) -1, null);
                } catch (Exception exception) {
                }
        }

        private static final void setCurrentPage(int n) {
                textId = n;
                scrollLine = 0;
                // The 2 taken from width and height is the one-pixel inset on each side that
                // drawCursor2 also applies.
                lineCount = countLines(n, textWidth - 2);
                scrollTime = 0L;
                // Each line takes its height plus 3 pixels. With textHeight 95 and a line height
                // of 10, (95 - 2) / 13 gives 7 visible lines.
                visibleLines = (textHeight - 2) / (getLineHeight() + 3);
        }

        private static final void drawFrame(Graphics g, int n, int n2, int n3, int n4) {
                g.setClip(n, n2, 3, 3);
                g.drawImage(frameImage, n, n2, 20);
                // frameImage holds all four corners. Its first 3 columns and rows are the top-left
                // corner, and the rest are the right and bottom corners. Each corner is shown by
                // clipping to it and shifting the image so the wanted part lands inside the clip.
                int n5 = frameImage.getWidth() - 3;
                int n6 = frameImage.getHeight() - 3;
                int n7 = n + n3 - n5;
                int n8 = n2 + n4 - n6;
                g.setClip(n7, n2, n5, 4);
                g.drawImage(frameImage, n7 - 3, n2, 20);
                g.setClip(n, n8, 3, n6);
                g.drawImage(frameImage, n, n8 - 3, 20);
                g.setClip(n7, n8, n5, n6);
                g.drawImage(frameImage, n7 - 3, n8 - 3, 20);
                g.setClip(0, 0, 132, 176);
                g.setColor(0x5E6679);
                // The edges run between the corners. With n3 = 120 and a frame image 8 wide, the
                // top edge starts at x + 3 and is 112 long. It ends at x + 115, exactly where the
                // right corner n7 begins.
                g.fillRect(n + 3, n2, n3 - frameImage.getWidth(), 2);
                g.fillRect(n, n2 + 3, 2, n4 - frameImage.getHeight());
                g.fillRect(n + n3 - 1 - 2, n2 + 3, 2, n4 - frameImage.getHeight());
                g.fillRect(n + 3, n2 + n4 - 1 - 2, n3 - frameImage.getWidth(), 2);
                g.setColor(0);
                // A one-pixel black line along the right and bottom edges gives the frame a
                // shadow.
                g.fillRect(n + n3 - 1, n2 + 3, 1, n4 - frameImage.getHeight());
                g.fillRect(n + 3, n2 + n4 - 1, n3 - frameImage.getWidth(), 1);
                g.setClip(0, 0, 132, 176);
        }

        private static final void drawTwoToneRect(Graphics g, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
                //--- requires the offset from the top where to split
                //--- and the top and bottom colors
                g.setColor(n5);
                // The fill is inset 2 pixels on every side. The top colour covers n6 - 2 rows from
                // y + 2, and the bottom colour the rest down to 2 pixels above the bottom. For y =
                // 45, height 90 and split 40, that gives rows 47..84 and 85..132.
                g.fillRect(n + 2, n2 + 2, n3 - 4, n6 - 2);
                g.setColor(n7);
                g.fillRect(n + 2, n2 + n6, n3 - 4, n4 - n6 - 2);
        }

        private static final void drawCursor2(Graphics g) {
                drawWrappedText(g, textId, textX + 1, textY + 1, textWidth - 2, textHeight - 2,
                                scrollLine, 20);
        }

        private static final void drawHeaderBar(Graphics g, int n, int n2, int n3, int n4) {
                int n5 = headerImage.getWidth();
                int n6 = n2;
                int n7 = headerImage.getHeight() - 3;
                // The header image closes the bar on the right. The bar to its left is built to
                // the same height: 1 dark row, height - 3 fill rows, 1 dark row and 1 black row.
                g.drawImage(headerImage, n + n3 - n5, n2, 20);
                g.setColor(0xD7A157);
                g.fillRect(n, n6, n3 - n5, 1);

                g.setColor(0xFFE180);
                g.fillRect(n, ++n6, n3 - n5, n7);

                n6 += n7;
                g.setColor(0xD7A157);
                g.fillRect(n, n6, n3 - n5, 1);

                g.setColor(0);
                g.fillRect(n, ++n6, n3 - n5, 1);
                // The label is drawn one pixel above the bar's top.
                drawTextLine(g, n4, n + 3, n2 - 1, 20);
                g.setClip(0, 0, 132, 176);
        }

        private static final void drawBorder(Graphics g, int n, int n2, int n3, int n4, int n5) {
                g.setColor(0xFFFFFF);
                // The white outline lies outside the rectangle, n5 thick, and leaves the outer
                // corners open. The dark ring lies inside, so the border reaches n5 pixels past
                // each side.
                g.fillRect(n, n2 - n5, n3, n5);
                g.fillRect(n - n5, n2, n5, n4);
                g.fillRect(n + n3, n2, n5, n4);
                g.fillRect(n, n2 + n4, n3, n5);
                g.setColor(0x5E6679);
                g.fillRect(n, n2, n3, n5);
                g.fillRect(n, n2, n5, n4);
                g.fillRect(n + n3 - n5, n2, n5, n4);
                g.fillRect(n, n2 + n4 - n5, n3, n5);
        }

        private static final void drawPanel(Graphics g, int n, int n2, int n3, int n4, int n5, int n6) {
                drawBorder(g, n, n2, n3, n4,
                                n6);
                g.setColor(0xFFF5BF);
                g.fillRect(n + n6, n2 + n6, n3 - n6 * 2, n4 - n6 * 2);
                // In game state 10 the text sits 2 pixels lower.
                if (gameState == 10) {
                        drawWrappedText(g, n5, n + 3, n2 - 1 + 2, n3, n4, 0, 20)
                                ;
                } else {
                        drawWrappedText(g, n5, n + 3, n2 - 1, n3, n4, 0, 20);
                }
                g.setClip(0, 0, 132, 176);
        }

        private static final void drawAlignedText(Graphics g, int n, int n2, int n3, int n4, int n5, int n6) {
                int n7 = 0;
                // The text is centred vertically on one line height. n6 of 0 centres it
                // horizontally and 1 aligns it right with a 2-pixel margin; any other value keeps
                // it at the left edge.
                int n8 = (n4 - getLineHeight()) / 2;
                if (n6 == 0) {
                        n7 = (n3 - lineWidthExcess(n5)) / 2;
                } else if (n6 == 1) {
                        n7 = n3 - lineWidthExcess(n5) - 2;
                }
                drawTextLine(g, n5, n + n7, n2 + n8, 20);
        }

        private static final void drawLabeledPanel(Graphics g, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
                drawBorder(g, n, n2, n3, n4, n6);
                g.setColor(0xFFF5BF);
                g.fillRect(n + n6, n2 + n6, n3 - n6 * 2, n4 - n6 * 2);
                //--- n7: 0 centres the text, 1 aligns it right
                drawAlignedText(g, n + 3 - 2, n2 - 1 - 1, n3, n4, n5, n7);
                g.setClip(0, 0, 132, 176);
        }

        private static final void updateScroll(long l) {
                scrollTime += l;
                if (scrollTime > 3000L) {
                        scrollLine += visibleLines;
                        // Past the last page the text starts again from the first line.
                        if (scrollLine >= lineCount) {
                                scrollLine = 0;
                        }
                        // The modulo keeps the time past the period, so 3500 advances one page and
                        // leaves 500. Only one page is advanced per call, however much time has
                        // passed.
                        scrollTime %= 3000L;
                }
        }

        private static final void loadImages3() {
                initResourceIds();
                try {
                        boolean bl = running;
                        // The running flag is cleared while images load and set again only if it
                        // was set on entry. An exception skips both the restore and the reset of
                        // resultPage.
                        setRunning(false);
                        if (levelWon) {
                                Image.createImage("/VI");
                        } else {
                                Image.createImage("/DF");
                        }
                        titleImage = Image.createImage("/L09");
                        // The result screen opens on its first page.
                        resultPage = 0;
                        if (bl) {
                                setRunning(true);
                        }
                } catch (Exception exception) {
                }
        }

        private static final void initResourceIds() {
                wonText = 201;
                lostText = 202;
                scoreLabel = 204;
                firstStatLabel = 205;
                secondStatLabel = 207;
                thirdStatLabel = 206;
                fourthStatLabel = 208;
                wonHintText = 209;
                lostHintText = 210;
                rightSoftText = 113;
                leftSoftText = 114;
                nextSoftText = 211;
        }

        private static final void drawMainMenu(Graphics g) {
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
                if (resultPage == 0) {
                        // The title image is centred on the 132-pixel width.
                        g.drawImage(titleImage, 66 - titleImage.getWidth() / 2, 52, 20);
                        //--- level label and number at the top
                        if (currentLevel != -1) {
                                drawTextLine(g, levelLabelText, 61, 2, 17);
                                // Levels are shown counted from 1.
                                drawNumber(g, currentLevel + 1, 86, 2, 17);
                                drawTextLine(g, levelTitleText, 66, 11, 17);
                        }

                        if (levelWon) {
                                drawTextLine(g, wonText, 66, 94, 17);
                        } else {
                                drawWrappedText(g, lostText, 0, 94, 132, 50, 0, 17);
                        }

                        // Without a level (currentLevel -1) the right soft key shows text 291
                        // instead of the next label.
                        if (currentLevel != -1) {
                                drawTextLine(g, nextSoftText, 132, 174, 40);
                        } else {
                                drawTextLine(g, 291, 132, 174, 40);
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
                        if (currentLevel != -1) {
                                drawTextLine(g, levelLabelText, 61, 2, 17);
                                drawNumber(g, currentLevel + 1, 86, 2, 17);
                                drawTextLine(g, levelTitleText, 66, 11, 17);
                        }

                        drawTextLine(g, scoreLabel, 15, 55, 6);
                        drawNumber(g, totalScore, 117, 55, 10);

                        drawTextLine(g, firstStatLabel, 15, 67, 6);
                        // Text 203 is shown beside a statistic whose grade is 2 or more.
                        if (firstStatGrade >= 2)
                                drawTextLine(g, 203, 76, 67, 6);
                        drawNumber(g, firstStat, 117, 67, 10);

                        drawTextLine(g, secondStatLabel, 15, 75, 6);
                        if (secondStatGrade >= 2)
                                drawTextLine(g, 203, 76, 75, 6);
                        drawNumber(g, secondStat, 117, 75, 10);

                        drawTextLine(g, thirdStatLabel, 15, 83, 6);
                        if (thirdStatGrade >= 2)
                                drawTextLine(g, 203, 76, 83, 6);
                        drawNumber(g, thirdStat, 117, 83, 10);

                        drawTextLine(g, fourthStatLabel, 15, 91, 6);
                        if (fourthStatGrade >= 2)
                                drawTextLine(g, 203, 76, 91, 6);
                        drawNumber(g, fourthStat, 117, 91, 10);

                        // For level index 9 the hint text and left soft key are left out, and the
                        // right soft key shows 291.
                        if (currentLevel != 9) {
                                if (levelWon) {
                                        drawWrappedText(g, wonHintText, 0, 121, 132, 27, 0, 3);
                                } else {
                                        drawWrappedText(g, lostHintText, 0, 121, 132, 27, 0, 3);
                                }
                                drawTextLine(g, leftSoftText, 2, 174, 36);
                                drawTextLine(g, rightSoftText, 132, 174, 40);
                        } else {
                                drawTextLine(g, 291, 132, 174, 40);
                        }
                }
        }

        private static final void handleIntroInput(long l) {
                for (int t = 0; t < keyEventCount; ++t) {
                        switch (keyEvents[t]) {
                                case 4: {
                                        // Without a level, key 4 goes straight to state 13 with
                                        // backToMenu set. The break ends only the switch, so the
                                        // remaining key events are still processed.
                                        if (currentLevel == -1) {
                                                gameState = 13;
                                                backToMenu = true;
                                                break;
                                        }
                                        // Key 4 pages forward, and moving past page 1 continues
                                        // with advanceLevel(true). Key 5 on page 1 calls
                                        // advanceLevel(false); on page 0 it only refreshes.
                                        ++resultPage;
                                        if (resultPage == 2)
                                                advanceLevel(true);
                                        refreshScreen();
                                        break;
                                }
                                case 5: {
                                        if (resultPage == 1)
                                                advanceLevel(false);
                                        refreshScreen();
                                }
                        }
                }
        }

        private static final void advanceLevel(boolean bl) {
                if (levelWon) {
                        // unlockedLevels counts levels from 1, so winning index 2 raises it to 4.
                        // It is never lowered, and it stops rising once it equals 10.
                        if (unlockedLevels != 10 && unlockedLevels < currentLevel + 2)
                                unlockedLevels = currentLevel + 2;
                        // transferState runs before currentLevel changes.
                        transferState(true, true);
                        if (bl) {
                                ++currentLevel;
                                // Going past the last level ends in state 16 instead of starting a
                                // level.
                                if (currentLevel >= levelCount) {
                                        gameState = 16;
                                        gameActive = false;
                                        return;
                                }
                                startLevel((byte) currentLevel);
                                gameState = 13;
                                return;
                        }
                        gameState = 13;
                        backToMenu = true;
                        return;
                } else {
                        // After a loss, continuing restarts the same level and clears backToMenu.
                        // Otherwise state 13 returns to the menu.
                        if (bl) {
                                startLevel((byte) currentLevel);
                                gameState = 13;
                                backToMenu = false;
                                return;
                        }
                        gameState = 13;
                        backToMenu = true;
                        return;
                }
        }

        private static final void setMenuSelection() {
                // State 9 opens on page 0 with the text for the current level. Other states open
                // on page 2, since pages 0 and 1 are used only in state 9.
                if (gameState == 9) {
                        menuIndex = 0;
                        titleTextId = 232;
                        pageTextId = 234 + currentLevel;
                } else {
                        menuIndex = 2;
                        titleTextId = 58;
                        pageTextId = 65;
                }
                setLayoutForMenu();
        }

        private static final void drawSubMenu(Graphics g) {
                g.setClip(0, 0, 132, 176);

                int n = getBlinkPhase();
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
                g.drawImage(arrowLeft, 11 - n, 29, 40);
                g.drawImage(arrowRight, 128 + n, 29, 40);

                //--- scroll arrows when there is more text above or below
                if (pageTextId != -1) {
                        // The up arrow shows while lines are scrolled off the top. The down arrow
                        // shows while more lines remain below than fit.
                        if (pageScroll != 0)
                                g.drawImage(arrowUp, 66 - arrowUp.getWidth() / 2, 36 - n, 20);
                        if (pageScroll < lineCount - visibleLines)
                                g.drawImage(arrowDown, 66 - arrowUp.getWidth() / 2, 137 + n, 20);
                }
                if (titleTextId != -1)
                        drawTextLine(g, titleTextId, 66, 17, 17);

                if (textId != 0) {
                        if (pageTextId != -1)
                                drawWrappedText(g, textId, textX, textY + 2, textWidth,
                                                textHeight, pageScroll, 20);
                        else {
                                if (infoTextId != -1)
                                        drawWrappedText(g, textId, textX, textY + 2,
                                                        textWidth, textHeight, 0, 3);
                                if (extraTextId != -1)
                                        drawWrappedText(g, extraTextId, 0, 52 + 11 * lineCount, 132,
                                                        50, 0, 3);
                        }
                }
        }

        public static final void updateSubMenu(long l) {
                // blinkTimer accumulates elapsed time, and getBlinkPhase folds it back.
                blinkTimer = (int) ((long) blinkTimer + l);
                for (int t = 0; t < keyEventCount; ++t) {
                        switch (keyEvents[t]) {
                                case 0: {
                                        // pageScroll stays within 0 to lineCount - visibleLines
                                        // and moves only while a scrollable page is shown.
                                        if (pageTextId != -1)
                                                if (pageScroll > 0)
                                                        --pageScroll;
                                        break;
                                }
                                case 1: {
                                        if (pageTextId != -1)
                                                if (pageScroll < lineCount - visibleLines)
                                                        ++pageScroll;
                                        break;
                                }
                                case 2: {
                                        //--- pages wrap around at both ends
                                        if (gameState != 9) {
                                                if (menuIndex == 2) {
                                                        menuIndex = 8;
                                                } else {
                                                        --menuIndex;
                                                }
                                        } else if (menuIndex > 0) {
                                                --menuIndex;
                                        } else {
                                                menuIndex = 8;
                                        }
                                        pageScroll = 0;
                                        setLayoutForMenu();
                                        break;
                                }
                                case 3: {
                                        if (menuIndex < 8) {
                                                ++menuIndex;
                                        } else if (gameState != 9) {
                                                if (menuIndex == 8)
                                                        menuIndex = 2;
                                        } else {
                                                menuIndex = 0;
                                        }
                                        pageScroll = 0;
                                        setLayoutForMenu();
                                        break;
                                }
                                case 5: {
                                        pageScroll = 0;
                                        exitPause();
                                        subMenuOpen = false;
                                        background = defaultBackground;
                                }
                        }
                }
                // Pages 0 and 1 set their texts only in state 9. In other states those cases leave
                // the ids unchanged.
                switch (menuIndex) {
                        case 0: {
                                if (gameState != 9) {
                                        break;
                                }
                                titleTextId = 232;
                                // Without a level, the first level's text 234 is used.
                                if (currentLevel != -1) {
                                        pageTextId = 234 + currentLevel;
                                } else {
                                        pageTextId = 234;
                                }
                                break;
                        }
                        case 1: {
                                if (gameState != 9) {
                                        break;
                                }
                                titleTextId = 233;
                                pageTextId = -1;
                                // Page 1 shows 311 once finished is set. Otherwise it shows 312
                                // plus one extra text, taken from the first stat graded 2 or more,
                                // checked from fourth down to first.
                                if (finished) {
                                        infoTextId = 311;
                                        extraTextId = -1;
                                        break;
                                }
                                infoTextId = 312;
                                extraTextId = -1;
                                if (fourthStatGrade >= 2) {
                                        extraTextId = 316;
                                        break;
                                }
                                if (thirdStatGrade >= 2) {
                                        extraTextId = 314;
                                        break;
                                }
                                if (secondStatGrade >= 2) {
                                        extraTextId = 315;
                                        break;
                                }
                                if (firstStatGrade < 2) break;
                                extraTextId = 313;
                                break;
                        }
                        case 2: {
                                titleTextId = 58;
                                pageTextId = 65;
                                break;
                        }
                        case 3: {
                                titleTextId = 59;
                                pageTextId = 66;
                                break;
                        }
                        case 4: {
                                titleTextId = 60;
                                pageTextId = 67;
                                break;
                        }
                        case 5: {
                                titleTextId = 61;
                                pageTextId = 68;
                                break;
                        }
                        case 6: {
                                titleTextId = 62;
                                pageTextId = 69;
                                break;
                        }
                        case 7: {
                                titleTextId = 63;
                                pageTextId = 70;
                                break;
                        }
                        case 8: {
                                titleTextId = 64;
                                pageTextId = 71;
                        }
                }
                // Page 1 has no page text, so it shows the info text instead.
                if (pageTextId == -1) {
                        textId = infoTextId;
                } else {
                        textId = pageTextId;
                }
                // setCurrentPage takes 2 off width and height for the inset that drawCursor2 uses.
                // Widening by 2 first makes the line count and visible lines match drawSubMenu,
                // which draws with the full textWidth and textHeight. The values are put back
                // right after.
                textWidth += 2;
                textHeight += 2;
                // This runs on every update, so scrollLine and scrollTime are reset every call.
                // The sub menu scrolls with pageScroll instead, which survives the call.
                setCurrentPage(textId);
                textWidth -= 2;
                textHeight -= 2;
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
                if (menuIndex == 1) {
                        textWidth = 124;
                        textHeight = 101;
                        textX = 5;
                        textY = 42;
                } else {
                        textWidth = 128;
                        textHeight = 95;
                        textX = 5;
                        textY = 42;
                }
        }
}
