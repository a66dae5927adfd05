import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas holding the game state in statics. Arrays such as statusFlags, moveTimers, stunTimers,
 * cooldowns, guarded and stakes are parallel and indexed by party slot. They must keep the same
 * length (5) as partyIds.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private static byte[][] frameData;
   private static byte[][][] mapLayers;
   private static byte[] buffer;
   private static byte[] tileFlags;
   private static int[] costs;
   private static byte phase;
   private static short[] cardSlots;
   private static short[] cardValues;
   private static short[] bufferA;
   private static short[] bufferB;
   public static int[] events = new int[1];
   public static int eventCount;
   private static boolean paused = false;
   private static boolean dirty = false;
   private static short animOffset;
   private static boolean soundOn;
   private static boolean[] playerLoaded = new boolean[21];
   private static byte[] keyBuffer = new byte[21];
   private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
   private static char charMax;
   private static byte[] saveData;
   private static byte lineWidthLimit;
   private static int cooldownTimer;
   private static boolean needsRedraw;
   private static int lastCursor = -1;
   public static RecordStore recordStore = null;
   public static int gameState;
   private static boolean loaded2;
   private static boolean flagA;
   private static boolean exitOpen;
   private static long elapsed = 0L;
   private static Image iconRight;
   private static Image iconLeft;
   private static Image background;
   private static int boardX;
   private static int boardY;
   private static int cursorX;
   private static int cursorY;
   private static int cursorTilesX;
   private static long elapsedTime;
   private static boolean refundEnabled;
   private static boolean infoScreenOpen;
   public static String[] textLines;
   public static int itemTotal;
   public static byte[] cellStates;
   public static int returnX = 0;
   public static int returnY = 0;
   public static byte[] partyIds = {5, 2, 3, 4, 6};
   public static int homeX;
   public static int homeY;
   public static int currentOrderIndex = 0;
   public static int activeMember = 0;
   public static Image[] iconImages;
   public static Sprite animator;
   public static Sprite cursorSprite;
   public static byte menuState;
   public static byte panelPage = 0;
   public static int enemyCount = 0;
   public static byte direction = 1;
   public static String currentLabel;
   public static byte currentItemCode;
   private static int money;
   private static int morale;
   private static int armor;
   private static int chainCount;
   private static int alertLevel;
   private static int hitCount;
   private static int difficultyLevel;
   private static int baseBonus;
   private static int[] cooldowns = {0, 0, 0, 0, 6};
   private static int[] stunTimers = {0, 0, 0, 0, 0};
   private static short[] attackPower = {-5, 5, 2, 4, 6};
   private static byte[] attackType = {1, 0, 1, 1, 0};
   private static byte[] guarded = {0, 0, 0, 0, 0};
   private static short[] costsTable = {10, 20, 20, 40, 2};
   private static int[] poisonTimers = {0, 0, 0, 0, 0};
   private static int[] curseTimers = {0, 0, 0, 0, 0};
   private static int[] skillIds = {5, 2, 3, 4, 6};
   private static int[] secondaryIds = {6, 4, 3, 2, 5};
   private static int[] stakes = {0, 0, 0, 0, 0};
   private static byte[] resetTimes = {3, 1, 25, 4, 12};
   private static int[] moveTimers = {5, 2, 3, 4, 6};
   private static byte[] statusFlags = {64, 16, 64, 20, 64};
   private static Image menuImage;
   private static Image defaultImage;
   public static Image currentImage;
   public static int cursorFrame;
   private static Image attackIcon;
   private static Image defendIcon;
   private static Image actionsIcon;
   private static Image fireIcon;
   private static Image iceIcon;
   private static Image healIcon;
   private static Image imgMark;
   private static Image purchaseIcon;
   private static Image attemptIcon;
   private static Image cancelIcon;
   private static Image confirmIcon;
   private static Image upIcon;
   private static Image downIcon;
   private static boolean menuOpen;
   private static boolean actionHandled;
   private static Image[] buttonIcons;
   private static int dpadSelected;
   private static boolean gameOver;

   public static final void update(long delta) {
      animator.update(delta);
      cursorSprite.update(delta);
      // -1 lasts only for frames that run the game-over branch, because every frame starts by
      // putting direction back to 1.
      if (direction == -1) {
         direction = 1;
      }
      if (gameOver) {
         direction = -1;
         updateGameOver(delta);
      } else if (infoScreenOpen) {
         updateInfoScreen(delta);
      } else if (menuOpen) {
         if (menuState == 1) {
            elapsedTime += delta;
            for (int i = 0; i < eventCount; i++) {
               switch (events[i]) {
                  case 2:
                  case 3:
                     // Events 2 and 3 both flip panelPage between 0 and 1, the two pages
                     // drawCharacterPanel can show.
                     panelPage ^= 1;
                     break;
                  case 5:
                     menuState = 0;
                     menuOpen = true;
                     break;
                  default:
                     break;
               }
            }
         } else if (menuState == 5) {
            animateMenu(delta);
            updateSubMenu(delta);
         } else {
            updateSubMenu(delta);
         }
         if (menuState != 5) {
            // Outside the amount screen the menu animates at three quarters speed. For example, a
            // delta of 40 advances it by 30. In state 5 it gets a fixed step of 1 on top of the
            // full-delta call above.
            animateMenu(delta - (delta >> 2));
         } else {
            animateMenu(1L);
         }
      } else {
         elapsedTime += delta;
         cursorFrame = -1;
         for (int i = 0; i < eventCount; i++) {
            switch (events[i]) {
               case 2:
                  selectPrevious();
                  refreshSelection();
                  break;
               case 3:
                  selectNext();
                  refreshSelection();
                  break;
               case 4:
                  returnX = homeX;
                  returnY = homeY;
                  direction = 1;
                  // When the selected member's id equals currentItemCode, the info screen opens
                  // instead of the action menu.
                  if (partyIds[currentOrderIndex] != currentItemCode) {
                     dpadSelected = -1;
                     menuOpen = true;
                     updateButtons();
                     break;
                  }
                  infoScreenOpen = true;
                  currentImage = menuImage;
                  break;
               case 5:
                  gameState = 9;
                  direction = 1;
                  returnX = homeX;
                  returnY = homeY;
                  leaveScreen();
                  clearScreen();
                  resetInput();
                  // 132x176 is the full drawing area, which the same clip calls in
                  // drawCharacterPanel also use.
                  addClipRect(0, 0, 132, 176);
                  break;
               default:
                  break;
            }
         }
         updateHud();
      }
      updateEffects(delta);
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
               // A unit is matched to its text line by the first cellStates entry equal to its
               // party id. If no entry matches, no message is queued, but the flags below are
               // still cleared.
               for (int j = 0; j < itemTotal; j++) {
                  if (cellStates[j] == partyIds[i]) {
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
      for (int i = 0; i < poisonTimers.length; i++) {
         if (poisonTimers[i] > 0) {
            poisonTimers[i]--;
            if (poisonTimers[i] == 0 && guarded[i] == 1) {
               for (int j = 0; j < itemTotal; j++) {
                  if (cellStates[j] == partyIds[i]) {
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
                  for (int j = 0; j < itemTotal; j++) {
                     if (cellStates[j] == partyIds[i]) {
                        currentLabel = textLines[j];
                        addToQueue(2, 147, -1, 9);
                        break;
                     }
                  }
                  statusFlags[i] &= ~1;
                  continue;
               }
               if (attackType[i] == 1) {
                  // Type 1 units draw on chainCount, which is capped at armor. Other units draw on
                  // hitCount, capped at alertLevel. A non-positive power always fires and adds 500
                  // charge. A positive power needs at least 500 charge and spends 500, floored at
                  // 0.
                  if (attackPower[i] <= 0 || chainCount >= 500) {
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
                        chainCount -= 500;
                        if (chainCount < 0) {
                           chainCount = 0;
                        }
                     } else {
                        chainCount += 500;
                        if (chainCount > armor) {
                           chainCount = armor;
                        }
                     }
                  }
               } else if (attackPower[i] <= 0 || hitCount >= 500) {
                  if (guarded[currentOrderIndex] != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
                     money += attackPower[i];
                  } else if (attackPower[i] > 0) {
                     money += attackPower[i] - 20;
                  } else {
                     money += attackPower[i] + 20;
                  }
                  if (attackPower[i] > 0) {
                     hitCount -= 500;
                     if (hitCount < 0) {
                        hitCount = 0;
                     }
                  } else {
                     hitCount += 500;
                     if (hitCount > alertLevel) {
                        hitCount = alertLevel;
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
               for (int j = 0; j < itemTotal; j++) {
                  if (cellStates[j] == partyIds[i]) {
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
                  for (int j = 0; j < itemTotal; j++) {
                     if (cellStates[j] == partyIds[i]) {
                        currentLabel = textLines[j];
                        break;
                     }
                  }
                  statusFlags[i] |= 0x20;
                  moveTimers[i] = resetTimes[i];
                  // This overwrites enemyCount, so any amount being picked in menu state 5 is lost
                  // when a payout fires.
                  enemyCount = skillIds[i];
                  applyPayout();
                  addToQueue(2, 143, 1, 7);
                  continue;
               }
               for (int j = 0; j < itemTotal; j++) {
                  if (cellStates[j] == partyIds[i]) {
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
      if (rollUnitSpawn(currentOrderIndex) == 1) {
         statusFlags[currentOrderIndex] |= 1;
         stunTimers[currentOrderIndex] = 12;
         currentLabel = textLines[activeMember];
         addToQueue(2, 150, -1, 9);
         return;
      }
      stunTimers[currentOrderIndex] = 2;
      currentLabel = textLines[activeMember];
      enqueueAction(2, 151, -1);
   }

   private static final void tryPoison() {
      if (rollUnitAttack(currentOrderIndex) == 1) {
         statusFlags[currentOrderIndex] |= 4;
         cooldowns[currentOrderIndex] = 18;
         currentLabel = textLines[activeMember];
         addToQueue(2, 152, -1, 10);
         return;
      }
      // On failure, a 2-tick cooldown is set. From difficulty 2 up, the move timer is also set to
      // 1, so the next updateTimers tick can fire that unit's move right away.
      cooldowns[currentOrderIndex] = 2;
      currentLabel = textLines[activeMember];
      if (difficultyLevel >= 2) {
         moveTimers[currentOrderIndex] = 1;
      }
      enqueueAction(2, 153, -1);
   }

   /**
    * The stake leaves baseBonus at once and is only handed back by resolveAttack. It resolves
    * after 3 move ticks.
    */
   private static final void commitAttack(int amount) {
      stakes[currentOrderIndex] = amount;
      baseBonus -= amount;
      moveTimers[currentOrderIndex] = 3;
      statusFlags[currentOrderIndex] |= 2;
      statusFlags[currentOrderIndex] &= ~1;
      currentLabel = textLines[activeMember];
      addToQueue(2, 148, 1, 7);
   }

   /**
    * Settles a stake that commitAttack placed once its move timer reaches 0. Success sets bit 0x40
    * and clears bits 0x01-0x10. Failure starts 2-tick stun and cooldown timers and reloads the
    * move timer. The stake is zeroed on both paths.
    */
   private static final void resolveAttack(int unit) {
      statusFlags[unit] &= ~3;
      if (rollUnitMove(stakes[unit], unit) == 1) {
         statusFlags[unit] |= 0x40;
         statusFlags[unit] &= ~0xf;
         statusFlags[unit] &= ~0x1f;
         guarded[currentOrderIndex] = 0;
         if (refundEnabled) {
            baseBonus += stakes[unit];
         }
         moveTimers[unit] = 6;
         addToQueue(2, 144, 1, 8);
      } else {
         stunTimers[unit] = 2;
         cooldowns[unit] = 2;
         if (refundEnabled) {
            // Integer division rounds the partial refund down to whole 50s, then doubles it. For
            // example, a stake of 75 refunds 100, and a stake of 49 refunds 0.
            baseBonus += stakes[unit] / 50 * 100;
         }
         moveTimers[unit] = resetTimes[unit];
         enqueueAction(2, 149, -1);
      }
      stakes[unit] = 0;
   }

   /**
    * Menu state machine. States 3, 4, 7, 8 and 9 are confirm screens, where option 2 acts and any
    * other option goes back one level. State 5 picks a stake amount.
    */
   private static final void handleAction(int option) {
      actionHandled = true;
      panelPage = 0;
      cursorFrame = -1;
      switch (menuState) {
         case 0:
            switch (option) {
               case 0:
                  menuState = 6;
                  menuOpen = true;
                  break;
               case 1:
                  menuState = 2;
                  menuOpen = true;
                  break;
               case 2:
                  menuState = 1;
                  menuOpen = true;
                  break;
               default:
                  actionHandled = false;
                  currentImage = defaultImage;
                  break;
            }
            break;
         case 2:
            switch (option) {
               case 0:
                  menuState = 3;
                  menuOpen = true;
                  enterSplash(182);
                  break;
               case 1:
                  menuState = 4;
                  menuOpen = true;
                  enterSplash(176);
                  break;
               case 2:
                  menuState = 5;
                  enterMenu();
                  enemyCount = 0;
                  menuOpen = true;
                  break;
               default:
                  menuState = 0;
                  menuOpen = true;
                  break;
            }
            break;
         case 3:
            switch (option) {
               case 2:
                  tryPoison();
                  menuState = 0;
                  break;
               default:
                  menuState = 2;
                  menuOpen = true;
                  break;
            }
            break;
         case 4:
            switch (option) {
               case 2:
                  menuState = 0;
                  statusFlags[currentOrderIndex] |= 8;
                  curseTimers[currentOrderIndex] = 12;
                  currentLabel = textLines[activeMember];
                  // Cursing costs a fixed 500 money and runs for 12 curse ticks.
                  money -= 500;
                  enqueueAction(2, 155, 1);
                  break;
               default:
                  menuState = 2;
                  menuOpen = true;
                  break;
            }
            break;
         case 5:
            // Amount selection: up and down change the stake within the available bonus.
            switch (option) {
               case 1:
                  enemyCount++;
                  // The stake can never exceed baseBonus. The down step below floors it at 0, and
                  // confirming commits only a positive amount.
                  if (enemyCount > baseBonus) {
                     enemyCount = baseBonus;
                  }
                  menuOpen = true;
                  cursorFrame = 115;
                  break;
               case 2:
                  if (enemyCount > 0) {
                     commitAttack(enemyCount);
                  }
                  enemyCount = 0;
                  menuState = 0;
                  resetPanelLayout();
                  break;
               case 3:
                  enemyCount--;
                  if (enemyCount < 0) {
                     enemyCount = 0;
                  }
                  menuOpen = true;
                  cursorFrame = 116;
                  break;
               default:
                  menuState = 2;
                  menuOpen = true;
                  break;
            }
            break;
         case 6:
            switch (option) {
               case 0:
                  menuState = 7;
                  menuOpen = true;
                  if (attackPower[currentOrderIndex] < 0) {
                     enterSplash(177);
                     break;
                  }
                  enterSplash(178);
                  break;
               case 1:
                  menuState = 9;
                  menuOpen = true;
                  enterSplash(181);
                  break;
               case 2:
                  menuState = 8;
                  menuOpen = true;
                  if (attackPower[currentOrderIndex] < 0) {
                     enterSplash(179);
                     break;
                  }
                  enterSplash(180);
                  break;
               default:
                  menuState = 0;
                  menuOpen = true;
                  break;
            }
            break;
         case 7:
            switch (option) {
               case 2:
                  menuState = 0;
                  tryStun();
                  break;
               default:
                  menuState = 6;
                  menuOpen = true;
                  break;
            }
            break;
         case 8:
            switch (option) {
               case 2:
                  menuState = 0;
                  tryStun();
                  break;
               default:
                  menuState = 6;
                  menuOpen = true;
                  break;
            }
            break;
         case 9:
            switch (option) {
               case 2:
                  guarded[currentOrderIndex] = 1;
                  // The guard lasts 18 poison ticks and costs this slot's entry in costsTable.
                  poisonTimers[currentOrderIndex] = 18;
                  money -= costsTable[currentOrderIndex];
                  menuState = 0;
                  currentLabel = textLines[activeMember];
                  enqueueAction(2, 145, -1);
                  menuState = 0;
                  break;
               default:
                  menuState = 6;
                  menuOpen = true;
                  break;
            }
            break;
         default:
            break;
      }
      // The default image and direction are restored only when no branch left the menu open.
      if (!menuOpen) {
         direction = 1;
         currentImage = defaultImage;
      }
      refreshState();
   }

   /**
    * All four slots are cleared first so icons from the previous state never remain when a state
    * fills fewer slots.
    */
   private static final void updateButtons() {
      currentImage = menuImage;
      buttonIcons[0] = null;
      buttonIcons[2] = null;
      buttonIcons[1] = null;
      buttonIcons[3] = null;
      switch (menuState) {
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
                     if (attackPower[currentOrderIndex] > 0 && chainCount != 0 || attackPower[currentOrderIndex] < 0) {
                        buttonIcons[0] = actionsIcon;
                     }
                  } else if (attackPower[currentOrderIndex] > 0 && hitCount != 0 || attackPower[currentOrderIndex] < 0) {
                     buttonIcons[0] = actionsIcon;
                  }
               }
               if ((statusFlags[currentOrderIndex] & 4) >> 2 != 1 && (statusFlags[currentOrderIndex] & 0x10) >> 4 == 1
                     || (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1 && (statusFlags[currentOrderIndex] & 4) >> 2 != 1 && baseBonus > 0
                     || (statusFlags[currentOrderIndex] & 8) >> 3 != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1) {
                  buttonIcons[1] = defendIcon;
                  return;
               }
            }
            break;
         case 2:
            if ((statusFlags[currentOrderIndex] & 4) >> 2 != 1 && (statusFlags[currentOrderIndex] & 0x10) >> 4 == 1) {
               buttonIcons[0] = attemptIcon;
            }
            if ((statusFlags[currentOrderIndex] & 0x40) >> 6 != 1 && (statusFlags[currentOrderIndex] & 4) >> 2 != 1 && baseBonus > 0) {
               buttonIcons[2] = imgMark;
            }
            if ((statusFlags[currentOrderIndex] & 8) >> 3 != 1 && (statusFlags[currentOrderIndex] & 0x40) >> 6 != 1) {
               buttonIcons[1] = purchaseIcon;
            }
            buttonIcons[3] = null;
            return;
         case 3:
         case 4:
         case 7:
         case 8:
         case 9:
            buttonIcons[0] = confirmIcon;
            buttonIcons[2] = cancelIcon;
            buttonIcons[1] = null;
            buttonIcons[3] = null;
            return;
         case 5:
            buttonIcons[0] = confirmIcon;
            buttonIcons[2] = cancelIcon;
            buttonIcons[1] = upIcon;
            buttonIcons[3] = downIcon;
            return;
         case 6:
            if ((statusFlags[currentOrderIndex] & 1) != 1 && stunTimers[currentOrderIndex] == 0) {
               if (attackType[currentOrderIndex] == 1) {
                  if (attackPower[currentOrderIndex] > 0 && chainCount != 0 || attackPower[currentOrderIndex] < 0) {
                     buttonIcons[0] = fireIcon;
                  }
               } else if (attackPower[currentOrderIndex] > 0 && hitCount != 0 || attackPower[currentOrderIndex] < 0) {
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
      drawCursor2(graphics);
   }

   public static final void drawPopup(Graphics graphics) {
      graphics.setColor(16774591);
      graphics.fillRect(26, 12, 80, 33);
      drawFrame(graphics, 26, 12, 80, 35);
      drawCursor2(graphics);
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
      if (panelPage == 0) {
         drawPanel(graphics, 27, 59, 80, 12, 197, 1);
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1) {
            graphics.drawImage(iconImages[2], 7, 74, 20);
         }
         if ((statusFlags[currentOrderIndex] & 2) >> 1 == 1) {
            graphics.drawImage(iconImages[1], 7, 86, 20);
         } else if ((statusFlags[currentOrderIndex] & 4) >> 2 == 1) {
            graphics.drawImage(iconImages[3], 7, 86, 20);
         } else if ((statusFlags[currentOrderIndex] & 0x10) >> 4 == 1) {
            graphics.drawImage(iconImages[4], 7, 86, 20);
         }
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1 || (statusFlags[currentOrderIndex] & 0x40) >> 6 == 1) {
            drawHeaderBar(graphics, 6, 106, 100, 194);
            drawHeaderBar(graphics, 6, 118, 100, 195);
         }
         drawText(graphics, textLines[activeMember], 9, 44);
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1) {
            drawTextLine(graphics, 191, 7 + iconImages[2].getWidth() + 1, 74, 20);
         }
         if ((statusFlags[currentOrderIndex] & 2) >> 1 == 1) {
            // The text starts one pixel right of the icon and fills the rest of the 124-pixel-wide
            // panel. For example, a 10-pixel icon gives x = 18 and width 106.
            drawWrappedText(graphics, 186, 7 + iconImages[1].getWidth() + 1, 86, 124 - (7 + iconImages[1].getWidth() + 1), 40, 0, 20);
         } else if ((statusFlags[currentOrderIndex] & 4) >> 2 == 1) {
            drawWrappedText(graphics, 187, 7 + iconImages[1].getWidth() + 1, 86, 124 - (7 + iconImages[1].getWidth() + 1), 40, 0, 20);
         } else if ((statusFlags[currentOrderIndex] & 0x10) >> 4 == 1) {
            drawWrappedText(graphics, 188, 7 + iconImages[1].getWidth() + 1, 86, 124 - (7 + iconImages[1].getWidth() + 1), 40, 0, 20);
         } else if ((statusFlags[currentOrderIndex] & 0x40) >> 6 == 1) {
            drawWrappedText(graphics, 193, 7, 74, 120, 40, 0, 20);
         }
         if ((statusFlags[currentOrderIndex] & 8) >> 3 == 1 || (statusFlags[currentOrderIndex] & 0x40) >> 6 == 1) {
            drawNumber(graphics, skillIds[currentOrderIndex], 96, 106, 24);
            drawNumber(graphics, secondaryIds[currentOrderIndex], 96, 118, 24);
         }
         // The full-screen clip is set again before the frame and page arrows are drawn.
         graphics.setClip(0, 0, 132, 176);
      } else {
         drawPanel(graphics, 27, 59, 80, 12, 199, 1);
         if ((statusFlags[currentOrderIndex] & 1) == 1) {
            graphics.drawImage(iconImages[0], 7, 93, 20);
            if (attackType[currentOrderIndex] == 1) {
               drawHeaderBar(graphics, 6, 118, 116, 189);
            } else {
               drawHeaderBar(graphics, 6, 118, 116, 190);
            }
         }
         drawText(graphics, textLines[activeMember], 9, 44);
         if ((statusFlags[currentOrderIndex] & 1) == 1) {
            if (attackPower[currentOrderIndex] < 0) {
               drawWrappedText(graphics, 184, 7 + iconImages[2].getWidth() + 1, 93, 116 - iconImages[0].getWidth() - 3, 40, 0, 20);
            } else {
               drawWrappedText(graphics, 185, 7 + iconImages[2].getWidth() + 1, 93, 116 - iconImages[0].getWidth(), 40, 0, 20);
            }
         }
         if (guarded[currentOrderIndex] == 1 && poisonTimers[currentOrderIndex] > 0) {
            drawWrappedText(graphics, 196, 7, 71, 116, 40, 0, 20);
         }
         graphics.setClip(0, 0, 132, 176);
      }
      drawFrame(graphics, 4, 43, 124, 90);
      // Page arrows on both sides of the title bar.
      int bounce = arrowBounce();
      // The left arrow ends at x = 26 + bounce and the right one starts at 108 - bounce, so both
      // move inward by the same amount.
      graphics.drawImage(iconLeft, 26 + bounce - iconLeft.getWidth(), 59, 20);
      graphics.drawImage(iconRight, 106 - bounce + 2, 59, 20);
   }
}
