import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A scrolling route map. All map state is static and shared by the load, draw and selection
 * methods.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static byte[][] resourceData;

    private static byte[] byteTable;

    private static byte[] byteBuffer;

    private static int[] intTable;

    private static char[] charTable;

    private static short[] shortData;

    private static short[] shortIndex;

    private static short[] shortOffsets;

    private static short[] shortValues;

    private static short[] shortLengths;

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    private static byte mode = 0;

    private static short shortCounter;

    private static byte[] flags = new byte[21];

    private static byte[] byteState;

    private static byte byteValue;

    private static short[] shortStack;

    private static short[] shortQueue;

    private static int lastIndex = -1;

    /**
     * Rows line up with keyBindings by the game action in the first column, and both arrays go to
     * bindKeys together.
     */
    private static int[][] keyTimings = {{2, 200, 0, 0}, {3, 200, 0, 0}, {0, 200, 0, 0}, {1, 200, 0, 0}, {5, -1, 0, 0}, {4, 1000, 0, 0}, {6, 1000, 0, 0}};

    // game action followed by the key codes bound to it
    private static int[][] keyBindings = {{2, 52, -61}, {3, 54, -62}, {0, 50, -59}, {1, 56, -60}, {5, -1}, {4, -4, -26, 53, 53}, {6, 48}};

    public static int tickCount;

    private static Image rightArrow;

    private static Image leftArrow;

    private static Image iconImage;

    private static int timer;

    private static boolean active;

    private static boolean waiting;

    private static boolean locked;

    private static boolean statsVisible;

    public static int pathGroupCount;

    public static int[] pathCounts;

    public static int[] pathColors;

    public static byte[][][] pathX;

    public static byte[][][] pathY;

    public static boolean[][] pathFlags;

    public static int labelCount;

    public static String[] labels;

    public static byte[] labelX;

    public static byte[] labelY;

    public static int markerCount;

    public static byte[] markerTypes;

    public static byte[] markerX;

    public static byte[] markerY;

    public static int locationCount;

    public static byte[] locationIds;

    public static byte[] locationX;

    public static byte[] locationY;

    /**
     * Top-left of the view in map pixels; map coordinates are multiplied by 4 across and by 2
     * down.
     */
    public static int returnX = 0;

    public static int returnY = 0;

    /**
     * Measured in map units, not pixels.
     */
    public static int mapMaxX = 0;

    public static int mapMaxY = 0;

    /**
     * Location ids in the order the selection steps through them.
     */
    public static byte[] routeOrder = {5, 2, 3, 4, 6};

    public static int targetX;

    public static int targetY;

    public static int currentOrderIndex = 0;

    public static int selectedLocation = 0;

    public static Image[] markerImages;

    public static Image[] routeIcons;

    public static Sprite locationSprite;

    public static Sprite highlightSprite;

    /**
     * 1 while the view is scrolling or needs a full redraw, 0 once it has reached its target.
     */
    public static byte redrawState;

    public static byte menuState2;

    public static int labelWidth = 30;

    public static byte cursorAlpha = 1;

    public static String currentLabel;

    public static byte highlightedLocation;

    private static int boxX;

    private static int boxY;

    private static int boxWidth;

    private static int boxHeight;

    /**
     * One entry per routeOrder position, so it must stay as long as routeOrder. 20 (bits 2 and 4)
     * shows icon 3 only, because bit 2 wins the shared slot.
     */
    private static byte[] routeFlags = {64, 16, 64, 20, 64};

    public static int selectionIndex;

    private static boolean menuVisible;

    private static boolean screenVisible;

    private static boolean soundEnabled = true;

    public static final void loadMap() {
        try {
            // Sound is off while the map loads and is turned back on only if it was on before. Any
            // exception ends loading silently where it was reached, and sound is then not turned
            // back on.
            boolean soundWasEnabled = soundEnabled;
            setSoundEnabled(false);
            // map resource: path groups, labels, markers and locations
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("DM"));
            currentOrderIndex = 0;
            pathGroupCount = toUnsigned(stream.readByte());
            pathCounts = new int[pathGroupCount];
            pathFlags = new boolean[pathGroupCount][];
            pathX = new byte[pathGroupCount][][];
            pathY = new byte[pathGroupCount][][];
            pathColors = new int[pathGroupCount];

            for (int group = 0; group < pathGroupCount; group++) {
                pathColors[group] = stream.readInt();
                pathCounts[group] = toUnsigned(stream.readByte());
                pathX[group] = new byte[pathCounts[group]][];
                pathY[group] = new byte[pathCounts[group]][];
                pathFlags[group] = new boolean[pathCounts[group]];

                for (int path = 0; path < pathCounts[group]; path++) {
                    byte flag;
                    if ((flag = stream.readByte()) == 1) {
                        pathFlags[group][path] = true;
                    } else {
                        pathFlags[group][path] = false;
                    }

                    short pointCount = stream.readShort();
                    pathX[group][path] = new byte[pointCount];
                    pathY[group][path] = new byte[pointCount];

                    for (int point = 0; point < pointCount; point++) {
                        pathX[group][path][point] = stream.readByte();
                        pathY[group][path][point] = stream.readByte();
                        if (pathX[group][path][point] < 0) {
                            // Adding 256 reads the signed byte as its unsigned 0-255 value, so -56
                            // becomes 200. Coordinates are kept as signed bytes everywhere, which
                            // is why drawing goes through toUnsigned.
                            if (pathX[group][path][point] + 256 > mapMaxX) {
                                mapMaxX = pathX[group][path][point] + 256;
                            } else if (pathX[group][path][point] > mapMaxX) {
                                mapMaxX = pathX[group][path][point];
                            }
                        }

                        if (pathY[group][path][point] < 0) {
                            if (pathY[group][path][point] + 256 > mapMaxY) {
                                mapMaxY = pathY[group][path][point] + 256;
                            } else if (pathY[group][path][point] > mapMaxY) {
                                mapMaxY = pathY[group][path][point];
                            }
                        }
                    }
                }
            }

            labelCount = toUnsigned(stream.readByte());
            labels = new String[labelCount];
            labelX = new byte[labelCount];
            labelY = new byte[labelCount];

            for (int label = 0; label < labelCount; label++) {
                int length;
                // Each label is a length byte L followed by L + 1 bytes, and the first of these is
                // dropped when the String is built. For L = 5, six bytes are read and bytes 1 to 5
                // become the text, decoded with the platform default encoding.
                byte[] text = new byte[(length = toUnsigned(stream.readByte())) + 1];

                for (int pos = 0; pos <= length; pos++) {
                    text[pos] = stream.readByte();
                }

                labels[label] = new String(text, 1, length);
                labelX[label] = stream.readByte();
                labelY[label] = stream.readByte();
                if (labelX[label] < 0) {
                    if (labelX[label] + 256 > mapMaxX) {
                        mapMaxX = labelX[label] + 256;
                    } else if (labelX[label] > mapMaxX) {
                        mapMaxX = labelX[label];
                    }
                }

                if (labelY[label] < 0) {
                    if (labelY[label] + 256 > mapMaxY) {
                        mapMaxY = labelY[label] + 256;
                    } else if (labelY[label] > mapMaxY) {
                        mapMaxY = labelY[label];
                    }
                }
            }

            markerCount = toUnsigned(stream.readByte());
            markerTypes = new byte[markerCount];
            markerX = new byte[markerCount];
            markerY = new byte[markerCount];

            for (int marker = 0; marker < markerCount; marker++) {
                markerTypes[marker] = stream.readByte();
                markerX[marker] = stream.readByte();
                markerY[marker] = stream.readByte();
                if (markerX[marker] < 0) {
                    if (markerX[marker] + 256 > mapMaxX) {
                        mapMaxX = markerX[marker] + 256;
                    } else if (markerX[marker] > mapMaxX) {
                        mapMaxX = markerX[marker];
                    }
                }

                if (markerY[marker] < 0) {
                    if (markerY[marker] + 256 > mapMaxY) {
                        mapMaxY = markerY[marker] + 256;
                    } else if (markerY[marker] > mapMaxY) {
                        mapMaxY = markerY[marker];
                    }
                }
            }

            locationCount = toUnsigned(stream.readByte());
            locationX = new byte[locationCount];
            locationY = new byte[locationCount];
            locationIds = new byte[locationCount];

            for (int location = 0; location < locationCount; location++) {
                locationIds[location] = stream.readByte();
                locationX[location] = stream.readByte();
                locationY[location] = stream.readByte();
                if (locationX[location] < 0) {
                    if (locationX[location] + 256 > mapMaxX) {
                        mapMaxX = locationX[location] + 256;
                    } else if (locationX[location] > mapMaxX) {
                        mapMaxX = markerX[location];
                    }
                }

                if (locationY[location] < 0) {
                    if (locationY[location] + 256 > mapMaxY) {
                        mapMaxY = locationY[location] + 256;
                    } else if (locationY[location] > mapMaxY) {
                        mapMaxY = locationY[location];
                    }
                }
            }

            stream.close();
            // Indexed by marker type, which is why drawMarkers accepts only types 0 to 5.
            markerImages = new Image[6];
            short[] markerIds = new short[]{0, 1, 2, 3, 4, 5};
            short[][] markerFrames;
            (markerFrames = new short[6][4])[0][0] = 0;
            markerFrames[0][1] = 0;
            markerFrames[0][2] = -1;
            markerFrames[0][3] = -1;
            markerFrames[1][0] = 1;
            markerFrames[1][1] = 0;
            markerFrames[1][2] = -1;
            markerFrames[1][3] = -1;
            markerFrames[2][0] = 2;
            markerFrames[2][1] = 0;
            markerFrames[2][2] = -1;
            markerFrames[2][3] = -1;
            markerFrames[3][0] = 3;
            markerFrames[3][1] = 0;
            markerFrames[3][2] = -1;
            markerFrames[3][3] = -1;
            markerFrames[4][0] = 4;
            markerFrames[4][1] = 0;
            markerFrames[4][2] = -1;
            markerFrames[4][3] = -1;
            markerFrames[5][0] = 5;
            markerFrames[5][1] = 0;
            markerFrames[5][2] = -1;
            markerFrames[5][3] = -1;
            loadFrameList((byte) 94, markerImages, markerIds, markerFrames, (byte) -1, (short[]) null);
            short[] iconIds = new short[]{0, 1, 2, 3, 4};
            short[][] iconFrames = new short[5][4];
            routeIcons = new Image[5];
            iconFrames[0][0] = 3;
            iconFrames[0][1] = 0;
            iconFrames[0][2] = -1;
            iconFrames[0][3] = -1;
            iconFrames[1][0] = 4;
            iconFrames[1][1] = 0;
            iconFrames[1][2] = -1;
            iconFrames[1][3] = -1;
            iconFrames[2][0] = 5;
            iconFrames[2][1] = 0;
            iconFrames[2][2] = -1;
            iconFrames[2][3] = -1;
            iconFrames[3][0] = 6;
            iconFrames[3][1] = 0;
            iconFrames[3][2] = -1;
            iconFrames[3][3] = -1;
            iconFrames[4][0] = 7;
            iconFrames[4][1] = 0;
            iconFrames[4][2] = -1;
            iconFrames[4][3] = -1;
            loadFrameList((byte) 96, routeIcons, iconIds, iconFrames, (byte) -1, (short[]) null);
            locationSprite = Sprite.create(2, null, null);
            locationSprite.setAnimation(21);
            highlightSprite = Sprite.create(2, null, null);
            highlightSprite.setAnimation(15);
            locationSprite.start();
            highlightSprite.start();
            selectFirst();
            bindKeys(keyBindings, keyTimings);
            startThread();
            redrawState = 1;
            menuState2 = 0;
            System.gc();
            if (soundWasEnabled) {
                setSoundEnabled(true);
            }

        } catch (Exception e) {
        }
    }

    /**
     * The counts keep their loaded values, so no draw method may run after this until loadMap has
     * run again.
     */
    public static final void unloadMap() {
        pathCounts = null;
        pathFlags = (boolean[][]) null;
        pathColors = null;
        pathX = (byte[][][]) null;
        pathY = (byte[][][]) null;
        labels = null;
        labelX = null;
        labelY = null;
        markerTypes = null;
        markerX = null;
        markerY = null;
        locationIds = null;
        locationX = null;
        locationY = null;
        routeOrder = null;
        markerImages = null;
        routeIcons = null;
        locationSprite = null;
        highlightSprite = null;
        currentLabel = null;
        currentOrderIndex = 0;
    }

    /**
     * The box geometry must be set before showBoxText reads it.
     */
    private static final void showLargeBox(int textId) {
        boxX = 28;
        boxY = 12;
        boxWidth = 77;
        boxHeight = 33;
        showBoxText(textId);
    }

    private static final void showSmallBox() {
        boxX = 29;
        boxY = 12;
        boxWidth = 77;
        boxHeight = 18;
        showBoxText(183);
    }

    public static final void paintMap(Graphics graphics) {
        Graphics buffer;
        prepareGraphics(buffer = bufferGraphics);
        // The cached buffer is reused only while the view is at rest and no full redraw is
        // pending. Otherwise the whole map is redrawn into the buffer and cursorAlpha drops to 0.
        // Setting cursorAlpha to 1 forces one full redraw.
        if (redrawState != 1 && cursorAlpha != 1) {
            graphics.drawImage(bufferImage, 0, 12, 0);
            drawSelectionArrows(graphics);
            drawLocations(graphics);
        } else {
            // full redraw of the map into the off-screen buffer
            cursorAlpha = 0;
            buffer.setClip(0, 0, 132, 176);
            drawBackground(buffer);
            drawMarkerGuides(buffer);
            drawPaths(buffer);
            drawMarkers(buffer);
            drawLabels(buffer);
            buffer.setClip(0, 0, 132, 176);
            // drawLocations always draws into the off-screen buffer, whatever Graphics it is
            // passed, so it must run before the buffer is copied to the screen.
            drawLocations(graphics);
            graphics.drawImage(bufferImage, 0, 12, 0);
            drawSelectionArrows(graphics);
        }

        if (menuVisible) {
            graphics.drawImage(bufferImage, 0, 12, 0);
            switch (menuState2) {
                case 1:
                    drawCharacterPanel(graphics);
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                    layoutMenu();
                    drawMenu(graphics);
                    drawOptions(graphics);
                    break;
                case 5:
                    layoutMenu();
                    drawMenu(graphics);
                    drawHeader(graphics);
                    break;
                default:
                    layoutMenu();
                    drawMenu(graphics);
            }
        } else if (screenVisible) {
            getScreenBuffer(graphics);
        } else if (statsVisible) {
            drawStatsScreen(graphics);
        }

        buffer.setClip(0, 0, 132, 176);
    }

    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(13936235);
        graphics.fillRect(0, 0, 132, 154);
        graphics.setColor(14926962);
        graphics.fillRect(0, 0, 132, 8);
        graphics.fillRect(0, 146, 132, 8);
        graphics.fillRect(0, 9, 132, 1);
        graphics.fillRect(0, 144, 132, 1);
        graphics.setColor(15917704);
        graphics.fillRect(0, 0, 132, 3);
        graphics.fillRect(0, 151, 132, 3);
        graphics.fillRect(0, 4, 132, 1);
        graphics.fillRect(0, 149, 132, 1);
    }

    public static final void drawMarkerGuides(Graphics graphics) {
        graphics.setColor(10843210);

        for (int marker = 0; marker < markerCount; marker++) {
            byte type;
            if ((type = markerTypes[marker]) == 1) {
                drawGuideLines(graphics, toUnsigned(markerX[marker]) * 4, toUnsigned(markerY[marker]) * 2 + 0);
            }
        }
    }

    public static final void drawPaths(Graphics graphics) {
        for (int group = 0; group < pathGroupCount; group++) {
            graphics.setColor(pathColors[group]);

            for (int path = 0; path < pathCounts[group]; path++) {
                for (int point = 0; point < pathX[group][path].length - 1; point++) {
                    int mapX1 = toUnsigned(pathX[group][path][point]);
                    int mapY1 = toUnsigned(pathY[group][path][point]);
                    int mapX2 = toUnsigned(pathX[group][path][point + 1]);
                    int mapY2 = toUnsigned(pathY[group][path][point + 1]);
                    int x1 = mapX1 * 4;
                    int x2 = mapX2 * 4;
                    int y1 = mapY1 * 2 + 0;
                    int y2 = mapY2 * 2 + 0;
                    // A segment is drawn when either endpoint lies inside the 132x176 view. One
                    // that crosses the view with both ends outside is skipped. Paths with fewer
                    // than two points draw nothing.
                    if (x1 < returnX + 132 && x1 >= returnX && y1 < returnY + 176 && y1 >= returnY || x2 < returnX + 132 && x2 >= returnX && y2 < returnY + 176 && y2 >= returnY) {
                        graphics.drawLine(x1 - returnX, y1 - returnY, x2 - returnX, y2 - returnY);
                        // A second line, shifted one pixel left and one down, thickens each
                        // segment.
                        graphics.drawLine(x1 - returnX - 1, y1 - returnY, x2 - returnX, y2 - returnY + 1);
                    }
                }
            }
        }

    }

    public static final void drawMarkers(Graphics graphics) {
        for (int marker = 0; marker < markerCount; marker++) {
            byte type;
            Image image;
            if ((type = markerTypes[marker]) < 6 && type >= 0) {
                image = markerImages[type];
            } else {
                image = null;
            }

            if (image != null) {
                int mapX = toUnsigned(markerX[marker]);
                int mapY = toUnsigned(markerY[marker]);
                int x = mapX * 4;
                int y = mapY * 2 + 0;
                // Culling includes the image size, so a marker partly inside the view at the left
                // or top is still drawn. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (x < returnX + 132 && x + image.getWidth() >= returnX && y < returnY + 176 && y + image.getHeight() >= returnY) {
                    graphics.drawImage(image, x - returnX, y - returnY, 20);
                }
            }
        }

    }

    public static final void drawLocations(Graphics graphics) {
        Graphics buffer;
        (buffer = bufferGraphics).setColor(0);

        for (int location = 0; location < locationCount; location++) {
            int mapX = toUnsigned(locationX[location]);
            int mapY = toUnsigned(locationY[location]);
            int x = mapX * 4;
            int y = mapY * 2 + 0;
            if (x < returnX + 132 && x >= returnX && y < returnY + 176 && y >= returnY) {
                // Two overlapping rectangles, 4x2 and 2x4, draw a small plus at the location.
                buffer.fillRect(x - returnX - 1, y - returnY, 4, 2);
                buffer.fillRect(x - returnX, y - returnY - 1, 2, 4);
                // The current route stop is checked first. Any other location whose id appears in
                // routeOrder still gets its icons, so every stop is marked, not only the selected
                // one.
                if (locationIds[location] == routeOrder[currentOrderIndex]) {
                    if (routeOrder[currentOrderIndex] == highlightedLocation) {
                        highlightSprite.draw(buffer, x - returnX, y - returnY);
                    }

                    drawRouteIcons(buffer, x, y, currentOrderIndex);
                } else {
                    for (int order = 0; order < routeOrder.length; order++) {
                        if (locationIds[location] == routeOrder[order]) {
                            if (routeOrder[order] == highlightedLocation) {
                                highlightSprite.draw(buffer, x - returnX, y - returnY);
                            }

                            drawRouteIcons(buffer, x, y, order);
                        }
                    }
                }
            }
        }

    }

    public static final void drawSelectionArrows(Graphics graphics) {
        Graphics buffer;
        buffer = bufferGraphics;

        for (int location = 0; location < locationCount; location++) {
            int mapX = toUnsigned(locationX[location]);
            int mapY = toUnsigned(locationY[location]);
            int x = mapX * 4;
            int y = mapY * 2 + 0;
            if (x < returnX + 132 && x >= returnX && y < returnY + 176 && y >= returnY) {
                buffer.fillRect(x - returnX - 1, y - returnY, 4, 2);
                buffer.fillRect(x - returnX, y - returnY - 1, 2, 4);
                // The arrows appear only once scrolling has stopped. They are drawn on the screen,
                // where the map sits 12 pixels down, hence the + 12. cursorOffset moves the two
                // arrows by the same amount in opposite directions.
                if (locationIds[location] == routeOrder[currentOrderIndex] && redrawState != 1) {
                    int offset = cursorOffset();
                    int leftX = x - returnX - 4 - leftArrow.getWidth() + offset;
                    int arrowY = y - returnY - (leftArrow.getHeight() >> 1) + 12;
                    int rightX = x - returnX + 4 - offset + 2;
                    graphics.drawImage(leftArrow, leftX, arrowY, 20);
                    graphics.drawImage(rightArrow, rightX, arrowY, 20);
                }
            }
        }

    }

    public static final void drawLabels(Graphics graphics) {
        for (int label = 0; label < labelCount; label++) {
            int mapX = toUnsigned(labelX[label]);
            int mapY = toUnsigned(labelY[label]);
            int x = mapX * 4;
            int y = mapY * 2 + 0;
            // Labels are culled against the 154-pixel map area and an assumed width of labelWidth,
            // not their measured text width.
            if (x < returnX + 132 && x + labelWidth >= returnX && y <= returnY + 154 + 0 && y >= returnY + 0) {
                drawLabel(graphics, labels[label], x - returnX, y - returnY);
            }
        }

    }

    public static final void drawGuideLines(Graphics graphics, int x, int y) {
        // The guide lines cross at the center of the marker image, using the size of marker type
        // 1, the only type that gets guides.
        x = x - returnX + (markerImages[1].getWidth() >> 1);
        y = y - returnY + (markerImages[1].getHeight() >> 1);
        // Each intercept is where a line through (x, y) meets the left edge; the right-edge end
        // adds 132 times the slope. The slopes are ±1 here, then ±1/2 (±66) and ±2 (±264). y is
        // reused below as the last intercept.
        int upper = y - x;
        int lower = y + x;
        graphics.drawLine(0, y, 132, y);
        graphics.drawLine(x, 0, x, 176);
        graphics.drawLine(0, upper, 132, 132 + upper);
        graphics.drawLine(0, lower, 132, -132 + lower);
        upper = y - (x >> 1);
        lower = y + (x >> 1);
        int steepUpper = y - (x << 1);
        y = y + (x << 1);
        graphics.drawLine(0, upper, 132, 66 + upper);
        graphics.drawLine(0, lower, 132, -66 + lower);
        graphics.drawLine(0, steepUpper, 132, 264 + steepUpper);
        graphics.drawLine(0, y, 132, -264 + y);
    }

    public static final void drawRouteIcons(Graphics graphics, int x, int y, int order) {
        int iconCount;
        int iconX;
        int iconY;
        // bit 6: location sprite, bits 0-4: which route icons to show
        if ((routeFlags[order] & 0x40) >> 6 == 1) {
            locationSprite.draw(graphics, x - returnX, y - returnY);
        }

        iconCount = 0;
        if ((routeFlags[order] & 1) == 1) {
            ++iconCount;
        }
        // Bits 1, 2 and 4 share one slot, so together they add one to the count. Below, only one
        // of them is drawn: bit 2 comes before bit 1, and bit 1 before bit 4.
        if ((routeFlags[order] & 2) >> 1 == 1 || (routeFlags[order] & 4) >> 2 == 1 || (routeFlags[order] & 16) >> 4 == 1) {
            ++iconCount;
        }
        if ((routeFlags[order] & 8) >> 3 == 1) {
            ++iconCount;
        }

        // Centers the icon row under the location. The total width is the icon count times the
        // icon width, plus a 2-pixel gap between icons, and the shift halves that whole sum. With
        // 2 icons 8 wide, (16 + 2) >> 1 = 9, so the row starts 9 pixels left of x. Every icon is
        // assumed to be as wide as routeIcons[0].
        iconX = x - (iconCount * routeIcons[0].getWidth() + 2 * (iconCount - 1) >> 1);
        iconY = y + 6;
        if ((routeFlags[order] & 1) == 1) {
            graphics.drawImage(routeIcons[0], iconX - returnX, iconY - returnY, 20);
            iconX += routeIcons[0].getWidth() + 2;
        }

        if ((routeFlags[order] & 8) >> 3 == 1) {
            graphics.drawImage(routeIcons[2], iconX - returnX, iconY - returnY, 20);
            iconX += routeIcons[2].getWidth() + 2;
        }

        if ((routeFlags[order] & 4) >> 2 == 1) {
            graphics.drawImage(routeIcons[3], iconX - returnX, iconY - returnY, 20);
            routeIcons[3].getWidth();
        } else if ((routeFlags[order] & 2) >> 1 == 1) {
            graphics.drawImage(routeIcons[1], iconX - returnX, iconY - returnY, 20);
            routeIcons[1].getWidth();
        } else if ((routeFlags[order] & 16) >> 4 == 1) {
            graphics.drawImage(routeIcons[4], iconX - returnX, iconY - returnY, 20);
        }
    }

    public static final void selectFirst() {
        currentOrderIndex = 0;

        // If no location has the first route id, the selection and scroll offset stay as they
        // were.
        for (int location = 0; location < locationCount; location++) {
            if (locationIds[location] == routeOrder[currentOrderIndex]) {
                selectedLocation = location;
                computeTarget();
                // The view jumps straight to the first stop. selectNext and selectPrevious change
                // only the selection and leave the scroll offset alone.
                returnX = targetX;
                returnY = targetY;
                selectionIndex = -1;
                // labels is indexed by location index here. Label i must belong to location i, and
                // there must be at least as many labels as locations.
                currentLabel = labels[selectedLocation];
                return;
            }
        }

    }

    public static final void selectNext() {
        currentOrderIndex++;
        selectionIndex = -1;
        // Wraps past the last stop back to the first; with five stops, index 5 becomes 0.
        if (currentOrderIndex >= routeOrder.length) {
            currentOrderIndex = 0;
        }

        for (int location = 0; location < locationCount; location++) {
            if (locationIds[location] == routeOrder[currentOrderIndex]) {
                selectedLocation = location;
                currentLabel = labels[location];
                return;
            }
        }

    }

    public static final void selectPrevious() {
        currentOrderIndex--;
        selectionIndex = -1;
        // Wraps from before the first stop to the last one.
        if (currentOrderIndex < 0) {
            currentOrderIndex = routeOrder.length - 1;
        }

        for (int location = 0; location < locationCount; location++) {
            if (locationIds[location] == routeOrder[currentOrderIndex]) {
                selectedLocation = location;
                currentLabel = labels[location];
                return;
            }
        }

    }

    public static final void computeTarget() {
        // center the selected location, clamped to the map bounds
        targetX = toUnsigned(locationX[selectedLocation]) * 2 * 2 - 66;
        targetY = toUnsigned(locationY[selectedLocation]) * 2 - 88;
        // The upper clamps run before the zero clamps, so a map smaller than the view ends at
        // offset 0 rather than a negative one. mapMaxX 40 caps targetX at 160 - 132 = 28.
        if (targetX + 132 > mapMaxX * 2 * 2) {
            targetX = mapMaxX * 2 * 2 - 132;
        }

        if (targetY + 154 > mapMaxY * 2) {
            targetY = mapMaxY * 2 - 154;
        }

        if (targetX < 0) {
            targetX = 0;
        }

        if (targetY < 0) {
            targetY = 0;
        }

    }

    /**
     * Each call steps the view toward the target and sets redrawState, which tells paintMap
     * whether the cached buffer can be reused.
     */
    public static final void updateScroll() {
        if (targetX == returnX && targetY == returnY) {
            redrawState = 0;
        } else {
            redrawState = 1;
            // Each call moves a quarter of the remaining distance, so scrolling eases out. Integer
            // division truncates toward zero, so once fewer than 4 pixels remain in either
            // direction the step is 0 and the offset snaps to the target. From 0 toward 100 it
            // goes 25, 43, 57, and so on until it is within 3.
            if ((targetX - returnX) / 4 == 0) {
                returnX = targetX;
            } else {
                returnX += (targetX - returnX) / 4;
            }

            if ((targetY - returnY) / 4 == 0) {
                returnY = targetY;
            } else {
                returnY += (targetY - returnY) / 4;
            }
        }

    }

}
