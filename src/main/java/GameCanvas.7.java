import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static byte[][] byteTables;
	private static byte[][][] levelData;
	private static byte[] rawData;
	private static byte[] auxData;
	private static int viewX;
	private static int viewY;
	private static int[] intTable;
	private static int viewWidth;
	private static int viewHeight;
	private static int frameCount;
	private static byte mode;
	private static short[] frameIndices;
	private static short[] frameOffsets;
	private static short[] frameSizes;
	private static boolean initialized = false;
	private static int animCounter = 0;
	public static boolean cheatEnabled = false;
	public static int scoreValue;
	private static boolean muted = false;
	private static short[][] rectBuffer = new short[30][4];
	private static byte rectCount = 0;
	private static short cursorCol;
	private static short cursorRow;
	private static boolean started;
	public static short[][] frameData2;
	public static short[] blockTypes;
	public static byte mapHeight;
	public static byte mapWidth;
	public static int offsetX;
	public static int offsetY;
	public static int timeCounter = 0;
	private static byte currentSound = -1;
	public static short[] tileBackup = null;
	private static Player[] players = new Player[21];
	private static byte[] soundStates = new byte[21];
	public static int pendingSound = -1;
	private static byte volume;
	private static short[] textOffsets;
	private static boolean soundLoaded;
	public static int gameState;
	public static Random random;
	private static boolean loaded2;
	private static boolean blocked;
	private static boolean busy;
	private static boolean firstRun = true;
	private static byte[] activeFlags;
	private static byte[] cellX;
	private static byte[] cellY;
	private static byte[] cellState;
	private static byte[][] unitStats;
	private static byte[] tileIndex;
	public static byte[] cellCounts;
	public static int unitTotal;
	private static Image iconA;
	private static Image bigIcon;
	private static Image bannerImage2;
	private static Image iconRight;
	private static Image iconLeft;
	private static Image cursorImage;
	private static Image background;
	private static int boardX;
	private static int boardY;
	private static int cursorTilesX;
	private static int barLeft;
	private static long jitterTime;
	private static byte cursorMode;
	private static boolean bonusActive;
	private static boolean itemAvailable;
	private static boolean canUp;
	private static boolean canDown;
	private static boolean actionHeld;
	private static boolean canLeft;
	private static int barRight;
	private static int barBottom;
	private static int pendingIndex;
	private static byte[] dataBuffer;
	public static int bonusCount;
	private static int menuState;
	private static boolean bannerShown;
	private static int levelGroup;
	private static int itemIndex;
	private static boolean selectFromMap;
	private static Image[] menuImages;
	private static boolean scenesOpen;
	private static boolean statsOpen;
	public static boolean hasMoved;
	private static boolean refreshPending;
	private static long elapsedA;
	private static long elapsedB;
	private static byte screenState = 1;
	private static boolean introShown;
	private static boolean gridVisible;
	private static boolean hintsVisible;
	private static boolean statusVisible;
	private static int fadeStep;
	private static int colCount2;
	private static int barX;
	private static int barY;
	private static int ammoLeft;
	private static boolean autoMode;
	private static boolean blinkPhase;
	private static boolean wasBlocked = true;
	public static boolean hasMeleeUnits;
	public static boolean attackReady;
	public static boolean canAfford;
	public static boolean budgetOver;
	private static int money;
	private static int defense;
	private static int morale;
	private static int armyPower;
	private static int baseY;
	private static int ammo;
	private static int bonusB;
	private static int bonusPointsC;
	private static int armor;
	private static int chainCount;
	private static int alertLevel;
	private static int baseBonus;
	private static int difficultyLevel;
	private static int spareA;
	private static int cycleLength;
	private static int reserveCount;
	private static int activeCount2;
	private static int[] counters2 = {0, 0, 0, 0, 0};
	private static byte hudFlags = 0;
	private static Image iconLarge;
	private static Image defaultImage;
	public static Image currentImage;
	public static int cursorFrame;
	private static boolean iconFlagA;
	private static boolean gameOver;
	public static int levelIndex;
	public static int baseHeight;
	public static int baseHeightLoss;
	public static int heightThreshold;
	public static int baseCost;
	public static int costDrop;
	public static int costThreshold;
	public static int baseHappiness;
	public static int gemGain;
	public static int baseFunds;
	public static int fundsDrop;
	public static int fundsThreshold;
	public static boolean bossActive;
	public static int anchorX;
	public static int anchorY;

	/**
	 * Branch order sets precedence: iconFlagA outranks every other screen, so any code opening
	 * another screen must clear it first, as enterPause does. Bit 1 of hudFlags draws bubbles and
	 * bit 0 draws enemies.
	 */
	private static final void paintScreen(Graphics g) {

		if (iconFlagA) {
			renderFrame(g);
			paintGame(g);
			drawBlocks(g);
			if (((hudFlags & 2) >> 1) == 1) {
				drawBubbles(g);
			}

			if ((hudFlags & 1) == 1) {
				drawEnemies(g);
			}

			paintDpadLayer(g);
		} else if (loaded2) {
			// The full 132x176 dirty rect and frame are issued only on the first info-panel paint;
			// later paints redraw just the panel.
			if (screenState != 0) {
				addClipRect(0, 0, 132, 176);
				screenState = 0;
				renderFrame(g);
			}
			drawInfoPanel(g);
		} else if (gameOver) {
			renderFrame(g);
			paintGame(g);
			drawBlocks(g);
			if (((hudFlags & 2) >> 1) == 1) {
				drawBubbles(g);
			}

			if ((hudFlags & 1) == 1) {
				drawEnemies(g);
			}
			paintBanner(g);
		} else if (bossActive) {
			renderFrame(g);
			drawSubMenu(g);
		} else if (scenesOpen) {
			renderFrame(g);
			drawAllScenes(g);
		} else if (statsOpen) {
			renderFrame(g);
			drawStatsScreen(g);
		} else {
			renderFrame(g);
			paintGame(g);
			drawBlocks(g);
			if (((hudFlags & 2) >> 1) == 1) {
				drawBubbles(g);
			}

			if ((hudFlags & 1) == 1) {
				drawEnemies(g);
			}
			drawCursor(g);
		}
	}

	private static final void drawCursor(Graphics g) {
		int jitter = getJitter();
		int cursorWidth = cursorTilesX * 16;
		int cursorHeight = barLeft * 16;
		if (cursorMode == 1) {
			if (bonusActive) {
				drawMarker(g, boardX, boardY);
				if (cursorTilesX == 2) {
					drawMarker(g, boardX + 16, boardY);
					if (barLeft == 2) {
						drawMarker(g, boardX + 16, boardY + 16);
						drawMarker(g, boardX, boardY + 16);
					}
				} else if (barLeft == 2) {
					drawMarker(g, boardX, boardY + 16);
				}
			} else {
				drawHighlight(g);
			}
		} else if (cursorMode == 3) {
			drawOrSelectPath(true, g);
			drawArrows(g, boardX, boardY, jitter);
		} else if (cursorMode == 2) {
			if (bonusActive) {
				drawMarker(g, boardX, boardY);
			} else {
				drawHighlight(g);
			}
		}

		if (cursorMode != 3) {
			// the four cursor corners, each clipped out of the same image
			g.setClip(boardX + jitter, boardY + jitter, 8, 8);
			g.drawImage(iconA, boardX + jitter, boardY + jitter, 20);
			g.setClip(boardX - 16 + cursorWidth + 8 - jitter, boardY + jitter, 8, 8);
			g.drawImage(iconA, boardX - 16 + cursorWidth - jitter, boardY + jitter, 20);
			g.setClip(boardX - 16 + cursorWidth + 8 - jitter, boardY - 16 + cursorHeight + 8 - jitter, 8, 8);
			g.drawImage(iconA, boardX - 16 + cursorWidth - jitter, boardY - 16 + cursorHeight - jitter, 20);
			g.setClip(boardX + jitter, boardY - 16 + cursorHeight + 8 - jitter, 8, 8);
			g.drawImage(iconA, boardX + jitter, boardY - 16 + cursorHeight - jitter, 20);
			g.setClip(0, 0, 132, 176);
		}

		// The dirty rect adds an 8 px margin around the box plus 14 px more above it.
		addClipRect(boardX - 8, boardY - 8 - 12 - 2, cursorWidth + 16, cursorHeight + 16);
	}

	private static final void drawHighlight(Graphics g) {
		g.drawImage(background, boardX + 8 * cursorTilesX - 5, boardY + 8 * barLeft - 5, 20);
	}

	private static final void drawMarker(Graphics g, int x, int y) {
		x += 4;
		y += 4;
		g.drawImage(cursorImage, x, y, 20);
	}

	/**
	 * offset is the negative jitter, so each arrow pulses away from the cell centre in step with
	 * the cursor corners.
	 */
	private static final void drawArrows(Graphics g, int x, int y, int offset) {
		x += 8;
		y += 8;
		if (canUp) {
			g.drawImage(bigIcon, x - 5, y - 14 + offset, 20);
		}

		if (canDown) {
			g.drawImage(bannerImage2, x - 5, y + 7 - offset, 20);
		}

		if (actionHeld) {
			g.drawImage(iconRight, x + 7 - offset, y - 5, 20);
		}

		if (canLeft) {
			g.drawImage(iconLeft, x - 14 + offset, y - 5, 20);
		}
	}

	private static final void updateScreen(long elapsed) {

		if (iconFlagA) {
			updateKeyActions(elapsed);
		} else if (loaded2) {
			updateScroll(elapsed);
			processInput2(elapsed);
		} else if (gameOver) {
			updateScrollAndTimers(elapsed);
		} else if (bossActive) {
			updateSubMenu(elapsed);
		} else if (scenesOpen) {
			onTimer(elapsed);
			addElapsed(elapsed);
		} else if (statsOpen) {
			processStatEvents(elapsed);
		} else {
			// Blink toggles every 200 ms and auto mode ends once 2000 ms have accumulated.
			if (autoMode) {
				elapsedA += elapsed;
				elapsedB += elapsed;
				if (elapsedB > 200L) {
					blinkPhase = !blinkPhase;
					requestRedraw();
					elapsedB = 0L;
				}

				if (elapsedA > 2000L) {
					autoMode = false;
				}
			}

			// While updateGame reports blocked, time, tracks, input and the queue stand still, but
			// bubbles, enemies and blocks keep animating.
			blocked = updateGame(elapsed, blocked);
			if (!blocked) {
				advanceTime(elapsed);
				updateTracks(elapsed);
				processInput(elapsed);
				processQueue();
			} else {
				wasBlocked = true;
			}

			if (((hudFlags & 2) >> 1) == 1) {
				updateBubbles(elapsed);
			}

			if ((hudFlags & 1) == 1) {
				updateEnemies(elapsed);
			}
			updateBlocks(elapsed);
			flushScroll();
			if (hasMoved) {
				// introShown limits the intro action (id 234 + levelIndex) to one enqueue.
				if (levelIndex != -1 && !introShown) {
					enqueueAction(2, 234 + levelIndex, 0);
					introShown = true;
				}
			}
		}

		updateHudToggle(elapsed);
	}

	private static final void handleMenuAction(int action) {
		if (action == -2) {
			currentImage = defaultImage;
		} else {
			currentImage = iconLarge;
		}

		cursorFrame = -1;
		if (action == -2) {
			updateView();
		} else if (action == 0) {
			statsOpen = true;
		} else if (action == 2) {
			tick2(0);
			scenesOpen = true;
		} else {
			switch (menuState) {
				case 0:
					if (action == 1) {
						startGame(false);
						break;
					}

					if (action == 3) {
						enterPause();
					}
					break;
				case 1:
					if (action == 1) {
						startGame(false);
						break;
					}

					if (action == 3) {
						removeAt(barRight, barBottom);
						requestRedraw();
						updateView();
						currentImage = defaultImage;
					}
					break;
				case 6:
					if (action == 1) {
						startGame(true);
						break;
					}

					if (action == 3) {
						removeAt(barRight, barBottom);
						requestRedraw();
						updateView();
						currentImage = defaultImage;
					}
					break;
				case 7:
					if (action == 1) {
						markUnitDying(barRight, barBottom);
						requestRedraw();
						currentImage = defaultImage;
					} else if (action == 3) {
						enterPause();
					}
					break;
				case 8:
					if (action == 1) {
						startMoveFx();
						requestRedraw();
						currentImage = defaultImage;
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
		// iconFlagA must be cleared or paintScreen and updateScreen never reach the bossActive
		// branch.
		iconFlagA = false;
		requestRedraw();
		setMenuSelection();
		cursorFrame = -1;
		bossActive = true;
	}

	private static final void exitPause() {
		if (gameState == 9) {
			updateView();
		}

		requestRedraw();
		bossActive = false;
	}

	// nonzero when the cell lies outside the map
	private static final int getCellFlags(int x, int y) {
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
		return getCellFlags(x, y) == 0 ? (short) dataBuffer[frameData2[blockTypes[x * mapHeight + y] & 0xFF][0]] : 0;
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
		return getCellFlags(x, y) != 0 || (tileId = getTile(x, y)) <= 0 || (tileType = tileIndex[tileId]) == -1 ? -1 : (short) unitStats[tileType][12];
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
					if (isWallTile(tileId)) {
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

	private static final boolean isWallTile(int tileId) {
		return tileId >= 8 && tileId <= 35;
	}

	// cursor corner offset, cycling over 500 ms
	private static final int getJitter() {
		// Folding jitterTime back into 0..499 keeps it bounded; 0-200 gives -2, 201-300 -3,
		// 301-400 -4, 401-499 -3. For example 1350 folds to 350 and gives -4.
		jitterTime = Math.abs(jitterTime % 500L);
		if (jitterTime > 400L) {
			return -3;
		} else if (jitterTime > 300L) {
			return -4;
		} else {
			return jitterTime > 200L ? -3 : -2;
		}
	}

	private static final void placeTile2(int id, int col, int row) {
		setTilesFromTable(id, col, row);
		addClipRect(col * 16 + offsetX, row * 16 + 12 + offsetY, 32, 32);
		requestRedraw();
	}

	private static final void updateEconomy() {

		// Payout is 10/16 of what is paid: baseBonus 40 and defense 32 pay 32 and add 20 to money,
		// capped at 99999.
		baseBonus += bonusPointsC;
		money -= armyPower;
		if (defense * 1 > baseBonus) {
			attackReady = true;
		} else {
			attackReady = false;
		}

		int paid = Math.min(defense * 1, baseBonus);
		if (money + 10 * paid / 16 < 99999) {
			money += 10 * paid / 16;
		} else {
			money = 99999;
		}

		baseBonus -= paid;
		if (baseBonus > alertLevel) {
			hasMeleeUnits = true;
		} else {
			hasMeleeUnits = false;
		}

		baseBonus = Math.min(baseBonus, alertLevel);
		chainCount += ammo;
		// canAfford is false when the chain covers the whole defense; the leftover chain is then
		// floored at 0 and capped at armor.
		if (chainCount >= defense * 1 && chainCount != 0) {
			canAfford = false;
		} else {
			canAfford = true;
		}

		chainCount -= defense * 1;
		if (chainCount < 0) {
			chainCount = 0;
		}

		if (chainCount > armor) {
			budgetOver = true;
			chainCount = armor;
		} else {
			budgetOver = false;
		}

		// Morale drops 6 per step of baseY above gemGain, floored at 0: baseHappiness 70, gemGain
		// 10, baseY 15 gives 40. The two bonuses add 20 each, and the total is capped at 100.
		if (baseY < gemGain) {
			morale = baseHappiness;
		} else {
			morale = baseHappiness - (baseY - gemGain) * 6;
			if (morale < 0) {
				morale = 0;
			}
		}

		if (!canAfford) {
			morale += 20;
		}

		if (bonusB >= 1 * defense && bonusB > 0) {
			morale += 20;
		}

		morale += bonusCount;
		if (morale > 100) {
			morale = 100;
		}

		// The spawn and promotion counts scale by difficultyLevel + 1. At 50-59 the spawn count is
		// 0, so only promotion runs; below 39 units are demoted instead.
		if (morale >= 80) {
			spawnEnemies(3 * (difficultyLevel + 1));
			moveUnits(2 * (difficultyLevel + 1), false);
		} else if (morale >= 60) {
			spawnEnemies(1 * (difficultyLevel + 1));
			moveUnits(1 * (difficultyLevel + 1), false);
		} else if (morale >= 50) {
			spawnEnemies(0 * (difficultyLevel + 1));
			moveUnits(1 * (difficultyLevel + 1), false);
		} else if (morale >= 39) {
			moveUnits(1 * (difficultyLevel + 1), false);
		} else {
			moveUnits(-1 * (difficultyLevel + 1), false);
		}
		// Height, funds and cost use the same 6-per-step drop above their own thresholds.
		if (baseY < heightThreshold) {
			baseHeightLoss = baseHeight;
		} else {
			baseHeightLoss = baseHeight - (baseY - heightThreshold) * 6;
			if (baseHeightLoss < 0) {
				baseHeightLoss = 0;
			}
		}

		if (baseY < fundsThreshold) {
			fundsDrop = baseFunds;
		} else {
			fundsDrop = baseFunds - (baseY - fundsThreshold) * 6;
			if (fundsDrop < 0) {
				fundsDrop = 0;
			}
		}

		if (baseY < costThreshold) {
			costDrop = baseCost;
		} else {
			costDrop = baseCost - (baseY - costThreshold) * 6;
			if (costDrop < 0) {
				costDrop = 0;
			}
		}

	}

	private static final void spawnEnemies(int count) {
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
				if ((unit = activeFlags[cell]) <= 0 || (level = tileLevel(unitStats[unit][12])) == -1 || level >= 3 || level < 1) {
					if (++cell >= 512) {
						cell = 0;
					}
					continue;
				}

				level++;
				placeTile2(randomTile(level), cellX[cell], cellY[cell]);
				// Clears bits 8 and 16 and then sets 16; only a level-3 result also gets bit 8
				// back.
				cellState[cell] &= -9;
				cellState[cell] &= -17;
				cellState[cell] |= 16;
				if (level == 3) {
					cellState[cell] |= 8;
					defense += 10;
					activeFlags[cell] = tileIndex[53];
				} else {
					defense += 5;
					activeFlags[cell] = tileIndex[51];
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

	private static final boolean moveUnits(int count, boolean dryRun) {
		if (count > 0) {
			// Each pass takes the lowest-index leveled cell without bit 2. A dry run changes
			// nothing, so repeated passes find the same cell, and true only proves one such cell
			// exists.
			for (int n = 0; n < count; n++) {
				int found = 0;
				int cell = 0;

				for (; cell < 512; ++cell) {
					if (tileLevel(unitStats[activeFlags[cell]][12]) != -1) {
						if ((cellState[cell] & 2) != 2) {
							if (!dryRun) {
								cellState[cell] |= 2;
								cellState[cell] &= -17;
								cellState[cell] |= 8;
								activeFlags[cell] = tileIndex[49];
								defense += 15;
								placeTile2(randomTile(1), cellX[cell], cellY[cell]);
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
							clearFlagBits(state);
							cellState[cell] &= -3;
							cellState[cell] &= -9;
							cellState[cell] &= -17;
							placeTile2(randomTile(0), cellX[cell], cellY[cell]);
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

	private static final void loadImages2() {
		initState();

		try {
			short[] frames = new short[29];
			short[][] regions = new short[29][4];
			menuImages = new Image[29];
			for (short index = 0; index < menuImages.length; ++index) {
				frames[index] = index;
				regions[index][0] = index;
				regions[index][1] = 0;
				regions[index][2] = 255;
				regions[index][3] = 255;
			}

			// On a load error menuImages stays the 29-slot array with null entries.
			menuImages = loadFrameList((byte) 97, menuImages, frames, regions, (byte) -1, null);
		} catch (Exception e) {
		}

		resetLevel2();
	}

	private static final void resetLevel2() {
		levelGroup = 1;
		itemIndex = 0;
		selectLevel(1);
	}

	private static final void initState() {
		int i = 0;
		int j = 0;
		fadeStep = 41;
		colCount2 = 98;
		barX = 83;
		barY = 35;
	}

	private static final void selectLevel(int step) {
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

			if (unitStats[index][3] == levelGroup && unitStats[index][11] != 99) {
				itemIndex = index;
				break;
			}

			if (advance) {
				index += step;
			}
		}

		itemAvailable = true;
		byte limit = unitStats[itemIndex][9];
		// Page 80 means the item is still locked by stat column 11 unless cheatEnabled is set.
		// Page 81 means the column 9 limit (-1 for none) or the 512-unit cap is reached. Otherwise
		// the page is 1 + 2 * column 6.
		if (spareA < unitStats[itemIndex][11] && !cheatEnabled) {
			ammoLeft = 80;
			itemAvailable = false;
			cursorFrame = -1;
		} else if ((cellCounts[itemIndex] < limit || limit == -1) && unitTotal < 512) {
			ammoLeft = 1 + unitStats[itemIndex][6] * 2;
			cursorFrame = 99;
		} else {
			ammoLeft = 81;
			itemAvailable = false;
			cursorFrame = -1;
		}

		setCurrentPage(ammoLeft);
	}

	private static final void loadLevel() {
		byte item = tileIndex[pendingIndex];
		levelGroup = unitStats[item][3];
		// A group of -1 falls back to group 0.
		if (levelGroup == -1) {
			levelGroup = 0;
		}

		itemIndex = item;
		if (selectFromMap) {
			// Type 17 is offered only while reserve, active and counters2 together stay below
			// cycleLength.
			if (unitStats[itemIndex][12] == 17) {
				int total = reserveCount + activeCount2;

				for (int k = 0; k < counters2.length; ++k) {
					total += counters2[k];
				}

				if (total < cycleLength) {
					bannerShown = true;
					cursorFrame = 120;
					ammoLeft = 82;
				} else {
					bannerShown = false;
					cursorFrame = -1;
					ammoLeft = 83;
				}
			} else {
				ammoLeft = 1 + unitStats[itemIndex][6] * 2;
				bannerShown = false;
			}
		} else {
			ammoLeft = 1 + unitStats[itemIndex][6] * 2;
			cursorFrame = -1;
		}

		setCurrentPage(ammoLeft);
	}

	private static final void startGame(boolean flag) {
		selectFromMap = flag;
		cursorFrame = -1;
		// initState runs before the item is chosen, and loaded2 is set last so paintScreen
		// switches to the info panel.
		initState();
		if (selectFromMap) {
			loadLevel();
		} else {
			selectLevel(0);
		}

		currentImage = iconLarge;
		loaded2 = true;
	}

}
