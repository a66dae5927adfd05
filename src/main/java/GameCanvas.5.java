import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static byte[][] levelBytes;
	private static byte[][][] levelBlocks;
	private static byte levelIndex;
	private static short[] layerBase;
	private static short[] layerTop;
	private static short[] layerShape;
	private static short[] layerExtra;
	private static boolean initialized = false;
	private static boolean redrawPending;
	private static int scrollX;
	private static int scrollY;
	public static Image[] images;
	public static short[][] frameTable;
	public static short[] gridCells;
	public static int offsetX;
	public static int offsetY;
	public static short[] markedCells = null;
	private static int currentDevice = -1;
	private static byte[] statusBytes = new byte[21];
	public static int currentPlayerIdx = -1;
	public static boolean deviceActive = false;
	private static byte[] loadBuffer;
	private static short[] indexTable;
	private static short[] valueTable;
	private static int dialogText;
	private static boolean paused;
	public static int menuState;
	private static boolean transitionActive;
	private static boolean gameOver;
	private static boolean scrollLocked;
	public static boolean soundEnabled = false;
	private static boolean firstFrame = true;
	private static long splashTimer = 0L;
	private static Image bgImage = null;

	// ---- 建筑表（类型 / 坐标 / 标志 / 状态）----
	private static byte[] buildingType;
	private static byte[] buildingX;
	private static byte[] buildingY;
	private static byte[] buildingFlags;
	private static byte[] buildingHp;
	private static byte[][] buildingSpecs;
	public static byte[] buildingCounts;
	public static int buildingTotal;
	public static int roadCount;

	// ---- 道路拖拽起止点 ----
	private static int dragEndX;
	private static int dragEndY;
	private static boolean selecting;
	private static boolean showRange;
	private static boolean hasLinkedTile;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragRoadLevel;

	public static byte[] zoneBuildingIds;
	private static byte[] sharedBytes;
	public static int industrialCount;
	public static int commercialCount;
	public static int residentialCount;
	public static int powerSupply;
	private static int selectedBuilding;
	private static boolean hasLandmark;
	private static boolean levelFailed;
	private static boolean levelWon;
	public static int selectedItem = 0;
	public static int displayValue = 0;
	public static String nameText;
	private static boolean showCursor;
	private static int dialogChoice;
	private static boolean popupActive;
	private static boolean dialogDivider;

	// ---- 货币与统计 ----
	private static int money;
	private static int waterSupply;
	private static int safetyRating;
	private static int healthRating;
	private static int housingCapacity;
	private static int jobCapacity;
	private static int zoneCapacity;
	private static int housingBudget;
	private static int zoneBudget;
	private static int landmarkBonus;

	// ---- 每项数据（5 项）----
	private static int[] itemLevels = {0, 0, 0, 0, 6};
	private static int[] itemUsed = {0, 0, 0, 0, 0};
	private static short[] itemModifiers = {-5, 5, 2, 4, 6};
	private static byte[] itemBoosted = {0, 0, 0, 0, 0};
	private static short[] itemPrices = {10, 20, 20, 40, 2};
	private static int[] itemOwned = {0, 0, 0, 0, 0};
	private static int[] itemProgress = {0, 0, 0, 0, 0};
	private static int[] itemEarnings = {0, 0, 0, 0, 0};
	private static int[] itemCharges = {5, 2, 3, 4, 6};
	private static byte[] itemFlags = {64, 16, 64, 20, 64};
	private static int educationRating;
	private static boolean selectorDrawn;
	private static byte menuDirty = 0;
	private static Image cursorImage;
	public static Image activeCursor;
	private static int cursorFrame;
	private static boolean tutorialShown;
	private static boolean hudLoaded;
	private static boolean introPlayed;
	private static boolean dialogOpen;
	private static boolean autoSave;
	private static boolean fastMode;
	public static int population;
	public static boolean shopVisible;
	public static byte submenu;
	public static boolean infoVisible;

	/**
	 * The HUD, cursor and map resources load once, on the first state 9 update with no transition,
	 * dialog, shop or end-of-level flag set. With sound on, states 9 and 10 stop player 0 on every
	 * update, and state 15 jumps to state 3.
	 */
	private static final void updateMenuState() {
		if (menuState == 9) {
			// 首次空闲时加载 HUD 资源
			if (!hudLoaded && !transitionActive && !dialogOpen && !shopVisible && !levelFailed && !levelWon && !gameOver) {
				prepareHud();
				prepareCursor();
				prepareMap();
				hudLoaded = true;
				activeCursor = cursorImage;
				cursorFrame = -1;
			}
			if (soundEnabled) {
				stopPlayer(0);
				return;
			}
		} else if (menuState == 10) {
			if (soundEnabled) {
				stopPlayer(0);
				return;
			}
		} else if (menuState == 15 && soundEnabled) {
			setMenuState(3);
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
				if (event.equals("endOfMedia")) {
					deviceActive = false;
					currentDevice = -1;
					if (currentPlayerIdx != -1) {
						stopPlayer(currentPlayerIdx);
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

	private static final void drawMenu(Graphics gc) {
		switch (menuState) {
			case 2:
				drawSplash(gc, "/B.png");
				return;
			case 3:
			case 19:
				drawSplash(gc, "/D.png");
				return;
			// The selector background is drawn only while menuDirty is set. Its icons are released
			// and System.gc() is called straight after, to keep memory low. Only state 5 also sets
			// selectorDrawn.
			case 4:
				// 只在第一帧加载 selector 图片
				if (menuDirty != 0) {
					loadSelectorIcons();
					drawSelectorBg(gc);
					unloadSelectorIcons();
					System.gc();
					menuDirty = 0;
				}
				menuHandleStats(gc);
				return;
			case 5:
				if (menuDirty != 0) {
					loadSelectorIcons();
					drawSelectorBg(gc);
					unloadSelectorIcons();
					System.gc();
					menuDirty = 0;
					selectorDrawn = true;
				}
				menuHandleStats(gc);
				return;
			case 7:
				drawSelectorBg(gc);
				return;
			case 8:
				drawMainMenu(gc);
				return;
			case 9:
				draw(gc);
				if (!popupActive) {
					drawHUD(gc);
				}
				drawOverlay(gc);
				return;
			case 10:
				drawMapStatic(gc);
				drawHUD(gc);
				drawOverlay(gc);
				return;
			case 13: // 开屏黑屏
				gc.setClip(0, 0, 132, 176);
				gc.setColor(0);
				gc.fillRect(0, 0, 132, 176);
				return;
			case 14:
				if (menuDirty != 0) {
					loadSelectorIcons();
					drawSelectorBg(gc);
					unloadSelectorIcons();
					System.gc();
					menuDirty = 0;
				}
				menuHandleStats(gc);
				return;
			case 15:
				drawSubmenuBackground(gc);
				if (submenu == -1) {
					if (shopVisible) {
						drawShop(gc);
						activeCursor = cursorImage;
						drawOverlay(gc);
						drawHUD(gc);
						return;
					}
					if (infoVisible) {
						drawInfo(gc);
						activeCursor = cursorImage;
						drawOverlay(gc);
						drawHUD(gc);
						return;
					}
					drawSubmenuList(gc);
					drawOverlay(gc);
					return;
				}
				// With an open submenu, only the background is drawn.
				break;
			case 16:
				if (menuDirty != 0) {
					loadSelectorIcons();
					drawSelectorBg(gc);
					unloadSelectorIcons();
					System.gc();
					menuDirty = 0;
				}
				menuHandleStats(gc);
				return;
			case 17:
				drawHelp(gc);
				return;
			case 20:
				gc.setClip(0, 0, 132, 176);
				gc.setColor(9480353);
				gc.fillRect(0, 0, 132, 176);
				drawSubmenuList(gc);
				drawOverlay(gc);
				return;
			case 22:
				drawCredits(gc);
				break;
			default:
				break;
		}
	}

	// 累计时间，超过 2 秒后切换到指定状态
	private static final void advanceSplash(long elapsed, int nextState) {
		splashTimer += elapsed;
		if (splashTimer > 2000L) {
			menuState = (byte) nextState;
			bgImage = null;
			splashTimer = 0L;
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
		gc.drawImage(bgImage, 66, 88, 3);
	}

	public static final void setSharedBytes(byte[] data) {
		sharedBytes = data;
	}

	/**
	 * Item-specific ids read the arrays at selectedItem, so selectedItem must stay within 0..4.
	 */
	private static final String formatStat(int id) {
		String text = "";
		switch (id) {
			case 0:
				text = new StringBuffer().append(text).append(itemPrices[selectedItem]).toString();
				break;
			case 84:
				text = new StringBuffer().append(text).append(displayValue).toString();
				break;
			case 85:
				text = new StringBuffer().append(text).append(12 - itemUsed[selectedItem]).toString();
				break;
			case 86:
				text = new StringBuffer().append(text).append(3 - itemCharges[selectedItem]).toString();
				break;
			case 90:
				text = new StringBuffer().append(text).append(itemLevels[selectedItem]).toString();
				break;
			case 92:
				// Items that are boosted or have flag bit 6 set show a value moved 20 further out.
				// A modifier of -5 shows -15, and 5 shows 25. Otherwise the absolute value is
				// shown: -5 shows 5.
				if (itemBoosted[selectedItem] != 1 && (itemFlags[selectedItem] & 0x40) >> 6 != 1) {
					text = new StringBuffer().append(text).append(Math.abs(itemModifiers[selectedItem])).toString();
					break;
				}
				if (itemModifiers[selectedItem] < 0) {
					text = new StringBuffer().append(text).append(Math.abs(itemModifiers[selectedItem]) - 20).toString();
					break;
				}
				text = new StringBuffer().append(text).append(Math.abs(itemModifiers[selectedItem]) + 20).toString();
				break;
			case 122:
				text = new StringBuffer().append(text).append(12 - itemProgress[selectedItem]).toString();
				break;
			case 125:
				text = new StringBuffer().append(text).append(itemOwned[selectedItem]).toString();
				break;
			case 127:
				text = new StringBuffer().append(text).append(nameText).toString();
				break;
			// Unlike case 132, this total includes landmarkBonus.
			case 128:
				{
					int total = landmarkBonus;
					for (int n = 0; n < itemEarnings.length; n++) {
						total += itemEarnings[n];
					}
					text = new StringBuffer().append(text).append(total).toString();
					break;
				}
			case 132:
				{
					int total = 0;
					for (int n = 0; n < itemEarnings.length; n++) {
						total += itemEarnings[n];
					}
					text = new StringBuffer().append(text).append(total).toString();
					break;
				}
			case 133:
				text = new StringBuffer().append(text).append(population).toString();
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
		if (dialogText == 0 && dialogChoice == 0) {
			gc.setColor(16774591);
			gc.fillRect(18, 146, 95, 16);
			drawFrame(gc, 16, 144, 99, 20);
		} else {
			gc.setColor(16774591);
			gc.fillRect(18, 126, 95, 36);
			drawFrame(gc, 16, 124, 99, 40);
			if (dialogDivider) {
				gc.setColor(6186617);
				gc.drawLine(16, 144, 113, 144);
			}
		}
		if (showCursor) {
			activeCursor = cursorImage;
		} else {
			activeCursor = null;
		}
		if (!popupActive || menuState == 20) {
			drawHUD(gc);
		}
	}

	/**
	 * Does nothing once 512 buildings exist. A slot is free only when its type is 0 and flag bit
	 * 0x40 is clear. If no slot is free, nothing is charged. The cost is spec[4] * 10, so a spec
	 * cost of 3 deducts 30.
	 */
	private static final void placeBuilding(int type, int x, int y) {
		if (buildingTotal >= 512) {
			return;
		}
		int placed = 0;
		int slot = 0;
		// 找到第一个空闲槽位
		while (slot < buildingType.length) {
			if (buildingType[slot] != 0 || (buildingFlags[slot] & 0x40) != 0) {
				slot++;
				continue;
			}
			buildingType[slot] = (byte) type;
			buildingX[slot] = (byte) x;
			buildingY[slot] = (byte) y;
			buildingFlags[slot] = 0;
			// spec[1] is the starting value of buildingHp.
			buildingHp[slot] = buildingSpecs[type][1];
			placed = 1;
			buildingTotal++;
			break;
		}
		if (placed == 0) {
			return;
		}
		money -= buildingSpecs[type][4] * 10;
		buildingCounts[type]++;
		applyBuildingEffect((byte) type, true);
		refreshBuildingStats((byte) type, true);
		byte tileId = buildingSpecs[type][12];
		if (findLinkedTile(tileId) != -1) {
			hasLinkedTile = true;
		} else {
			hasLinkedTile = false;
		}
		// spec[7] picks the stat. spec[8] is the amount, multiplied by 20 for capacities, so 5
		// adds 100.
		switch (buildingSpecs[type][7]) {
			case 1:
				housingBudget += 1000;
				housingCapacity += buildingSpecs[type][8] * 20;
				break;
			case 2:
				jobCapacity += buildingSpecs[type][8] * 20;
				break;
			case 4:
				powerSupply += buildingSpecs[type][8];
				break;
			case 5:
				// Zone capacity comes from the spec of the building listed in zoneBuildingIds for
				// tile 24, 23 or 22, not from the placed type. Any tile other than 24 or 23 counts
				// as residential.
				zoneBudget += 250;
				if (tileId == 24) {
					industrialCount++;
					zoneCapacity += buildingSpecs[zoneBuildingIds[24]][8] * 20;
					break;
				}
				if (tileId == 23) {
					commercialCount++;
					zoneCapacity += buildingSpecs[zoneBuildingIds[23]][8] * 20;
					break;
				}
				residentialCount++;
				zoneCapacity += buildingSpecs[zoneBuildingIds[22]][8] * 20;
				break;
			case 6:
				waterSupply += buildingSpecs[type][8];
				break;
			case 7:
				healthRating += buildingSpecs[type][8];
				break;
			case 8:
				hasLandmark = true;
				// Assigned, not added: a later landmark replaces the earlier bonus.
				landmarkBonus = buildingSpecs[type][8];
				break;
			case 9:
				safetyRating += buildingSpecs[type][8];
				break;
			case 10:
				educationRating += buildingSpecs[type][8];
				break;
			default:
				break;
		}
		// The tile is written last, after every counter has been updated.
		placeTile((int) buildingSpecs[type][12], x, y);
	}

	/**
	 * Re-stamps the map tile of every slot with a nonzero type. Flag bits are not checked.
	 */
	public static final void restoreBuildingTiles() {
		for (int n = 0; n < buildingType.length; n++) {
			if (buildingType[n] != 0) {
				placeTile((int) buildingSpecs[buildingType[n]][12], (int) buildingX[n], (int) buildingY[n]);
			}
		}
	}

	// 放置道路块；与已有道路交叉时换成交叉块
	private static final void placeRoadPiece(int tile, int x, int y) {
		short current;
		if ((current = tileAt(x, y)) != 4 && current != 33) {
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
		if (dragEndY == dragStartY) {
			horizontal = 1;
		}
		int step = 1;
		int length;
		if (horizontal != 0) {
			length = Math.abs(dragEndX - dragStartX);
			if (dragEndX - dragStartX < 0) {
				step = -1;
			}
		} else {
			length = Math.abs(dragEndY - dragStartY);
			if (dragEndY - dragStartY < 0) {
				step = -1;
			}
		}
		for (int n = 0; n <= length; n++) {
			int cellX;
			int cellY;
			if (horizontal != 0) {
				cellX = dragStartX + n * step;
				cellY = dragStartY;
			} else {
				cellX = dragStartX;
				cellY = dragStartY + n * step;
			}
			if (preview) {
				// Cells are 16 pixels. The preview sits 12 pixels below the cell's map position.
				drawRoadPreview(gc, cellX * 16 + offsetX, cellY * 16 + offsetY + 12);
			} else {
				money -= buildingSpecs[selectedBuilding][4] * 10;
				updateRoadPiece(cellX, cellY, dragRoadLevel);
			}
		}
		// Clearing the start point to -1 ends the drag, so a second commit cannot rebuild the same
		// line.
		if (!preview) {
			dragStartX = -1;
			dragStartY = -1;
		}
	}

	// 根据四邻道路选择本格及邻格的道路块形状
	private static final void updateRoadPiece(int x, int y, int level) {
		roadCount++;
		short up = tileAt(x, y - 1);
		short down = tileAt(x, y + 1);
		short left = tileAt(x - 1, y);
		short right = tileAt(x + 1, y);
		int hasLeft = 0;
		int hasRight = 0;
		int hasUp = 0;
		int hasDown = 0;
		if (isRoad(up)) {
			hasUp = 1;
			int neighborLevel = roadLevel(up);
			if (roadShape(up) == 15) {
				if (neighborLevel == 2) {
					placeRoadPiece(61, x, y - 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(60, x, y - 1);
				} else {
					short here = tileAt(x, y);
					if (level <= 0 && here != 5 && here != 32 && roadLevel(tileAt(x, y - 2)) <= 0) {
						placeRoadPiece(10, x, y - 1);
					} else {
						placeRoadPiece(13, x, y - 1);
					}
				}
			} else if (roadShape(up) == 8) {
				if (neighborLevel == 2) {
					placeRoadPiece(49, x, y - 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(48, x, y - 1);
				} else {
					placeRoadPiece(9, x, y - 1);
				}
			} else if (roadShape(up) != 10 && roadShape(up) != 13) {
				if (neighborLevel == 0) {
					placeRoadPiece(5, x, y - 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(58, x, y - 1);
				} else {
					placeRoadPiece(59, x, y - 1);
				}
			} else if (up == 34 && level == 0 && roadLevel(tileAt(x, y - 2)) == 0) {
				placeRoadPiece(10, x, y - 1);
			} else if (roadShape(up) == 10 && neighborLevel == 0
					&& (level == 0 && roadLevel(tileAt(x, y - 2)) > 0 || level > 0 && roadLevel(tileAt(x, y - 2)) == 0)) {
				placeRoadPiece(13, x, y - 1);
			}
		}
		if (isRoad(down)) {
			hasDown = 1;
			int neighborLevel = roadLevel(down);
			if (roadShape(down) == 13) {
				if (neighborLevel == 2) {
					placeRoadPiece(61, x, y + 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(60, x, y + 1);
				} else {
					short here = tileAt(x, y);
					if (level <= 0 && here != 5 && here != 32 && roadLevel(tileAt(x, y + 2)) <= 0) {
						placeRoadPiece(10, x, y + 1);
					} else {
						placeRoadPiece(13, x, y + 1);
					}
				}
			} else if (roadShape(down) == 8) {
				if (neighborLevel == 2) {
					placeRoadPiece(53, x, y + 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(52, x, y + 1);
				} else {
					placeRoadPiece(8, x, y + 1);
				}
			} else if (roadShape(down) != 10 && roadShape(down) != 15) {
				if (neighborLevel == 0) {
					placeRoadPiece(5, x, y + 1);
				} else if (neighborLevel == 1) {
					placeRoadPiece(58, x, y + 1);
				} else {
					placeRoadPiece(59, x, y + 1);
				}
			} else if (down == 34 && level == 0 && roadLevel(tileAt(x, y + 2)) == 0) {
				placeRoadPiece(10, x, y + 1);
			} else if (roadShape(down) == 10 && neighborLevel == 0
					&& (level == 0 && roadLevel(tileAt(x, y + 2)) > 0 || level > 0 && roadLevel(tileAt(x, y + 2)) == 0)) {
				placeRoadPiece(13, x, y + 1);
			}
		}
		if (isRoad(left)) {
			hasLeft = 1;
			int neighborLevel = roadLevel(left);
			if (roadShape(left) != 15 && roadShape(left) != 13 && roadShape(left) != 10) {
				if (roadShape(left) == 12) {
					if (neighborLevel == 2) {
						placeRoadPiece(63, x - 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(62, x - 1, y);
					} else {
						short here = tileAt(x, y);
						if (level <= 0 && here != 4 && here != 33 && roadLevel(tileAt(x - 2, y)) <= 0) {
							placeRoadPiece(11, x - 1, y);
						} else {
							placeRoadPiece(14, x - 1, y);
						}
					}
				} else if (roadShape(left) == 8) {
					if (neighborLevel == 2) {
						placeRoadPiece(51, x - 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(50, x - 1, y);
					} else {
						placeRoadPiece(6, x - 1, y);
					}
				} else if (left == 35 && level == 0 && roadLevel(tileAt(x - 2, y)) == 0) {
					placeRoadPiece(11, x - 1, y);
				} else if (roadShape(left) == 11 && neighborLevel == 0
						&& (level == 0 && roadLevel(tileAt(x - 2, y)) > 0 || level > 0 && roadLevel(tileAt(x - 2, y)) == 0)) {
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
		if (isRoad(right)) {
			hasRight = 1;
			int neighborLevel = roadLevel(right);
			if (roadShape(right) != 15 && roadShape(right) != 13 && roadShape(right) != 10) {
				if (right == 14) {
					if (neighborLevel == 2) {
						placeRoadPiece(63, x + 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(62, x + 1, y);
					} else {
						short here = tileAt(x, y);
						if (level <= 0 && here != 4 && here != 33 && roadLevel(tileAt(x + 2, y)) <= 0) {
							placeRoadPiece(11, x + 1, y);
						} else {
							placeRoadPiece(14, x + 1, y);
						}
					}
				} else if (right == 8) {
					if (neighborLevel == 2) {
						placeRoadPiece(55, x + 1, y);
					} else if (neighborLevel == 1) {
						placeRoadPiece(54, x + 1, y);
					} else {
						placeRoadPiece(7, x + 1, y);
					}
				} else if (right == 35 && level == 0 && roadLevel(tileAt(x + 2, y)) == 0) {
					placeRoadPiece(11, x + 1, y);
				} else if (roadShape(right) == 11 && neighborLevel == 0
						&& (level == 0 && roadLevel(tileAt(x + 2, y)) > 0 || level > 0 && roadLevel(tileAt(x + 2, y)) == 0)) {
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
			if (roadLevel(right) <= 0 && roadLevel(left) <= 0) {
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
			if (roadLevel(up) <= 0 && roadLevel(down) <= 0) {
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
		setCell(x, y, 0);
		roadCount--;
		short up;
		if (isRoad(up = tileAt(x, y - 1))) {
			updateRoadPiece(x, y - 1, roadLevel(up));
		}
		short down = tileAt(x, y + 1);
		if (isRoad(tileAt(x, y + 1))) {
			updateRoadPiece(x, y + 1, roadLevel(down));
		}
		short left;
		if (isRoad(left = tileAt(x - 1, y))) {
			updateRoadPiece(x - 1, y, roadLevel(left));
		}
		short right;
		if (isRoad(right = tileAt(x + 1, y))) {
			updateRoadPiece(x + 1, y, roadLevel(right));
		}
	}
}
