import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] frameData;
    private static byte[][][] mapLayers;
    private static byte sceneMode;
    private static short[] cardSlots;
    public static int[] counters = new int[1];
    public static int eventCount;
    private static byte clipCount = 0;
    private static short offsetX2;
    private static boolean soundOn;
    private static byte currentScreen = -1;
    private static int lastSelect = -1;
    private static int cacheCount;
    private static short[][] cacheEntries;
    private static short[][] itemTable;
    private static int cooldownTimer;
    private static int cursorIndex;
    private static boolean needsRedraw;
    public static int gameState;
    private static boolean closeRequested;
    private static Image arrowUp;
    private static Image arrowDown;
    private static Image arrowRight;
    private static Image arrowLeft;
    private static byte cursorMode;
    private static boolean hasTarget;
    private static boolean canDown;
    private static boolean actionHeld;
    private static int menuState;
    private static boolean canLeft;
    private static boolean exitOpen;
    public static boolean textHasMore;
    private static long elapsedA;
    private static long elapsedB;
    public static String[] textLines;
    public static int textLineIndex = 0;
    public static byte textMode;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textId;
    private static int visibleLines;
    private static int lineCount;
    private static Image dialogBackground;
    private static boolean autoMode;
    private static int nextScreen;
    private static int money;
    private static int defense;
    private static int morale;
    private static int currentYear;
    private static int comboB;
    private static int selectedSlot;
    private static int baseY;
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
    public static int messageId;
    private static int lastCode;
    private static boolean separatorVisible;
    private static short[] separatorData;
    private static short[] commaData;
    private static boolean showHealth;
    private static long statusTimer;
    private static Image hintIcon99;
    private static Image hintIcon100;
    private static Image hintIcon101;
    private static Image hintIcon102;
    private static Image hintIcon103;
    private static Image hintIcon104;
    private static Image altHintIcon103;
    private static Image hintIcon105;
    private static Image hintIcon106;
    private static Image hintIcon107;
    private static Image hintIcon108;
    private static Image hintIcon109;
    private static Image hintIcon111;
    private static Image hintIcon110;
    private static Image hintIcon112;
    private static Image hintIcon113;
    private static Image hintIcon114;
    private static Image hintIcon115;
    private static Image hintIcon116;
    private static boolean choiceMenuActive;
    private static boolean menuExpanded;
    private static boolean selectionBlinking;
    private static int menuTimer;
    private static int blinkCount;
    private static Image[] choiceIcons;
    private static int selectedChoice;
    private static Image panelImage;
    private static Image panelImageAlt;
    private static Image panelImageActive;
    private static Image panelImageCurrent;
    private static Image bannerImage;
    private static boolean textBoxActive;
    private static boolean textBoxOpened;
    private static boolean closeOnDismiss;
    private static int scrollLine;
    private static int textBoxTimer;
    public static int pendingChoice;

    // Picks the hint message shown for the given choice icon.
    private static final void setMessageForIcon(Image image) {
        if (image == hintIcon99) {
            messageId = 99;
            return;
        }
        if (image == hintIcon100) {
            messageId = 100;
            return;
        }
        if (image == hintIcon101) {
            messageId = 101;
            return;
        }
        if (image == hintIcon102) {
            messageId = 102;
            return;
        }
        if (image == hintIcon103) {
            messageId = 103;
            return;
        }
        if (image == hintIcon104) {
            messageId = 104;
            return;
        }
        if (image == hintIcon105) {
            messageId = 105;
            return;
        }
        if (image == hintIcon106) {
            messageId = 106;
            return;
        }
        if (image == hintIcon109) {
            messageId = 109;
            return;
        }
        if (image == hintIcon110) {
            messageId = 110;
            return;
        }
        if (image == hintIcon112) {
            messageId = 112;
            return;
        }
        if (image == hintIcon113) {
            messageId = 113;
            return;
        }
        if (image == hintIcon114) {
            messageId = 114;
            return;
        }
        if (image == hintIcon107) {
            messageId = 107;
            return;
        }
        if (image == hintIcon108) {
            messageId = 108;
            return;
        }
        // For this icon the hint depends on the menu state while gameState is 9: menuState 8 gives
        // 123 and menuState 7 gives 122. Any other state falls back to 111.
        if (image == hintIcon111) {
            if (menuState == 8 && gameState == 9) {
                messageId = 123;
                return;
            }
            if (menuState == 7 && gameState == 9) {
                messageId = 122;
                return;
            }
            messageId = 111;
            return;
        }
        if (image == hintIcon115) {
            messageId = 115;
            return;
        }
        if (image == hintIcon116) {
            messageId = 116;
            return;
        }
        // This icon shares message 103 with hintIcon103. An image matching none of the icons
        // leaves messageId unchanged.
        if (image == altHintIcon103) {
            messageId = 103;
        }
    }

    private static final void paintChoiceMenu(Graphics graphics) {
        drawChoiceMenu(graphics);
    }

    // Draws the four-way choice menu: left = 0, up = 1, right = 2, down = 3.
    private static final void drawChoiceMenu(Graphics graphics) {
        // With no icon in any of the four slots, nothing is drawn, including the separator line
        // below.
        if (choiceIcons[0] == null && choiceIcons[1] == null && choiceIcons[2] == null && choiceIcons[3] == null) {
            return;
        }
        int offset = choiceMenuOffset();
        // While sliding open, only empty boxes move outward by the offset. Icons and arrows appear
        // once the menu is expanded, at fixed positions.
        if (!menuExpanded) {
            graphics.setColor(16774591);
            if (choiceIcons[0] != null) {
                graphics.fillRect(57 - offset, 79, 20, 20);
                drawFrame(graphics, 54 - offset, 76, 25, 25);
            }
            graphics.setColor(16774591);
            if (choiceIcons[2] != null) {
                graphics.fillRect(57 + offset, 79, 20, 20);
                drawFrame(graphics, 54 + offset, 76, 25, 25);
            }
            graphics.setColor(16774591);
            if (choiceIcons[1] != null) {
                graphics.fillRect(57, 79 - offset, 20, 20);
                drawFrame(graphics, 54, 76 - offset, 25, 25);
            }
            graphics.setColor(16774591);
            if (choiceIcons[3] != null) {
                graphics.fillRect(57, 79 + offset, 20, 20);
                drawFrame(graphics, 54, 76 + offset, 25, 25);
            }
            if (gameState == 9) {
                addClipRect(54 - offset, 76 - offset - 12, 75, 75);
            }
        } else {
            if (choiceIcons[0] != null) {
                if (selectedChoice != 0) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(31, 78, 20, 20);
                drawFrame(graphics, 29, 76, 25, 25);
                graphics.drawImage(choiceIcons[0], 41, 87, 3);
                // The arrow nudge is (offset - 25) / 3 + 1, with Java division truncating toward
                // zero. Offset 25 or 24 gives 1, offset 21 gives 0, offset 19 gives -1.
                graphics.drawImage(arrowLeft, 54 + ((offset - 25) / 3 + 1), 88, 6);
            }
            if (choiceIcons[2] != null) {
                if (selectedChoice != 2) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(81, 78, 20, 20);
                drawFrame(graphics, 79, 76, 25, 25);
                graphics.drawImage(choiceIcons[2], 91, 87, 3);
                graphics.drawImage(arrowRight, 80 - ((offset - 25) / 3 + 1), 88, 10);
            }
            if (choiceIcons[1] != null) {
                if (selectedChoice != 1) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(56, 53, 20, 20);
                drawFrame(graphics, 54, 51, 25, 25);
                graphics.drawImage(choiceIcons[1], 66, 62, 3);
                graphics.drawImage(arrowUp, 67, 76 + ((offset - 25) / 3 + 1), 17);
            }
            if (choiceIcons[3] != null) {
                if (selectedChoice != 3) {
                    graphics.setColor(16774591);
                } else {
                    setChoiceColor(graphics);
                }
                graphics.fillRect(56, 103, 20, 20);
                drawFrame(graphics, 54, 101, 25, 25);
                graphics.drawImage(choiceIcons[3], 66, 112, 3);
                graphics.drawImage(arrowDown, 67, 101 - ((offset - 25) / 3 + 1), 33);
            }
        }
        graphics.setColor(6055548);
        graphics.fillRect(18, 166, 114, 2);
        if (gameState == 9) {
            addClipRect(54 - offset, 76 - offset - 12, 75, 75);
        }
    }

    private static final void setChoiceColor(Graphics graphics) {
        int counter = 0;
        if (!selectionBlinking) {
            graphics.setColor(9743012);
            return;
        }
        graphics.setColor(nextBlinkColor());
    }

    /**
     * menuTimer accumulates frame time here, and the offset and blink helpers fold it back into
     * range.
     */
    private static final void updateChoiceMenu(long elapsed) {
        menuTimer = (int) (menuTimer + elapsed);
        for (int i = 0; i < eventCount; i++) {
            if (!selectionBlinking) {
                // Codes 0 to 3 move to the up, down, left and right slots (1, 3, 0, 2), and only
                // onto slots that hold an icon. Code 4 starts the confirm blink only once
                // something is selected. Code 5 cancels with -2. Nothing is read while blinking.
                switch (counters[i]) {
                    case 0:
                        if (choiceIcons[1] != null) {
                            selectedChoice = 1;
                            setMessageForIcon(choiceIcons[1]);
                        }
                        break;
                    case 1:
                        if (choiceIcons[3] != null) {
                            selectedChoice = 3;
                            setMessageForIcon(choiceIcons[3]);
                        }
                        break;
                    case 2:
                        if (choiceIcons[0] != null) {
                            selectedChoice = 0;
                            setMessageForIcon(choiceIcons[0]);
                        }
                        break;
                    case 3:
                        if (choiceIcons[2] != null) {
                            selectedChoice = 2;
                            setMessageForIcon(choiceIcons[2]);
                        }
                        break;
                    case 4:
                        if (selectedChoice != -1) {
                            menuTimer = 0;
                            selectionBlinking = true;
                        }
                        break;
                    case 5:
                        menuTimer = 0;
                        selectionBlinking = false;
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
        // menuTimer is the same counter choiceMenuOffset and textBoxSlideOffset reduce in place,
        // so folding it to 0..99 here also changes the slide offset on the next frame. While
        // blinking, that offset stays between 19 and 24, and the arrows shift by a pixel.
        menuTimer = Math.abs(menuTimer % 100);
        // blinkCount rises once per call that lands in the first 50 ms, not once per full blink.
        // The check runs before the increment, so the choice is confirmed on the call after the
        // fourth count.
        if (blinkCount == 4) {
            selectionBlinking = false;
            blinkCount = 0;
            selectOption(selectedChoice);
        }
        if (menuTimer < 50) {
            blinkCount++;
            return 9743012;
        }
        return 16774591;
    }

    // Distance of the choice boxes from the center while the menu slides open.
    private static final int choiceMenuOffset() {
        // The timer is folded modulo 500 to stay bounded. menuExpanded latches once it passes 200
        // ms and is never cleared here. Steps: 0 to 50 gives 19, 51 to 80 gives 21, 81 to 200
        // gives 24, above that 25.
        menuTimer = Math.abs(menuTimer % 500);
        if (menuTimer > 200) {
            menuExpanded = true;
            return 25;
        }
        if (menuTimer > 80) {
            return 24;
        }
        if (menuTimer > 50) {
            return 21;
        }
        return 19;
    }

    private static final void loadPanelImages() {
        try {
            panelImage = loadFrame((short) 24322, (byte) -1, null);
            // dialogBackground and panelImageActive hold the same image. A load failure is
            // swallowed and leaves the remaining fields as they were.
            dialogBackground = panelImageActive = loadFrame((short) 24321, (byte) -1, null);
            panelImageAlt = loadFrame((short) 24320, (byte) -1, null);
            panelImageCurrent = panelImageActive;
        } catch (Exception e) {}
        // Clearing this makes the text box replay its slide-in the next time it is drawn.
        textBoxOpened = false;
    }

    private static final void releasePanelImages() {
        panelImage = null;
        panelImageActive = null;
        panelImageAlt = null;
        panelImageCurrent = null;
        textBoxOpened = false;
    }

    private static final void layoutTextBox() {
        textBoxX = 6;
        textBoxY = 130;
        textBoxWidth = 98;
        textBoxHeight = 37;
        scrollLine = 0;
        // The 2-pixel shrink happens after setCurrentPage, so anything reading the box size during
        // that call sees 98 by 37. Drawing later uses 96 by 35.
        setCurrentPage(textId);
        textBoxWidth -= 2;
        textBoxHeight -= 2;
    }

    private static final void updateTextBox(long elapsed) {
        if (textId != 139) {
            currentImage = null;
        } else {
            currentImage = iconLarge;
        }
        textBoxTimer = (int) (textBoxTimer + elapsed);
        // Text that fits in the visible lines has nothing to scroll, so the prompt switches
        // straight to message 84.
        if (lineCount < visibleLines) {
            textHasMore = false;
            messageId = 84;
        }
        for (int i = 0; i < eventCount; i++) {
            switch (counters[i]) {
                case 0:
                    if (scrollLine != 0) {
                        scrollLine--;
                    }
                    break;
                case 1:
                    if (scrollLine < lineCount - visibleLines) {
                        scrollLine++;
                        break;
                    }
                    textHasMore = false;
                    if (messageId != 121) {
                        messageId = 84;
                    }
                    break;
                case 4:
                    // Dismissal is ignored until the box has been open 1500 ms, and while more
                    // text remains it also needs pendingChoice to be -1.
                    if (textBoxTimer > 1500 && (!textHasMore || pendingChoice == -1)) {
                        textBoxTimer = 0;
                        textBoxOpened = false;
                        textBoxActive = false;
                        messageId = nextScreen;
                        if (gameState == 9) {
                            // finishTextScene runs before the full-screen clip is added, and
                            // resetState runs before refreshScene. Keep this order.
                            finishTextScene();
                            addClipRect(0, 0, 132, 176);
                            if (cursorMode == 0) {
                                currentImage = defaultImage;
                            } else {
                                currentImage = iconLarge;
                            }
                        } else {
                            currentImage = defaultImage;
                        }
                        if (closeOnDismiss) {
                            closeRequested = true;
                        }
                        // Text 235 switches on autoMode with both elapsed timers restarted from
                        // zero.
                        if (textId == 235) {
                            elapsedB = 0L;
                            elapsedA = 0L;
                            autoMode = true;
                        }
                        resetState();
                        if (gameState == 9) {
                            refreshScene();
                        }
                    }
                    break;
                case 5:
                    // Cancel only closes text 139. Other texts stay open.
                    if (textId == 139) {
                        textBoxTimer = 0;
                        textBoxOpened = false;
                        textBoxActive = false;
                        messageId = nextScreen;
                        skipTextScene();
                        if (gameState == 9) {
                            addClipRect(0, 0, 132, 176);
                            if (cursorMode == 0) {
                                currentImage = defaultImage;
                            } else {
                                currentImage = iconLarge;
                            }
                        } else {
                            currentImage = defaultImage;
                        }
                        if (closeOnDismiss) {
                            closeRequested = true;
                        }
                        if (textId == 235) {
                            elapsedB = 0L;
                            autoMode = true;
                        }
                        if (gameState == 9) {
                            refreshScene();
                        }
                    }
                    // This resetState sits outside the textId 139 test, so code 5 resets state for
                    // every text box, even those it does not close.
                    resetState();
                    break;
                default:
                    break;
            }
        }
    }

    private static final void setBannerImage(Image image) {
        bannerImage = image;
    }

    // Horizontal offset of the text box while it slides in from the right.
    private static final int textBoxSlideOffset() {
        // This reads textBoxTimer but stores the folded value in menuTimer, overwriting whatever
        // the choice menu had there. Steps: up to 100 ms gives 132 (the full screen width, so
        // fully off to the right), then 88, then 44, and past 300 ms it gives 0 and latches
        // textBoxOpened.
        menuTimer = Math.abs(textBoxTimer % 500);
        if (menuTimer > 300) {
            textBoxOpened = true;
            return 0;
        }
        if (menuTimer > 200) {
            return 44;
        }
        if (menuTimer > 100) {
            return 88;
        }
        return 132;
    }

    private static final void paintTextBox(Graphics graphics) {
        drawTextBox(graphics);
    }

    private static final void drawTextBox(Graphics graphics) {
        int slide = textBoxSlideOffset();
        if (!textBoxOpened) {
            graphics.setColor(16774591);
            graphics.fillRect(2 + slide, 131, 128, 33);
            drawFrame(graphics, 0 + slide, 129, 132, 37);
            // Anchor 40 is BOTTOM|RIGHT, so the banner hugs the lower right corner of the box.
            // bannerImage must be set before drawing, because its width is read.
            graphics.drawImage(bannerImage, 130 + slide, 163, 40);
            graphics.setColor(6186617);
            graphics.drawLine(127 + slide - bannerImage.getWidth(), 129, 127 + slide - bannerImage.getWidth(), 166);
            if (gameState == 9) {
                addClipRect(0, 0, 132, 154);
            }
        } else {
            graphics.setColor(16774591);
            graphics.fillRect(2, 131, 128, 33);
            drawFrame(graphics, 0, 129, 132, 37);
            graphics.drawImage(bannerImage, 130, 163, 40);
            graphics.setColor(6186617);
            graphics.fillRect(132 - bannerImage.getWidth() - 3, 129, 1, 35);
            if (scrollLine != 0) {
                // Once opened, slide is 0, so slide / 50 adds nothing. The arrows appear only when
                // lines exist above or below the visible window.
                graphics.drawImage(arrowUp, textBoxWidth + 3, textBoxY + slide / 50, 20);
            }
            if (scrollLine < lineCount - visibleLines) {
                graphics.drawImage(arrowDown, textBoxWidth + 3, textBoxY + 37 - 4 - slide / 50, 36);
            }
            drawWrappedText(graphics, textId, textBoxX, textBoxY + 2, textBoxWidth, textBoxHeight, scrollLine, 20);
        }
        // The full 132 by 176 clip is restored so later drawing is not limited to the box.
        graphics.setClip(0, 0, 132, 176);
    }

    private static final void initStatusBar() {
        showHealth = true;
        statusTimer = 0L;
        coinIcon = loadFrame((short) 25348, (byte) -1, null);
        goldIcon = loadFrame((short) 25349, (byte) -1, null);
        goldDownIcon = loadFrame((short) 25350, (byte) -1, null);
        healthIconFull = loadFrame((short) 25344, (byte) -1, null);
        healthIconGood = loadFrame((short) 25345, (byte) -1, null);
        healthIconMid = loadFrame((short) 25346, (byte) -1, null);
        healthIconLow = loadFrame((short) 25347, (byte) -1, null);
        defaultImage = loadFrame((short) 25351, (byte) -1, null);
        iconLarge = loadFrame((short) 25353, (byte) -1, null);
        separatorVisible = true;
        // Separator and comma glyphs are encoded once here and reused every frame.
        separatorData = encodeText("-");
        commaData = encodeText(",");
        // -1 marks that no code has been seen yet.
        lastCode = -1;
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
            if (showHealth) {
                // Morale 80 and up shows the full icon, 60 to 79 good, 39 to 59 mid, and below 39
                // low.
                if (morale >= 80) {
                    graphics.drawImage(healthIconFull, 1, 0, 20);
                } else if (morale >= 60) {
                    graphics.drawImage(healthIconGood, 1, 0, 20);
                } else if (morale >= 39) {
                    graphics.drawImage(healthIconMid, 1, 0, 20);
                } else {
                    graphics.drawImage(healthIconLow, 1, 0, 20);
                }
                graphics.setColor(0);
                drawNumber(graphics, defense, 43, -1, 24);
            } else {
                graphics.drawImage(coinIcon, 1, 0, 20);
                // A negative balance is drawn as its absolute value with the down icon, so -250
                // shows as 250 next to goldDownIcon.
                if (money >= 0) {
                    graphics.drawImage(goldIcon, 16, 0, 20);
                } else {
                    graphics.drawImage(goldDownIcon, 16, 2, 20);
                }
                graphics.setColor(0);
                drawNumber(graphics, Math.abs(money), 16 + goldIcon.getWidth() + 1, -1, 20);
            }
            graphics.setClip(0, 0, 132, 176);
            if (separatorVisible) {
                drawAligned(graphics, separatorData, 91, -1, 24);
            }
            drawAligned(graphics, commaData, 110, -1, 24);
            drawNumber(graphics, Math.abs(currentYear), 106, -1, 24);
            // Text ids start at 87 for comboB 1, so comboB 3 draws line 89.
            drawTextLine(graphics, 87 + comboB - 1, 112, -1, 20);
            // In state 10 with textMode 0 and no message, the bottom line shows the current entry
            // of textLines instead.
            if (gameState == 10 && textMode == 0 && messageId == -1) {
                drawText(graphics, textLines[textLineIndex], 132, 174, 40);
            } else if (messageId != -1) {
                graphics.setClip(0, 0, 132, 176);
                drawTextLine(graphics, messageId, 132, 174, 40);
            }
        } else {
            graphics.setColor(16774591);
            graphics.fillRect(18, 168, 114, 176);
            graphics.setColor(6055548);
            graphics.fillRect(18, 166, 114, 2);
            // && binds tighter than ||, so state 22 draws messageId even when it is -1, while
            // state 15 needs a message.
            if (gameState == 22 || gameState == 15 && messageId != -1) {
                graphics.setClip(0, 0, 132, 176);
                drawTextLine(graphics, messageId, 132, 174, 40);
            }
        }
        // The message is cleared after it is drawn while more text and a choice are pending, so it
        // shows for one frame unless set again.
        if (textHasMore && pendingChoice != -1) {
            messageId = -1;
        }
    }

    private static final void updateStatusBar(long elapsed) {
        int counter = 0;
        statusTimer += elapsed;
        int interval;
        // Health stays up for 2000 ms and money for 3000 ms before they swap.
        if (showHealth) {
            interval = 2000;
        } else {
            interval = 3000;
        }
        if (statusTimer > interval) {
            showHealth = !showHealth;
            statusTimer = 0L;
        }
        // Once the year reaches 0 the separator is hidden. Only initStatusBar turns it back on.
        if (currentYear == 0) {
            separatorVisible = false;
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
}
