import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Cursor modes used throughout: 0 browses tiles, 1 places the chosen unit (selectCell), 2 picks a
 * target cell (setModeTarget) and 3 draws a straight path from an anchor (setModeSelect). Map
 * tiles are 16 pixels square and the view is 132 by 154 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] frameData;
    private static byte[][][] mapLayers;
    private static int[] costs;
    private static char[] textChars;
    private static short[] cardValues;
    private static short[] frameOffsets;
    private static short[] frameWidths;
    private static short[] frameHeights;
    /**
     * processInput reads the first eventCount entries, so eventCount must never exceed
     * counters.length.
     */
    public static int[] counters = new int[1];
    public static int eventCount;
    private static boolean dirty = false;
    public static int frameCounter;
    private static boolean paused = false;
    private static short[][] cellMap = new short[30][4];
    private static short canvasHeight;
    private static short offsetX2;
    public static short[][] frameData2;
    public static short shapeOffset;
    public static int[][] animTable;
    public static short[] blockTypes;
    public static byte mapHeight;
    public static byte mapWidth;
    public static int offsetX;
    public static int offsetY;
    public static short[] blockedCells = null;
    private static byte[] saveData = new byte[21];
    private static byte[] saveBuffer;
    public static int gameState;
    private static boolean loaded2;
    private static boolean pathActive;
    private static boolean levelComplete;
    private static byte[] activeFlags;
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] cellState;
    private static byte[] cellHealth;
    private static byte[][] unitStats;
    private static byte[] tileIndex;
    public static byte[] cellCounts;
    public static int unitTotal;
    public static int animTick;
    private static Image iconA;
    private static Image bigIcon;
    private static Image bannerImage2;
    private static Image iconRight;
    private static Image iconLeft;
    private static Image iconFlagA;
    private static Image background;
    private static int boardX;
    private static int boardY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTilesX;
    private static int cursorTilesY;
    private static int barTop;
    private static long elapsedTime;
    private static byte cursorMode;
    private static boolean bonusActive;
    private static boolean fastMode;
    private static int barWidth;
    private static int anchorX;
    private static int anchorY;
    private static boolean boardLocked;
    private static boolean canDown;
    private static boolean actionHeld;
    private static boolean canLeft;
    private static int barRight;
    private static int barBottom;
    private static int pendingIndex;
    public static byte[] levelCodes;
    public static int mapPixelW;
    public static int mapPixelH;
    private static byte[] dataBuffer;
    public static int bonusA;
    public static int bonusB2;
    public static int bonusC;
    public static int bonusCount;
    private static int menuState;
    private static int levelGroup;
    private static boolean raidActive;
    private static boolean eventPending;
    public static boolean hasMoved;
    private static boolean specialGround;
    private static boolean levelStarted;
    public static byte selectedSlot;
    private static boolean autoMode;
    private static boolean menuDisabled = true;
    private static int defense;
    private static int alertCount;
    private static int comboCount;
    private static int killCount;
    private static int armyPower;
    private static int levelScore;
    private static int ammo;
    private static int bonusB;
    private static int baseBonus;
    private static int armor;
    private static int alertLevel;
    private static int raidScore;
    private static int defaultPrize;
    private static int coinScore;
    private static Image iconLarge;
    private static Image defaultImage;
    public static Image currentImage;
    public static int selBorderId;
    private static boolean overlayShown;
    private static Image imgFocus;
    private static Image imgPress;
    private static Image imgAction;
    private static Image imgHover;
    private static Image imgSub;
    private static Image imgAlt;
    private static Image imgMark;
    private static boolean menuVisible;
    private static boolean soundEnabled;
    private static boolean vibraEnabled;
    private static Image[] buttonIcons;
    private static boolean tutorialDone;
    private static boolean hintShown;
    private static boolean alertShown;
    private static byte[] lastCells;
    private static byte hintLevel;
    public static int levelType;
    public static int scoreTotal;
    public static int scoreBest;
    public static int scoreBonus;

    /**
     * The shape code follows setSizeFromCode: shape 1 is two tiles tall, so (x, y+1) is covered
     * too, and shape 3 is a 2x2 block. Field 12 equal to 18 selects layer 1, and anything else
     * selects layer 2.
     */
    private static final void markCells(byte type, int x, int y) {
        byte shape = unitStats[type][0];
        int layer;
        if (unitStats[type][12] == 18) {
            layer = 1;
        } else {
            layer = 2;
        }

        fillCell(x, y, layer);
        switch (shape) {
            case 1:
                fillCell(x, y + 1, layer);
                break;
            case 3:
                fillCell(x, y + 1, layer);
                fillCell(x + 1, y, layer);
                fillCell(x + 1, y + 1, layer);
        }

    }

    /**
     * Codes 8..15 give group 0, 16..23 give group 1 and 24..31 give group 2. The eight comparisons
     * cover each run of eight consecutive codes, so code 19 gives group 1. Codes 32 and 33 give 2,
     * and every other code gives 0.
     */
    private static final int keyGroup(int code) {
        int group = 0;

        int step;
        for (step = 0; step <= 16; step += 8) {
            if (code == step + 8 || code == step + 9 || code == step + 10 || code == step + 11
                    || code == step + 13 || code == step + 15 || code == step + 12 || code == step + 14) {
                return group;
            }

            ++group;
        }

        step = code == 32 ? 2 : (code == 33 ? 2 : (code == 34 ? 0 : (code == 35 ? 0 : 0)));
        return step;
    }

    /**
     * Codes 8..31 fold onto 8..15, keeping the position inside their run of eight, so code 19
     * gives 11. Codes 32 and 34 give 10, codes 33 and 35 give 11, and anything else gives -1.
     */
    private static final int keyValue(int code) {
        for (int value = 0; value <= 16; value += 8) {
            if (code == value + 8) {
                return 8;
            }

            if (code == value + 9) {
                return 9;
            }

            if (code == value + 10) {
                return 10;
            }

            if (code == value + 11) {
                return 11;
            }

            if (code == value + 13) {
                return 13;
            }

            if (code == value + 15) {
                return 15;
            }

            if (code == value + 12) {
                return 12;
            }

            if (code == value + 14) {
                return 14;
            }
        }

        return code == 32 ? 10 : (code == 33 ? 11 : (code == 34 ? 10 : (code == 35 ? 11 : -1)));
    }

    /**
     * Tiles 32 and 33 override the requested layer with stat types 4 and 3.
     */
    private static final void fillCell(int x, int y, int layer) {
        short tile;
        if ((tile = getTile(x, y)) == 32) {
            markCells((byte) 4, x, y);
        } else if (tile == 33) {
            markCells((byte) 3, x, y);
        } else {
            markCells((byte) layer, x, y);
        }

    }

    /**
     * Tile classes 1 and 5 leave through removeTile and touch neither the slot arrays nor the
     * counters below.
     */
    private static final void removeAt(int x, int y) {
        int tileClass;
        if ((tileClass = getTileClass(x, y)) == 1 || tileClass == 5) {
            removeTile(x, y);
            return;
        }

        int slot = 0;

        byte state;
        // This scan does not stop at the first hit. Every slot at (x, y) is cleared and decrements
        // unitTotal, unless one of them has state bit 2 set, which ends the removal there.
        for (slot = 0; slot < cellX.length; ++slot) {
            if (cellX[slot] == x && cellY[slot] == y) {
                tryAcquireSprite(slot);
                activeFlags[slot] = 0;
                --unitTotal;
                if (((state = cellState[slot]) & 2) == 2) {
                    applyFlagPenalty(state);
                    // -3 is ~2, so only state bit 2 is cleared and the other flags survive.
                    cellState[slot] &= -3;
                    markCells(tileIndex[49], x, y);
                    updateView();
                    return;
                }
            }
        }

        byte type;
        // Each category in field 7 undoes its own counter, using field 8 as the amount. Categories
        // 6, 7 and 9 are clamped at 0, but categories 1, 2, 4, 5 and 10 may go negative.
        if ((type = getTileType(x, y)) != -1) {
            adjustArmyPower(type, false);
            adjustBonuses(type, false);
            --cellCounts[type];
            short value = getTileValue(x, y);
            switch (unitStats[type][7]) {
                case 1:
                    armor -= 1000;
                    ammo -= unitStats[type][8] * 20;
                    break;
                case 2:
                    bonusB -= unitStats[type][8] * 20;
                    break;
                default:
                    break;
                case 4:
                    bonusCount -= unitStats[type][8];
                    break;
                case 5:
                    alertLevel -= 250;
                    // Tile values 24 and 23 pair with levelCodes[24] and levelCodes[23]. Every
                    // other value falls to bonusC and levelCodes[22], so levelCodes needs at least
                    // 25 entries.
                    if (value == 24) {
                        --bonusA;
                        baseBonus -= unitStats[levelCodes[24]][8] * 20;
                    } else if (value == 23) {
                        --bonusB2;
                        baseBonus -= unitStats[levelCodes[23]][8] * 20;
                    } else {
                        --bonusC;
                        baseBonus -= unitStats[levelCodes[22]][8] * 20;
                    }
                    break;
                case 6:
                    alertCount -= unitStats[type][8];
                    if (alertCount < 0) {
                        alertCount = 0;
                    }
                    break;
                case 7:
                    killCount -= unitStats[type][8];
                    if (killCount < 0) {
                        killCount = 0;
                    }
                    break;
                case 8:
                    raidActive = false;
                    raidScore = 0;
                    defaultPrize = 0;
                    break;
                case 9:
                    comboCount -= unitStats[type][8];
                    if (comboCount < 0) {
                        comboCount = 0;
                    }
                    break;
                case 10:
                    coinScore -= unitStats[type][8];
            }

            markCells(type, x, y);
        }

    }

    /**
     * Flag 8 with flag 16 costs 30 defense, flag 8 alone costs 20 and flag 16 alone costs 15. The
     * result never drops below 0.
     */
    private static final void applyFlagPenalty(int flags) {
        if ((flags & 8) == 8) {
            if ((flags & 16) == 16) {
                defense -= 30;
            } else {
                defense -= 20;
            }
        } else if ((flags & 16) == 16) {
            defense -= 15;
        }

        if (defense < 0) {
            defense = 0;
        }

    }

    /**
     * Unlisted codes return -1. Codes c and c+8 in 16..31 map to neighbouring indices n and n+1,
     * for example 16 to 56 and 24 to 57.
     */
    public static final int mapIndex(int code) {
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            default:
                return -1;
            case 8:
                return 12;
            case 9:
                return 5;
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 7;
            case 13:
                return 9;
            case 14:
                return 6;
            case 15:
                return 8;
            case 16:
                return 56;
            case 17:
                return 58;
            case 18:
                return 60;
            case 19:
                return 62;
            case 20:
                return 54;
            case 21:
                return 48;
            case 22:
                return 50;
            case 23:
                return 52;
            case 24:
                return 57;
            case 25:
                return 59;
            case 26:
                return 61;
            case 27:
                return 63;
            case 28:
                return 55;
            case 29:
                return 49;
            case 30:
                return 51;
            case 31:
                return 53;
            case 32:
                return 33;
            case 33:
                return 34;
            case 34:
                return 13;
            case 35:
                return 14;
            case 36:
                return -1;
            case 49:
                return -1;
            case 50:
                return -1;
        }
    }

    /**
     * One exception ends the whole block. Every field assigned after the failing call keeps its
     * previous value, which is null on first load.
     */
    private static final void loadImages() {
        try {
            iconA = loadFrame((short) 25093, (byte) -1, null);
            iconFlagA = loadFrame((short) 25089, (byte) -1, null);
            background = loadFrame((short) 25092, (byte) -1, null);
            bigIcon = loadFrame((short) 25094, (byte) -1, null);
            bannerImage2 = loadFrame((short) 25097, (byte) -1, null);
            iconLeft = loadFrame((short) 25096, (byte) -1, null);
            iconRight = loadFrame((short) 25091, (byte) -1, null);
        } catch (Exception e) {
        }

    }

    private static final void processInput(long delta) {
        boolean moved = false;

        // Events 0..3 move the cursor up, down, left and right, event 4 acts and event 5 backs
        // out.
        for (int i = 0; i < eventCount; ++i) {
            switch (counters[i]) {
                case 0:
                    if (cursorMode == 0) {
                        // In mode 0 a negative barTop means the cursor sits on a non-origin cell
                        // of a multi-tile object, and bits of -barTop add one extra step so the
                        // cursor leaves the object. At the origin it steps by one going up or
                        // left, and by the full footprint going down or right.
                        if (cursorY == barBottom) {
                            --cursorY;
                        } else {
                            cursorY -= (-barTop >> 3 & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        // In mode 3 each direction is allowed only by the flag updateView computed
                        // for it: boardLocked for up, canDown, canLeft, and actionHeld for right.
                        if (boardLocked) {
                            --cursorY;
                        }
                    } else {
                        --cursorY;
                    }

                    moved = true;
                    break;
                case 1:
                    if (cursorMode == 0) {
                        if (cursorY == barBottom) {
                            cursorY += cursorTilesY;
                        } else {
                            cursorY += (-barTop >> 2 & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        if (canDown) {
                            ++cursorY;
                        }
                    } else {
                        ++cursorY;
                    }

                    moved = true;
                    break;
                case 2:
                    if (cursorMode == 0) {
                        if (cursorX == barRight) {
                            --cursorX;
                        } else {
                            cursorX -= (-barTop >> 1 & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        if (canLeft) {
                            --cursorX;
                        }
                    } else {
                        --cursorX;
                    }

                    moved = true;
                    break;
                case 3:
                    if (cursorMode == 0) {
                        if (cursorX == barRight) {
                            cursorX += cursorTilesX;
                        } else {
                            cursorX += (-barTop & 1) + 1;
                        }
                    } else if (cursorMode == 3) {
                        if (actionHeld) {
                            ++cursorX;
                        }
                    } else {
                        ++cursorX;
                    }

                    moved = true;
                    break;
                case 4:
                    if (cursorMode == 1) {
                        if (bonusActive) {
                            placeUnit(barWidth, cursorX, cursorY);
                            requestRedraw();
                            if (!fastMode) {
                                setModeIdle();
                            } else if (unitTotal >= 512) {
                                setModeIdle();
                            }

                            moved = true;
                        }
                    } else if (cursorMode == 2) {
                        if (bonusActive) {
                            setModeSelect();
                            moved = true;
                        }
                    } else if (cursorMode == 3) {
                        // This path does not set moved, so elapsedTime keeps growing.
                        // setModeTarget refreshes the view by itself.
                        drawOrSelectPath(false, null);
                        requestRedraw();
                        resetAnchor();
                        setModeTarget();
                    } else if (!menuDisabled) {
                        setMenuState();
                    }
                    break;
                case 5:
                    if (cursorMode == 0) {
                        gameState = 10;
                    } else if (cursorMode == 3) {
                        resetAnchor();
                        setModeTarget();
                    } else {
                        setModeIdle();
                        moved = true;
                    }
            }
        }

        // Any move resets the idle timer. Otherwise delta accumulates, so elapsedTime measures
        // time since the last move.
        if (moved) {
            elapsedTime = 0L;
            updateView();
        } else {
            elapsedTime += delta;
        }
    }

    private static final void updateView() {
        if (cursorY < 0) {
            cursorY = 0;
        }

        if (cursorX < 0) {
            cursorX = 0;
        }

        // Mode 0 clamps a single cell. The other modes keep the whole footprint inside the map:
        // with mapWidth 20 and a two-wide cursor, cursorX stops at 18.
        if (cursorMode == 0) {
            if (cursorX >= mapWidth) {
                cursorX = mapWidth - 1;
            }

            if (cursorY >= mapHeight) {
                cursorY = mapHeight - 1;
            }
        } else {
            if (cursorX + cursorTilesX - 1 >= mapWidth) {
                cursorX = mapWidth - cursorTilesX;
            }

            if (cursorY + cursorTilesY - 1 >= mapHeight) {
                cursorY = mapHeight - cursorTilesY;
            }
        }

        if (cursorMode == 2) {
            boardLocked = getCellFlags(cursorX, cursorY - 1) == 0;
            canDown = getCellFlags(cursorX, cursorY + 1) == 0;
            canLeft = getCellFlags(cursorX - 1, cursorY) == 0;
            actionHeld = getCellFlags(cursorX + 1, cursorY) == 0;
            bonusActive = isWalkable2(cursorX, cursorY);
            selBorderId = 118;
        } else if (cursorMode == 3) {
            selBorderId = 119;
            // The first update after resetAnchor fixes the anchor. Once the cursor leaves it along
            // one axis, only moves along that axis stay enabled, so the path stays straight.
            if (anchorX == -1) {
                anchorX = cursorX;
                anchorY = cursorY;
            }

            if (anchorX == cursorX && anchorY == cursorY) {
                boardLocked = isWalkable2(cursorX, cursorY - 1);
                canDown = isWalkable2(cursorX, cursorY + 1);
                canLeft = isWalkable2(cursorX - 1, cursorY);
                actionHeld = isWalkable2(cursorX + 1, cursorY);
            } else if (anchorY == cursorY) {
                canLeft = isWalkable2(cursorX - 1, cursorY);
                actionHeld = isWalkable2(cursorX + 1, cursorY);
                boardLocked = false;
                canDown = false;
            } else {
                boardLocked = isWalkable2(cursorX, cursorY - 1);
                canDown = isWalkable2(cursorX, cursorY + 1);
                canLeft = false;
                actionHeld = false;
            }
        } else if (cursorMode == 0) {
            barTop = getTile(cursorX, cursorY);
        } else {
            bonusActive = canPlace();
            selBorderId = 119;
        }

        // A negative tile value stores the offset back to its object's origin: bit 1 of -barTop
        // means one column left, and bit 3 means one row up.
        if (barTop < 0) {
            barRight = cursorX - (-barTop >> 1 & 1);
            barBottom = cursorY - (-barTop >> 3 & 1);
        } else {
            barRight = cursorX;
            barBottom = cursorY;
        }

        if (cursorMode == 0) {
            pendingIndex = getTile(barRight, barBottom);
            byte statIndex;
            int group;
            if (pendingIndex > 0) {
                if (isWallTile(pendingIndex)) {
                    setSizeFromCode(0);
                    if ((group = keyGroup(pendingIndex)) == 2) {
                        selBorderId = 56;
                    } else if (group == 1) {
                        selBorderId = 54;
                    } else {
                        selBorderId = 0;
                    }
                } else if ((statIndex = tileIndex[pendingIndex]) != -1) {
                    setSizeFromCode(unitStats[statIndex][0]);
                    // The border id is twice stat field 6.
                    selBorderId = 0 + unitStats[statIndex][6] * 2;
                } else {
                    cursorTilesX = 1;
                    cursorTilesY = 1;
                    if (pendingIndex == 49) {
                        selBorderId = 4;
                    } else if (pendingIndex == 51) {
                        selBorderId = 6;
                    } else if (pendingIndex == 53) {
                        selBorderId = 8;
                    } else {
                        selBorderId = 117;
                    }
                }
            } else {
                cursorTilesX = 1;
                cursorTilesY = 1;
                selBorderId = 117;
            }
        }

        boardX = barRight * 16 + offsetX;
        boardY = barBottom * 16 + offsetY;
        int boxW = cursorTilesX * 16;
        int boxH = cursorTilesY * 16;
        int scrollX = 0;
        // Scrolling happens only when the map exceeds the view, and it keeps a 16-pixel margin
        // round the box. With a one-tile box at boardX 110 the limit is 132-32=100, so scrollX is
        // 10. The result is clamped against offsetX and mapPixelW so the view does not pass the
        // map edge.
        if (mapPixelW > 132) {
            if (boardX > 132 - (16 + boxW)) {
                scrollX = boardX - (132 - (16 + boxW));
                if (-offsetX + scrollX + 132 > mapPixelW) {
                    scrollX = offsetX - 132 + mapPixelW;
                }
            } else if (boardX < 16) {
                scrollX = boardX - 16;
                if (offsetX - scrollX > 0) {
                    scrollX = offsetX;
                }
            }
        }

        int scrollY = 0;
        if (mapPixelH > 154) {
            if (boardY > 154 - (16 + boxH)) {
                scrollY = boardY - (154 - (16 + boxH));
                if (-offsetY + scrollY + 154 > mapPixelH) {
                    scrollY = offsetY - 154 + mapPixelH;
                }
            } else if (boardY < 16) {
                scrollY = boardY - 16;
                if (offsetY - scrollY > 0) {
                    scrollY = offsetY;
                }
            }
        }

        nudgeView(scrollX, scrollY);
        boardX -= scrollX;
        boardY -= scrollY;
        // 12 is the same top offset passed to setViewport in initArrays.
        boardY += 12;
    }

    private static final void selectCell(int type) {
        barWidth = type;
        byte shape;
        setSizeFromCode(shape = unitStats[barWidth][0]);
        // A placement shape is never negative, so barRight and barBottom follow the cursor
        // directly.
        barTop = shape;
        cursorMode = 1;
        bonusActive = canPlace();
        currentImage = iconLarge;
        updateView();
    }

    private static final void setModeIdle() {
        cursorMode = 0;
        currentImage = defaultImage;
        fastMode = false;
        updateView();
    }

    private static final void setModeTarget() {
        cursorMode = 2;
        setSizeFromCode(0);
        updateView();
        currentImage = iconLarge;
    }

    /**
     * Unlike the other mode setters this does not call updateView. processInput marks the event as
     * a move, and its call after the loop refreshes the view.
     */
    private static final void setModeSelect() {
        cursorMode = 3;
        setSizeFromCode(0);
        currentImage = iconLarge;
    }

    private static final void resetAnchor() {
        anchorX = -1;
        anchorY = -1;
    }

    // Bit 1 of the shape code makes the cursor two tiles wide, bit 0 two tiles high.
    private static final void setSizeFromCode(int shape) {
        cursorTilesX = (shape >> 1 & 1) + 1;
        cursorTilesY = (shape & 1) + 1;
    }

    /**
     * Every cell of the footprint must have the required class: 0 normally, and 7 when
     * specialGround is set. The far corner is checked only for a 2x2 footprint.
     */
    private static final boolean canPlace() {
        int required = 0;
        if (specialGround) {
            required = 7;
        }

        if (getTileClass(cursorX, cursorY) != required) {
            return false;
        } else {
            if (cursorTilesX == 2) {
                if (getTileClass(cursorX + 1, cursorY) != required) {
                    return false;
                }

                if (cursorTilesY == 2 && getTileClass(cursorX + 1, cursorY + 1) != required) {
                    return false;
                }
            }

            if (cursorTilesY == 2 && getTileClass(cursorX, cursorY + 1) != required) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * buttonIcons needs at least four entries. Tile classes not listed in the switch leave
     * menuState unchanged.
     */
    private static final void setMenuState() {
        currentImage = iconLarge;
        selBorderId = -1;
        buttonIcons[0] = imgSub;
        buttonIcons[2] = imgPress;
        buttonIcons[1] = null;
        buttonIcons[3] = imgAlt;
        int found;
        switch (getTileClass(barRight, barBottom)) {
            case 0:
            case 7:
                buttonIcons[1] = imgFocus;
                menuState = 0;
                break;
            case 1:
            case 5:
                if (lastCells[0] == barRight && lastCells[1] == barBottom) {
                    buttonIcons[3] = null;
                    if (hintLevel > 0) {
                        menuState = 4;
                    } else if (raidScore > 0) {
                        buttonIcons[1] = imgMark;
                        menuState = 8;
                    } else {
                        menuState = 4;
                    }
                } else {
                    buttonIcons[1] = imgFocus;
                    buttonIcons[3] = imgHover;
                    menuState = 1;
                }
                break;
            case 6:
                found = 0;

                // The first active slot at the origin with state bit 1 or bit 4 decides the menu.
                // If no such slot exists, state 6 is offered.
                for (int slot = 0; slot < activeFlags.length; ++slot) {
                    if (activeFlags[slot] != 0 && cellX[slot] == barRight && cellY[slot] == barBottom) {
                        if ((cellState[slot] & 1) != 0) {
                            found = 1;
                            if ((cellState[slot] & 32) != 32) {
                                if (raidScore > 0) {
                                    buttonIcons[1] = imgMark;
                                    menuState = 7;
                                } else {
                                    buttonIcons[1] = null;
                                    menuState = 4;
                                }
                            } else {
                                buttonIcons[1] = null;
                                menuState = 4;
                            }

                            buttonIcons[3] = null;
                            break;
                        }

                        if ((cellState[slot] & 4) != 0) {
                            found = 1;
                            buttonIcons[3] = null;
                            break;
                        }
                    }
                }

                if (found == 0) {
                    buttonIcons[1] = imgAction;
                    buttonIcons[3] = imgHover;
                    menuState = 6;
                }
                break;
            case 2:
            case 4:
                menuState = 4;
        }

        requestRedraw();
        menuVisible = true;
    }

    private static final void loadData() {
        try {
            DataInputStream stream;
            // The path "/sb" is absolute, so the class only supplies the resource loader. An end
            // of stream is caught as IOException and leaves unitStats partly filled.
            byte count = (stream = new DataInputStream(Class.forName("M").getResourceAsStream("/sb")))
                    .readByte();
            // The count is a signed byte, so more than 127 records gives a negative size and
            // throws.
            unitStats = new byte[count][15];
            tileIndex = new byte[127];

            int i;
            for (i = 0; i < 127; ++i) {
                tileIndex[i] = -1;
            }

            // Each record is a tile id followed by 13 stat bytes, which fill fields 0..11 and 14.
            // Field 12 is filled per level in loadLevel, and field 13 is not set here. Tile ids
            // must be 0..126, and a repeated id maps to the later record.
            for (i = 0; i < count; ++i) {
                byte tileId = stream.readByte();
                tileIndex[tileId] = (byte) i;
                unitStats[i][0] = stream.readByte();
                unitStats[i][1] = stream.readByte();
                unitStats[i][2] = stream.readByte();
                unitStats[i][3] = stream.readByte();
                unitStats[i][4] = stream.readByte();
                unitStats[i][5] = stream.readByte();
                unitStats[i][6] = stream.readByte();
                unitStats[i][7] = stream.readByte();
                unitStats[i][8] = stream.readByte();
                unitStats[i][9] = stream.readByte();
                unitStats[i][10] = stream.readByte();
                unitStats[i][11] = stream.readByte();
                unitStats[i][14] = stream.readByte();
            }

            stream.close();
            System.gc();
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        }

    }

    /**
     * This must run after loadData, because cellCounts is sized from unitStats. The 512 slots
     * match the unitTotal limit in processInput.
     */
    private static final void initArrays() {
        setViewport(0, 12, 132, 154, 0, 12);

        cellCounts = new byte[unitStats.length];
        activeFlags = new byte[512];
        cellState = new byte[512];
        cellHealth = new byte[512];
        cellX = new byte[512];
        cellY = new byte[512];
        levelStarted = false;
        loaded2 = false;
        pathActive = false;
        barRight = 0;
        barBottom = 0;
        elapsedTime = 0L;
    }

    /**
     * cellCounts is kept here, and only the per-slot arrays are dropped.
     */
    private static final void releaseArrays() {
        activeFlags = null;
        cellState = null;
        cellX = null;
        cellY = null;
        cellHealth = null;
        resetMap();
        clearLevel();
        releaseMapData();
        clearLevelArrays();
    }

    private static final void loadLevel(int level) {
        if (levelType == 0) {
            blockedCells = null;
        } else {
            blockedCells = new short[1];
        }

        offsetY = 0;
        offsetX = 0;
        setProgress(70);
        loadMap(level, 0);
        mapPixelW = mapWidth * 16;
        mapPixelH = mapHeight * 16;
        // A map smaller than the view is centred: a 6-tile map is 96 pixels wide, so offsetX is
        // (132-96)/2 = 18.
        if (mapPixelW < 132) {
            offsetX = (132 - mapPixelW) / 2;
        }

        if (mapPixelH < 154) {
            offsetY = (154 - mapPixelH) / 2;
        }

        setProgress(75);
        loadAnimTable("b");
        levelCodes = new byte[animTable.length];

        // For each animation entry, the high 16 bits of its first word plus shapeOffset select a
        // frame. That frame leads through dataBuffer to a tile id, and tileIndex turns the id into
        // a stat index. The stat row records the entry number in field 12, which markCells tests,
        // and levelCodes keeps the reverse link, which is -1 when there is no stat.
        for (byte code = 0; code < animTable.length; ++code) {
            short statIndex;
            if ((statIndex = (short) tileIndex[dataBuffer[frameData2[(animTable[code][0] >>> 16 & '\uffff') + shapeOffset][0]]]) != -1) {
                unitStats[statIndex][12] = code;
            }

            levelCodes[code] = (byte) statIndex;
        }

        setProgress(80);
        // The cursor is recentred only after this read and the updateView call that follows it.
        barTop = getTile(cursorX, cursorY);
        setSizeFromCode(barTop);
        anchorX = -1;
        anchorY = -1;
        cursorX = mapWidth / 2;
        cursorY = mapHeight / 2;
        updateView();
        currentImage = defaultImage;
        levelComplete = false;
        alertShown = false;
        raidActive = false;
        eventPending = false;
        specialGround = false;
        setProgress(85);
        unitTotal = 0;
        animTick = 0;
        bonusCount = 0;
        armyPower = 0;
        hasMoved = true;
        setSizeFromCode(0);
        autoMode = false;
        cursorMode = 0;
        resetAnchor();
        resetTrackState();
        setProgress(90);
    }
}
