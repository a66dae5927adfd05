import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private static byte[][] chunkData;
   private static byte[][][] chunkTables;
   private static short[] indexTable;
   private static short[] valueTable;
   public static int[] counters = new int[1];
   public static int eventCount;
   private static int tickCount;
   private static boolean started = false;
   private static int lastTick;
   private static boolean interrupted = false;
   private static byte pendingAction = 0;
   private static boolean loaded;
   private static int startTime;
   private static int frameTime;
   private static int elapsedTime;
   public static int loadingStep;
   private static int viewWidth = 132;
   private static int viewHeight = 176;
   private static int boundsLeft = 0;
   private static int topY = 0;
   private static int boundsRight = 132;
   private static int bottomY = 176;
   private static byte pendingScreen = -1;
   private static int currentTrack = -1;
   private static boolean canAct;
   public static int screenId;
   private static boolean paused;
   private static boolean firstPaint = true;
   private static Image scrollUpIcon;
   private static Image scrollDownIcon;
   private static boolean menuActive;
   private static boolean dialogActive;
   private static boolean inputLocked;
   private static boolean transitionActive;
   public static boolean trainingMode;
   private static boolean statsVisible;
   public static String[] textLines;
   public static int bonusPointsB;
   public static byte[] cellStates;
   public static byte turnPhase;
   public static byte direction = 1;
   public static byte selectedId;
   private static boolean popupOpen;
   private static int gameMode;
   private static int textX;
   private static int textY;
   private static int textWidth;
   private static int textHeight;
   private static int textId;
   private static int visibleLines;
   private static int totalLines;
   private static boolean autoMode;
   private static boolean blinkPhase;
   private static int defense;
   private static int morale;
   private static int energy;
   private static int killCount;
   private static int comboA;
   private static int ammo;
   private static int bonusB;
   private static int bonusPointsC;
   private static int chainCount;
   private static int hitCount;
   private static int difficultyLevel;
   private static int baseBonus;
   private static int[] stunTimers = {0, 0, 0, 0, 0};
   private static short[] attackPower = {-5, 5, 2, 4, 6};
   private static byte[] attackType = {1, 0, 1, 1, 0};
   private static byte[] statusFlags = {64, 16, 64, 20, 64};
   private static int redrawCount;
   private static Image levelImage;
   private static Image portraitImage;
   private static Animation animation;
   private static int titleText;
   private static int subtitleText;
   private static int headerText;
   private static int bodyText;
   private static int rankText;
   private static int continueText;
   private static int loadingText;
   private static boolean loading;
   private static boolean endingMode;
   private static Image defaultImage;
   public static Image currentImage;
   public static int cursorFrame;
   private static int lastCode;
   private static short[] separatorData;
   private static Image defendIcon;
   private static Image menuIconI;
   private static Image imgPress;
   private static Image imgAlt;
   private static Image attackIcon;
   private static Image imgSub;
   private static Image imgFocus;
   private static Image cancelIcon;
   private static Image fireIcon;
   private static Image iceIcon;
   private static Image lightIcon;
   private static Image confirmIcon;
   private static Image menuIconR;
   private static Image menuIconN;
   private static Image menuIconO;
   private static Image imgHover;
   private static Image imgMark;
   private static Image downIcon;
   private static Image markerIcon;
   private static boolean optionHighlighted;
   private static boolean optionConfirmed;
   private static boolean optionLocked;
   private static int blinkTimer;
   private static int optionTimer;
   private static Image[] buttonIcons;
   private static int selectedOption;
   public static int levelIndex;
   public static byte comboGrade;
   public static byte speedGrade;
   public static byte defenseGrade;
   public static byte attackGrade;
   public static int baseHeightLoss;
   public static int costDrop;
   public static int fundsDrop;
   private static int statRowIconB;
   private static int statRowIconC;
   private static int statRowIconD;
   private static int statRowIconE;
   private static int labelCoinsIndex;
   private static int labelB;
   private static int labelC;
   private static int labelD;
   private static int incomeRightA;
   private static int incomeLeftA;
   private static int incomeRightB;
   private static int incomeLeftB;
   private static int labelE;
   private static int labelF;
   private static int labelG;
   private static int labelH;
   private static int labelI;
   private static int shopPage;
   private static int shopCursor;
   private static int shopSubCursor;
   private static String currentName;
   public static boolean helpVisible;
   private static int helpTitleId;
   private static int helpLabelId;
   private static short[] helpValue;
   private static int helpTextId;
   private static int scrollPosition;
   private static Image bannerImage2;
   private static int splashY;

   private static final void loadSplashImage() {
      try {
         bannerImage2 = Image.createImage("/Splash.png");
         splashY = 287;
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
      g.drawImage(bannerImage2, (132 - bannerImage2.getWidth()) / 2, (166 - bannerImage2.getHeight()) / 2, 20);
      drawFrame(g, (132 - bannerImage2.getWidth()) / 2 - 2, (166 - bannerImage2.getHeight()) / 2 - 2, bannerImage2.getWidth() + 5, bannerImage2.getHeight() + 5);
      drawTextLine(g, splashY, 66, (166 - bannerImage2.getHeight()) / 2 - 6, 33);
      // With no image and lastCode set to -1, drawBackButton paints only the empty bar and no
      // label.
      currentImage = null;
      lastCode = -1;
      drawBackButton(g);
      cursorFrame = 291;
      paintHud(g);
   }

   private static final void handleSplashInput(long elapsed) {
      // The frame time accumulates into the int blinkTimer, so after a very long run the sum wraps
      // around.
      blinkTimer = (int)((long)blinkTimer + elapsed);

      for(int i = 0; i < eventCount; ++i) {
         switch(counters[i]) {
         case 4:
            screenId = 12;
            break;
         default:
            break;
         }
      }

   }

   private static final void initHelpScreen() {
      scrollPosition = 0;
      textId = helpTextId;
      textWidth = 128;
      textHeight = 122;
      textX = 4;
      textY = 40;
      // lay the text out with a slightly larger box than the one it is drawn in
      textWidth += 2;
      textHeight += 2;
      layoutText(textId);
      textWidth -= 2;
      textHeight -= 2;
      cursorFrame = -1;
   }

   private static final void drawHelpScreen(Graphics g) {
      g.setColor(16774591);
      g.fillRect(2, 13, 128, 150);
      drawFrame(g, 0, 11, 132, 153);
      if (scrollPosition != 0) {
         g.drawImage(scrollUpIcon, 128, 35, 24);
      }

      // The down arrow stays visible while lines remain below the view. This uses the same bound
      // that handleHelpInput enforces.
      if (scrollPosition < totalLines - visibleLines) {
         g.drawImage(scrollDownIcon, 128, 161, 40);
      }

      drawTextLine(g, helpTitleId, 66, 14, 17);
      if (helpValue != null) {
         drawTextLine(g, helpLabelId, 4, 26, 20);
         drawAligned(g, helpValue, 128, 26, 24);
      }

      // The block is drawn 2 pixels above textY, so with textY = 40 the first line starts at y =
      // 38.
      drawTextBlock(g, textId, textX, textY + 2 - 4, textWidth, textHeight, scrollPosition, 20);
   }

   public static final void handleHelpInput(long elapsed) {
      for(int i = 0; i < eventCount; ++i) {
         switch(counters[i]) {
         case 0:
            // scrollPosition stays between 0 and totalLines - visibleLines. If all lines fit,
            // scrolling down never moves.
            if (scrollPosition > 0) {
               --scrollPosition;
            }
            break;
         case 1:
            if (scrollPosition < totalLines - visibleLines) {
               ++scrollPosition;
            }
            break;
         case 5:
            helpVisible = false;
            popupOpen = false;
            // The help box covers most of the screen, so closing it repaints the whole 132x176
            // area.
            repaintRegion(0, 0, 132, 176);
            break;
         default:
            break;
         }
      }

   }

   private static final void loadLevelScreen() {
      try {
         levelImage = Image.createImage("/L09");
         Image.createImage("/L01");
         portraitImage = Image.createImage("/L02");
         animation = Animation.create(1, null, null);
         animation.setFrame(0);
         animation.start();
         if (endingMode) {
            setEndingTexts();
         } else if (trainingMode) {
            setEndingTexts();
         } else {
            setLevelTexts();
         }

         // loading is cleared only after every load above succeeds. An exception leaves it
         // unchanged, and drawLoadingBar then keeps showing loadingText.
         loading = false;
      } catch (Exception e) {
         ;
      }
   }

   private static final void releaseLevelScreen() {
      levelImage = null;
   }

   private static final void setEndingTexts() {
      titleText = 290;
      subtitleText = -1;
      headerText = -1;
      bodyText = 289;
      rankText = -1;
      continueText = 288;
      loadingText = 291;
   }

   private static final void setLevelTexts() {
      titleText = 297;
      // There is one subtitle string per level, offset by levelIndex.
      subtitleText = 298 + levelIndex;
      headerText = 296;
      bodyText = 312;
      rankText = -1;
      // Only the first grade of at least 2 sets the rank, in the order combo, speed, attack,
      // defense. With no grade at 2 or more, rankText stays -1 and is not drawn.
      if (comboGrade >= 2) {
         rankText = 316;
      } else if (speedGrade >= 2) {
         rankText = 314;
      } else if (attackGrade >= 2) {
         rankText = 315;
      } else if (defenseGrade >= 2) {
         rankText = 313;
      }

      continueText = 288;
      loadingText = 291;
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
      if (levelIndex <= 10 && endingMode) {
         g.drawImage(portraitImage, 130, 29, 24);
         drawTextBlock(g, bodyText, 0, 85, 132, 50, 0, 17);
      }

      if (levelIndex < 10 && !endingMode) {
         g.drawImage(portraitImage, 130, 104, 10);
         if (levelImage != null) {
            g.drawImage(levelImage, 66, 23, 17);
         }

         if (!trainingMode) {
            // The title sits at four fifths of the level image height. For example, an image 40
            // pixels high puts it at 23 + 32 = 55.
            drawTextLine(g, titleText, 61, 23 + levelImage.getHeight() * 4 / 5, 3);
         } else {
            drawTextLine(g, titleText, 66, 23 + levelImage.getHeight() + 2, 3);
         }

         if (!trainingMode) {
            drawNumber(g, levelIndex + 1, 86, 23 + levelImage.getHeight() * 4 / 5, 3);
         }

         if (subtitleText != -1) {
            drawTextLine(g, subtitleText, 66, 23 + levelImage.getHeight(), 17);
         }

         if (trainingMode) {
            if (bodyText != -1) {
               drawTextBlock(g, bodyText, 0, 93, 132, 50, 0, 3);
               // Training mode shows only the body text, so header and rank are skipped.
               return;
            }
         } else {
            if (headerText != -1) {
               drawTextLine(g, headerText, 66, 74, 17);
            }

            if (bodyText != -1) {
               drawTextBlock(g, bodyText, 0, 92, 132, 50, 0, 3);
            }

            if (rankText != -1) {
               // placed below the body text, 11 pixels per line
               drawTextBlock(g, rankText, 0, 92 + 11 * countLines(bodyText, 132), 132, 50, 0, 3);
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
      animation.draw(g, blinkTimer, 151);
      if (loading) {
         drawTextLine(g, loadingText, 132, 174, 40);
      } else {
         drawTextLine(g, continueText, 132, 174, 40);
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

   private static final void processShopEvents() {
      for(int i = 0; i < eventCount; ++i) {
         switch(counters[i]) {
         case 4:
            // Event 4 leaves this screen for screen 9 and resets the shared state.
            screenId = 9;
            resetState();
            break;
         default:
            break;
         }
      }

   }

   private static final void resetStats() {
      loadStrings();
      shopPage = 0;
      shopCursor = 0;
      shopSubCursor = 0;
   }

   private static final void loadStrings() {
      labelCoinsIndex = 225;
      labelB = 226;
      labelE = 230;
      labelF = 231;
      labelG = 228;
      labelH = 212;
      labelI = 194;
      labelC = 227;
      labelD = 229;

      // The name comes from the first of the first bonusPointsB cells whose state equals
      // selectedId. If no cell matches, currentName keeps its earlier value. bonusPointsB must not
      // exceed the length of cellStates or textLines.
      for(int i = 0; i < bonusPointsB; ++i) {
         if (cellStates[i] == selectedId) {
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
                  incomeRightB += 500;
               } else {
                  incomeRightA += 500;
               }
            } else if (attackPower[i] > 0) {
               incomeLeftB += 500;
            } else {
               incomeLeftA += 500;
            }
         }
      }

      if (shopPage == 0) {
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
         int[] labels = new int[]{statRowIconE, statRowIconD, statRowIconC, statRowIconB};
         // The first three values are capped at 100. morale is shown without a cap.
         int[] values = new int[]{Math.min(comboA + baseHeightLoss, 100), Math.min(killCount + costDrop, 100), Math.min(energy + fundsDrop, 100), morale};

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
            drawTextLine(g, labels[row - 1], 8, rowY, 20);
            drawNumber(g, values[row - 1], 128, rowY, 24);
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
         drawAligned(g, encodeText(currentName), 66, 17, 17);
         boxY += 2;
         // After the shift boxY is 52. One label is bottom-anchored at 59 and the next is
         // top-anchored at 61, so the two lines sit just above and below that gap.
         drawTextLine(g, labelH, 5, boxY + 7, 36);
         drawTextLine(g, 213 + difficultyLevel, 97, boxY + 7, 40);
         drawTextLine(g, labelI, 5, boxY + 9, 20);
         drawNumber(g, baseBonus, 97, boxY + 9, 24);
         cursorFrame = 219;
      } else if (shopPage == 1) {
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
         g.drawImage(iceIcon, 70, 15, 17);
         g.drawImage(fireIcon, 94, 15, 17);
         g.drawImage(lightIcon, 119, 19, 17);
         drawTextLine(g, labelCoinsIndex, 4, 16, 20);
         drawTextLine(g, labelB, 4, 52, 36);
         drawTextLine(g, labelC, 4, 65, 36);
         drawTextLine(g, labelE, 56, 66, 24);
         drawTextLine(g, labelE, 56, 109, 24);
         drawTextLine(g, labelG, 4, 95, 36);
         drawTextLine(g, labelD, 4, 108, 36);
         drawTextLine(g, labelF, 56, 130, 24);
         // Number columns are right-aligned to the divider lines at x 81 and 106 and to the inner
         // edge at 130. In each pair, the value above the line is bottom-anchored and the total
         // below it is top-anchored.
         drawNumber(g, bonusPointsC, 81, 52, 40);
         drawNumber(g, ammo, 106, 52, 40);
         drawNumber(g, bonusB, 130, 52, 40);
         drawNumber(g, incomeLeftA, 81, 65, 40);
         drawNumber(g, incomeRightA, 106, 65, 40);
         drawAligned(g, separatorData, 130, 65, 40);
         drawNumber(g, bonusPointsC + incomeLeftA, 81, 66, 24);
         drawNumber(g, ammo + incomeRightA, 106, 66, 24);
         drawAligned(g, separatorData, 130, 66, 24);
         drawNumber(g, defense * 1, 81, 95, 40);
         drawNumber(g, defense * 1, 106, 95, 40);
         drawNumber(g, defense * 1, 130, 95, 40);
         drawNumber(g, incomeLeftB, 81, 108, 40);
         drawNumber(g, incomeRightB, 106, 108, 40);
         drawAligned(g, separatorData, 130, 108, 40);
         drawNumber(g, defense * 1 + incomeLeftB, 81, 109, 24);
         drawNumber(g, defense * 1 + incomeRightB, 106, 109, 24);
         drawAligned(g, separatorData, 130, 109, 24);
         drawNumber(g, hitCount, 81, 130, 24);
         drawNumber(g, chainCount, 106, 130, 24);
         drawAligned(g, separatorData, 130, 130, 24);
         cursorFrame = 220;
      }

      g.setClip(0, 0, 132, 176);
      incomeLeftB = 0;
      incomeLeftA = 0;
      incomeRightB = 0;
      incomeRightA = 0;
   }

   private static final void processStatEvents(long elapsed) {
      blinkTimer = (int)((long)blinkTimer + elapsed);

      for(int i = 0; i < eventCount; ++i) {
         switch(counters[i]) {
         case 0:
            if (shopCursor > 0) {
               --shopCursor;
            }
            break;
         case 1:
            // The cursor range depends on the page: 0 to 1 on page 0 and 0 to 2 on page 1.
            if (shopCursor < 2 && shopPage == 1 || shopCursor < 1 && shopPage == 0) {
               ++shopCursor;
            }
            break;
         case 2:
            // On page 1 the sub-cursor wraps from 0 to 2. On page 0 it is always set to 2.
            if (shopPage != 1 || shopSubCursor <= 0) {
               shopSubCursor = 2;
               break;
            }

            --shopSubCursor;
            break;
         case 3:
            // On page 1 the sub-cursor wraps from 2 to 0. On page 0 it is always set back to 0.
            if (shopPage != 1 || shopSubCursor >= 2) {
               shopSubCursor = 0;
               break;
            }

            ++shopSubCursor;
            break;
         case 4:
            // This toggles between pages 0 and 1 and starts the new page with both cursors at 0.
            if (shopPage == 1) {
               --shopPage;
            } else {
               ++shopPage;
            }

            shopCursor = 0;
            shopSubCursor = 0;
            resetState();
            break;
         case 5:
            shopPage = 0;
            shopCursor = 0;
            shopSubCursor = 0;
            statsVisible = false;
            direction = 1;
            // Closing the screen requests a redraw on every screen except 10.
            if (screenId != 10) {
               requestRedraw();
            }

            updateView();
            currentImage = defaultImage;
            resetState();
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
      if (currentImage != null && canAct) {
         // In auto mode the default image blinks. It is drawn only while blinkPhase is set, and
         // the slot is blank otherwise.
         if (autoMode && currentImage == defaultImage) {
            if (blinkPhase) {
               g.drawImage(currentImage, 0, 176, 36);
            } else {
               g.setColor(16774591);
               g.fillRect(0, 168, 18, 8);
            }
         } else {
            g.drawImage(currentImage, 0, 176, 36);
         }
      } else {
         g.setColor(16774591);
         g.fillRect(0, 168, 18, 8);
         // With no image to show, a text label is drawn instead, but only when lastCode is set and
         // gameMode is non-zero.
         if (lastCode != -1 && gameMode != 0) {
            drawTextLine(g, lastCode, 2, 174, 36);
         }
      }

   }

   private static final void loadIcons() {
      try {
         defendIcon = loadFrame((short)25352, (byte)-1, null);
         menuIconI = loadFrame((short)25354, (byte)-1, null);
         imgSub = loadFrame((short)25355, (byte)-1, null);
         imgAlt = loadFrame((short)25356, (byte)-1, null);
         attackIcon = loadFrame((short)25357, (byte)-1, null);
         imgPress = loadFrame((short)25365, (byte)-1, null);
         imgFocus = loadFrame((short)25351, (byte)-1, null);
         cancelIcon = loadFrame((short)25359, (byte)-1, null);
         confirmIcon = loadFrame((short)25368, (byte)-1, null);
         menuIconN = loadFrame((short)25363, (byte)-1, null);
         menuIconO = loadFrame((short)25360, (byte)-1, null);
         imgHover = loadFrame((short)25367, (byte)-1, null);
         imgMark = loadFrame((short)25366, (byte)-1, null);
         fireIcon = loadFrame((short)25362, (byte)-1, null);
         iceIcon = loadFrame((short)25361, (byte)-1, null);
         lightIcon = loadFrame((short)25364, (byte)-1, null);
         menuIconR = loadFrame((short)25358, (byte)-1, null);
         loadFrame((short)25353, (byte)-1, null);
         downIcon = loadFrame((short)25349, (byte)-1, null);
         markerIcon = loadFrame((short)25350, (byte)-1, null);
         selectedOption = -1;
         optionConfirmed = false;
         // All five slots start out empty. Until they are filled, selectOption accepts only -2.
         buttonIcons = new Image[5];
         optionLocked = false;
         optionTimer = 0;
      } catch (Exception e) {
         ;
      }

   }

   private static final void releaseIcons() {
      defendIcon = null;
      menuIconI = null;
      imgPress = null;
      imgAlt = null;
      attackIcon = null;
      imgSub = null;
      imgFocus = null;
      cancelIcon = null;
      confirmIcon = null;
      menuIconN = null;
      menuIconO = null;
      imgHover = null;
      imgMark = null;
      fireIcon = null;
      iceIcon = null;
      menuIconR = null;
      downIcon = null;
      markerIcon = null;
      selectedOption = -1;
      optionConfirmed = false;
      buttonIcons = null;
      optionLocked = false;
      optionTimer = 0;
   }

   private static final void selectOption(int option) {
      // -2 is accepted without a button icon
      if (option != -1 && (option == -2 || buttonIcons[option] != null) && !optionLocked) {
         // In turn phase 5, options other than 0 and 2 stay selected. Every other case clears the
         // selection before dispatch.
         if (turnPhase == 5 && option != 0 && option != 2) {
            selectedOption = option;
         } else {
            optionHighlighted = false;
            optionConfirmed = false;
            selectedOption = -1;
         }

         // Screen 9 sends the option to handleKey. All other screens send it to handleAction.
         if (screenId == 9) {
            handleKey(option);
         } else {
            handleAction(option);
         }

      }
   }
}
