import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] frameData;
    private static byte[][][] mapLayers;
    private static byte[] buffer;
    private static byte[] tileFlags;
    private static int bufferPos;
    private static int chunkStart;
    private static int[] costs;
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    public static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static char[] textChars;
    private static int imageIndex;
    private static int charCount;
    private static int glyphCount;
    private static byte phase;
    private static short[] cardSlots;
    private static short[] cardValues;
    private static short[] bufferA;
    private static short[] bufferB;
    private static short[] blockIds;
    private static Image[] glyphImages;
    private static int ascent;
    private static int lineHeight;
    public static int[][] cellTable;
    public static int[][] flagMap;
    public static int[] counterBox = new int[1];
    public static int[] counters = new int[1];
    public static int activeLayer;
    public static int eventCount;
    private static int elapsedTicks;
    private static boolean paused = false;
    public static boolean musicStarted = false;
    private static int codeValue = 0;
    private static int codeDigits = 0;
    private static int codeModulus;
    public static boolean cheatEnabled = false;
    public static boolean demoMode = false;
    private static boolean dirty = false;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    private static short[][] cellMap = new short[30][4];
    private static byte clipCount = 0;
    private static short animOffset;
    private static short canvasHeight;
    private static short offsetX2;
    private static short offsetY2;
    private static boolean soundOn;
    public static int originX = 0;
    public static int originY = 0;
    private static int viewWidth = 132;
    private static int viewHeight = 176;
    private static int deltaX = 0;
    private static int deltaY = 0;
    private static int boundsRight = 132;
    private static int bottomY = 176;
    public static int gameState;
    public static int animTick;
    private static boolean bannerShown;
    private static boolean flagL;
    private static boolean flagN;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean flagR;

    /*
     * Assembles an indexed PNG in buffer from the frame held in tileFlags,
     * writing the rows in the order given by the transform mode.
     */
    private static final Image buildImage(byte style, short[] colors, byte mode) {
        int outW = tileFlags[0] & 255;
        int outH = tileFlags[1] & 255;
        if (style == -1) {
            style = tileFlags[2];
        }
        if (style == -1) {
            style = 0;
        }
        int dataLen = 0;
        int imgData = 0;
        // Modes with bit 4 or 16 set (4, 5, 6, 16, 17, 18) rotate the frame by a quarter turn, so
        // the output width and height trade places.
        if ((mode & 20) != 0) {
            int tmp = outW;
            outW = outH;
            outH = tmp;
        }
        // Each frameData entry holds the PLTE payload followed by its 4-byte CRC. The unchanged
        // palette can therefore be copied whole, but a remapped one needs its CRC recomputed.
        imgData = frameData[style].length - 4;
        int palSize = 0;
        System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
        // IHDR stores width and height as 4-byte big-endian values, and only the low bytes are
        // written, so frames are limited to 255x255.
        buffer[19] = (byte)outW;
        buffer[23] = (byte)outH;
        bufferPos = 29;
        // The CRC covers the 4-byte "IHDR" type and its 13 data bytes, starting after the 8-byte
        // signature and the length field.
        writeInt(crc32(buffer, 12, 17));
        writeInt((long)imgData);
        chunkStart = bufferPos;
        writeInt(0x504C5445L); // "PLTE"
        if (colors == null) {
            System.arraycopy(frameData[style], 0, buffer, bufferPos, imgData + 4);
            bufferPos += imgData + 4;
        } else {
            byte[] pal = remapPalette(style, colors);
            System.arraycopy(pal, 0, buffer, bufferPos, imgData);
            bufferPos += imgData;
            writeInt(crc32(buffer, chunkStart, bufferPos - chunkStart));
        }
        writeInt(1L);
        chunkStart = bufferPos;
        writeInt(0x74524E53L); // "tRNS"
        // A single tRNS entry of 0 makes palette index 0 fully transparent and leaves every other
        // index opaque.
        buffer[bufferPos++] = 0;
        writeInt(crc32(buffer, chunkStart, bufferPos - chunkStart));
        // Each scanline is one filter byte (0, no filter) plus outW palette indices. For example,
        // a 16x8 frame gives 17*8 = 136 bytes. One stored block holds at most 65535 bytes.
        dataLen = (outW + 1) * outH;
        // The 11 extra bytes are the 2-byte zlib header, the 1-byte block header, 4 bytes of
        // LEN/NLEN and the 4-byte Adler-32 trailer.
        writeInt((long)(dataLen + 11));
        chunkStart = bufferPos;
        writeInt(0x49444154L); // "IDAT"
        // zlib header followed by a single stored deflate block
        buffer[bufferPos++] = 120;
        buffer[bufferPos++] = -38;
        buffer[bufferPos++] = 1;
        buffer[bufferPos++] = (byte)(dataLen & 255);
        buffer[bufferPos++] = (byte)(dataLen >>> 8 & 255);
        // The stored block's NLEN field must be the ones' complement of LEN, so each of these two
        // bytes complements the LEN byte written two positions earlier.
        buffer[bufferPos] = (byte)(~buffer[bufferPos - 2] & 255);
        ++bufferPos;
        buffer[bufferPos] = (byte)(~buffer[bufferPos - 2] & 255);
        ++bufferPos;
        int dataStart = bufferPos;
        if (mode == 0) {
            int srcPos = 4;
            for (int y = 0; y < outH; ++y) {
                buffer[bufferPos++] = 0;
                System.arraycopy(tileFlags, srcPos, buffer, bufferPos, outW);
                bufferPos += outW;
                srcPos += outW;
            }
            // untransformed data already ends with its own checksums
            System.arraycopy(tileFlags, srcPos, buffer, bufferPos, 8);
            bufferPos += 8;
        } else if (mode == 2) {
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + (y + 1) * outW - 1;
                buffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    buffer[bufferPos++] = tileFlags[srcPos--];
                }
            }
        } else if (mode == 1) {
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + (outH - y - 1) * outW;
                buffer[bufferPos++] = 0;
                System.arraycopy(tileFlags, srcPos, buffer, bufferPos, outW);
                bufferPos += outW;
            }
        } else if (mode == 4) {
            int baseY = 4 + (outW - 1) * outH;
            for (int y = 0; y < outH; ++y) {
                int srcPos = baseY + y;
                buffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    buffer[bufferPos++] = tileFlags[srcPos];
                    srcPos -= outH;
                }
            }
        } else if (mode == 8 || mode == 3) {
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + (outH - y) * outW - 1;
                buffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    buffer[bufferPos++] = tileFlags[srcPos--];
                }
            }
        } else if (mode == 16) {
            int baseY = 4 + outH - 1;
            for (int y = 0; y < outH; ++y) {
                int srcPos = baseY - y;
                buffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    buffer[bufferPos++] = tileFlags[srcPos];
                    srcPos += outH;
                }
            }
        } else if (mode == 6 || mode == 17) {
            int baseY = 4 + outH * outW - 1;
            for (int y = 0; y < outH; ++y) {
                int srcPos = baseY - y;
                buffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    buffer[bufferPos++] = tileFlags[srcPos];
                    srcPos -= outH;
                }
            }
        } else if (mode == 5 || mode == 18) {
            int baseY = 0;
            for (int y = 0; y < outH; ++y) {
                int srcPos = 4 + y;
                buffer[bufferPos++] = 0;
                for (int x = 0; x < outW; ++x) {
                    buffer[bufferPos++] = tileFlags[srcPos];
                    srcPos += outH;
                }
            }
        }
        // Any transform reorders the pixels, so the stored Adler-32 and CRC no longer match and
        // are recomputed here.
        if (mode != 0) {
            // Adler-32 of the scanlines, then the IDAT CRC
            int adler1 = 1;
            int adler2 = 0;
            for (int i = 0; i < dataLen; ++i) {
                int data = buffer[dataStart + i] & 255;
                adler1 = (adler1 + data) % 65521;
                adler2 = (adler2 + adler1) % 65521;
            }
            writeInt((long)(adler2 << 16 | adler1));
            writeInt(crc32(buffer, chunkStart, bufferPos - chunkStart));
        }
        System.arraycopy(pngTrailer, 0, buffer, bufferPos, pngTrailer.length);
        bufferPos += pngTrailer.length;
        Image img = Image.createImage(buffer, 0, bufferPos);
        return img;
    }

    public static final void initBuffers() {
        GameCanvas.allocBuffers(7000);
    }

    public static final void allocBuffers(int englishSize) {
        initStyleTables();
        loadStyles();
        if (buffer == null) {
            // Buffers are kept once allocated, so a later call with a different size reuses the
            // earlier arrays.
            buffer = new byte[englishSize + 512 + 349];
        }
        if (tileFlags == null) {
            tileFlags = new byte[englishSize];
        }
        initBannerState();
    }

    public static final void releaseBuffers() {
        buffer = null;
        tileFlags = null;
        costs = null;
    }

    public static final Image loadFrame(short frameId, byte style, short[] colors, byte mode) {
        // The high byte selects the resource file and the low byte the entry. For example, 0x0305
        // reads entry 5 of "/03".
        int fileIndex = frameId >>> 8 & 255;
        int entry = frameId & 255;
        try {
            String filename = fileIndex > 0 && fileIndex < 10 ? new StringBuffer().append("/0").append(fileIndex).append("").toString() : new StringBuffer().append("/").append(fileIndex).append("").toString();
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(filename));
            // The file starts with one byte and then a 2-byte offset per entry. skipped counts the
            // bytes consumed so far, so the second skip lands at the absolute offset read from the
            // table.
            int skipped = (int)stream.skip(1 + 2 * entry);
            int skipBytes = stream.readUnsignedShort();
            skipped += 2;
            stream.skip(skipBytes - skipped);
            int length = stream.readShort();
            int done = 0;
            while (done < length) {
                int count = stream.read(GameCanvas.tileFlags, done, length - done);
                if (count < 0) {
                    break;
                }
                done += count;
            }
            stream.close();
        }
        catch (Exception exception) {
        }
        return GameCanvas.buildImage(style, colors, mode);
    }

    public static final Image[] loadFrames(byte file, Image[] images, short[] frames, short[][] frameInfo, byte style, short[] colors) {
        try {
            String filename = file > 0 && file < 10 ? new StringBuffer().append("/0").append(file).append("").toString() : new StringBuffer().append("/").append(file).append("").toString();
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(filename));
            stream.skip(1L);
            int skipBytes = stream.readUnsignedShort();
            stream.skip(skipBytes - 3);
            int set = 0;
            short curSet = -1;
            // Sets are read forward only, so frames must be ordered with non-decreasing set
            // numbers. Frames that are -1 or already loaded are skipped without reading.
            for (int i = 0; i < frames.length; ++i) {
                short frame = frames[i];
                if (frame == -1 || images[frame] != null) continue;
                short frameSet = frameInfo[frame][0];
                if (frameSet != curSet) {
                    curSet = frameSet;
                    while (set != frameSet) {
                        skipBytes = stream.readShort();
                        stream.skip(skipBytes);
                        ++set;
                    }
                    int length = stream.readShort();
                    int done = 0;
                    while (done < length) {
                        int count = stream.read(GameCanvas.tileFlags, done, length - done);
                        if (count < 0) {
                            break;
                        }
                        done += count;
                    }
                    ++set;
                }
                byte mode = (byte)frameInfo[frame][1];
                short[] frameColors = colors;
                // With no caller colors, a frame's own pair from frameInfo is packed into a single
                // colors entry as (high << 8) + low.
                if (colors == null && frameInfo[frame][2] != -1 && frameInfo[frame][3] != -1) {
                    frameColors = new short[1];
                    frameColors[0] = (short)((frameInfo[frame][2] << 8) + frameInfo[frame][3]);
                }
                images[frame] = GameCanvas.buildImage(style, frameColors, mode);
            }
            stream.close();
        }
        catch (Exception exception) {
        }
        return images;
    }

    public static final Image loadFrame(short frameId, byte style, short[] colors) {
        return GameCanvas.loadFrame(frameId, style, colors, (byte)0);
    }

    public static final Image[] loadFrameList(byte file, Image[] images, short[] frames, short[][] frameInfo, byte style, short[] colors) {
        return GameCanvas.loadFrames(file, images, frames, frameInfo, style, colors);
    }

    private static final void allocGlyphTables() {
        GameCanvas.cardSlots = new short[glyphCount];
        GameCanvas.cardValues = new short[glyphCount];
        GameCanvas.bufferA = new short[glyphCount];
        GameCanvas.bufferB = new short[glyphCount];
        GameCanvas.blockIds = new short[glyphCount];
        GameCanvas.glyphImages = new Image[1];
    }

    private static final void loadGlyphImage(String loc, int index) {
        if (GameCanvas.glyphImages[index] == null) {
            try {
                GameCanvas.glyphImages[index] = Image.createImage(loc);
            }
            catch (IOException e) {}
        }
    }

    private static final void readGlyphTable(String loc, int i, DataInputStream stream) {
        try {
            // The stored count excludes one slot, so one is added before the tables are sized.
            glyphCount = stream.readShort() + 1;
            GameCanvas.prepareGlyphs();
            for (int j = 1; j < glyphCount; ++j) {
                char fontChar = stream.readChar();
                int index = GameCanvas.indexOfChar(fontChar);
                cardSlots[index] = (short)stream.readUnsignedByte();
                cardValues[index] = (short)stream.readUnsignedByte();
                bufferA[index] = (short)stream.readUnsignedByte();
                bufferB[index] = (short)stream.readUnsignedByte();
                blockIds[index] = (short)stream.readUnsignedByte();
            }
        }
        catch (IOException ex) {
        }
        GameCanvas.loadGlyphImage(loc, i);
    }

    private static final void drawGlyph(Graphics g, int glyph, int dx, int dy) {
        int x = dx;
        // The glyph is raised by its per-glyph offset. It is then clipped to its cell, and the
        // sheet is shifted so the source rectangle lands at x, y. Anchor 20 is TOP|LEFT.
        int y = dy - GameCanvas.blockIds[glyph];
        int width = GameCanvas.cardSlots[glyph];
        int height = GameCanvas.cardValues[glyph];
        int srcX = GameCanvas.bufferA[glyph] & 255;
        int srcY = GameCanvas.bufferB[glyph] & 255;
        g.setClip(x, y, width, height);
        g.drawImage(GameCanvas.glyphImages[imageIndex], x - srcX, y - srcY, 20);
    }

    private static final void resetGlyphTables() {
        GameCanvas.glyphImages = new Image[1];
        GameCanvas.cardSlots = new short[glyphCount];
        GameCanvas.cardValues = new short[glyphCount];
        GameCanvas.bufferA = new short[glyphCount];
        GameCanvas.bufferB = new short[glyphCount];
        GameCanvas.blockIds = new short[glyphCount];
    }

    private static final void initCharTable() {
        GameCanvas.textChars = new char[glyphCount];
        if (glyphCount >= 10) {
            // Digits '0' to '9' take glyph indices 0 to 9, so drawNumber can use each digit value
            // directly as a glyph index.
            for (int i = 0; i < 10; ++i) {
                GameCanvas.textChars[i] = (char)(48 + i);
            }
            charCount = 10;
        }
    }

    /**
     * An unknown character is appended as a new glyph index. textChars has only glyphCount slots.
     */
    private static final int indexOfChar(char c) {
        for (int i = 0; i < charCount; ++i) {
            if (GameCanvas.textChars[i] != c) continue;
            return i;
        }
        textChars[charCount] = c;
        return ++charCount - 1;
    }

    private static final void prepareGlyphs() {
        if (glyphCount == 0) {
            return;
        }
        GameCanvas.allocGlyphTables();
        GameCanvas.initCharTable();
        imageIndex = 0;
        GameCanvas.resetGlyphTables();
    }

    private static final void loadFont(String resourceName, String imgLoc, int imgIndex) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(resourceName));
            byte height = stream.readByte();
            byte baseline = stream.readByte();
            phase = stream.readByte();
            GameCanvas.ascent = baseline;
            lineHeight = height;
            GameCanvas.readGlyphTable(imgLoc, imgIndex, stream);
            // After the table is read, the space character's advance width is set to the value
            // read at the start of the stream.
            int index = GameCanvas.indexOfChar(' ');
            cardSlots[index] = (short)phase;
            stream.close();
            System.gc();
        }
        catch (Exception ex) {
        }
        System.gc();
    }

    private static final void loadFontSheet(int sheet, int imgIndex) {
        GameCanvas.loadFont(new StringBuffer().append("/fn").append(sheet).toString(), new StringBuffer().append("/fn").append(sheet).append(".png").toString(), imgIndex);
    }

    private static final void drawGlyphs(Graphics g, short[] glyphs, int x, int y) {
        int gx = x;
        int gy = y;
        int gy2 = y + ascent;
        for (int rx = 0; rx < glyphs.length; ++rx) {
            GameCanvas.drawGlyph(g, glyphs[rx], gx, gy2);
            gx += cardSlots[glyphs[rx]] + 1;
        }
    }

    private static final void drawAligned(Graphics g, short[] glyphs, int x, int y, int align) {
        int gx = x;
        int gy = y;
        // Alignment bits match the Graphics anchor constants: 64 BASELINE, 32 BOTTOM, 2 VCENTER, 1
        // HCENTER and 8 RIGHT. 20 (TOP|LEFT) draws unchanged.
        if ((align & 64) != 0) {
            gy -= GameCanvas.ascent;
        } else if ((align & 32) != 0) {
            gy -= GameCanvas.getLineHeight();
        } else if ((align & 2) != 0) {
            gy -= GameCanvas.getLineHeight() >> 1;
        }
        if ((align & 1) != 0) {
            gx -= GameCanvas.measureGlyphs(glyphs) >> 1;
        } else if ((align & 8) != 0) {
            gx -= GameCanvas.measureGlyphs(glyphs);
        }
        GameCanvas.drawGlyphs(g, glyphs, gx, gy);
    }

    /**
     * Only non-negative values render digits. For example, 407 gives glyphs {4, 0, 7}, and a
     * negative n gives an empty array.
     */
    private static final void drawNumber(Graphics g, int n, int x, int y, int align) {
        short[] glyphs;
        if (n == 0) {
            glyphs = new short[1];
            glyphs[0] = 0;
        } else {
            int len = 0;
            for (int i = n; i > 0; i /= 10) {
                ++len;
            }
            glyphs = new short[len];
            int i = n;
            for (int j = len - 1; j >= 0; --j) {
                glyphs[j] = (short)(i % 10);
                i /= 10;
            }
        }
        GameCanvas.drawAligned(g, glyphs, x, y, align);
    }

    private static final void drawText(Graphics g, String str, int x, int y, int align) {
        GameCanvas.drawAligned(g, GameCanvas.encodeText(str), x, y, align);
    }

    private static final void drawText(Graphics g, String str, int x, int y) {
        GameCanvas.drawText(g, str, x, y, 20);
    }

    private static final int measureGlyphs(short[] glyphs) {
        if (glyphs == null) {
            return 0;
        }
        int w = 0;
        int len = glyphs.length;
        for (int i = 0; i < len; ++i) {
            // Every glyph advances by its width plus one pixel of spacing.
            w += cardSlots[glyphs[i]] + 1;
        }
        return w;
    }

    private static final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Returns null as soon as any character has no glyph.
     */
    private static short[] encodeText(String str) {
        int index;
        int i;
        char[] chars = str.toCharArray();
        short[] codes = new short[chars.length];
        int len = chars.length;
        for (i = 0; i < len; ++i) {
            for (index = 0; index < charCount && chars[i] != textChars[index]; ++index) {
            }
            if (index == GameCanvas.charCount) {
                return null;
            }
            codes[i] = (short)(index & 255);
        }
        return codes;
    }

    private static final boolean sameSequence(short[] a, short[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        boolean same = true;
        int i = a.length - 1;
        while (i >= 0) {
            if (a[i] != b[i]) {
                same = false;
                break;
            }
            --i;
        }
        return same;
    }

    /**
     * counterBox holds one entry, so only the first held command is kept until it is released.
     */
    private static final void pushKey(int down) {
        if (activeLayer < 1) {
            counterBox[activeLayer] = down;
            ++activeLayer;
        }
    }

    private static final void popKey(int up) {
        for (int i = 0; i < activeLayer; ++i) {
            if (counterBox[i] != up) continue;
            int count = activeLayer - 1 - i;
            System.arraycopy(counterBox, i + 1, counterBox, i, count);
            if (activeLayer > 0) {
                --activeLayer;
            }
            // The slot is revisited after the shift, so every matching entry is removed.
            --i;
        }
    }

    private static final boolean isKeyPressed(int value) {
        if (GameCanvas.indexOfKey(value) >= 0) {
            return true;
        }
        return false;
    }

    private static final int indexOfKey(int value) {
        for (int i = 0; i < activeLayer; ++i) {
            if (counterBox[i] != value) continue;
            return i;
        }
        return -1;
    }

    public final void keyPressed(int unicode) {
        boolean followFound = false;
        int command = -1;
        // The first key press after music starts only clears that flag.
        if (musicStarted) {
            musicStarted = false;
            return;
        }
        if (paused) {
            GameCanvas.resetState();
            return;
        }
        if (cellTable == null) {
            return;
        }
        // digits typed in state 15 form a rolling eight-digit code
        if (unicode >= 48 && unicode <= 57 && gameState == 15) {
            if (codeDigits == 8) {
                codeValue %= codeModulus;
                --codeDigits;
            }
            codeValue = codeValue * 10 + (unicode - 48);
            ++codeDigits;
            // The codes are checked only while no timed key event is pending.
            if (codeDigits == 8 && eventCount < 1) {
                if (codeValue == 84836316) {
                    cheatEnabled = true;
                }
                if (codeValue == 61363848) {
                    demoMode = true;
                }
            }
        }
        // Each cellTable row is a command in column 0 followed by the key codes that map to it.
        // The first match wins.
        for (int i = 0; i < cellTable.length; ++i) {
            for (int j = 1; j < cellTable[i].length; ++j) {
                if (unicode != cellTable[i][j]) continue;
                followFound = true;
                command = cellTable[i][0];
                break;
            }
            if (!followFound) continue;
            break;
        }
        if (command != -1) {
            GameCanvas.pushKey(command);
        }
    }

    public final void keyReleased(int unicode) {
        boolean followFound = false;
        int command = -1;
        if (paused) {
            GameCanvas.resetState();
            return;
        }
        if (cellTable == null) {
            return;
        }
        for (int i = 0; i < cellTable.length; ++i) {
            for (int j = 1; j < cellTable[i].length; ++j) {
                if (unicode != cellTable[i][j]) continue;
                followFound = true;
                command = cellTable[i][0];
                break;
            }
            if (!followFound) continue;
            break;
        }
        if (command != -1) {
            GameCanvas.popKey(command);
        }
    }

    public static final void computeCodeModulus() {
        codeModulus = 1;
        for (int i = 1; i < 8; ++i) {
            codeModulus *= 10;
        }
    }

    public static final void resetState() {
        activeLayer = 0;
        eventCount = 0;
        codeValue = 0;
        codeDigits = 0;
        elapsedTicks = 0;
    }

    private static final void setKeyMaps(int[][] keyLookupFollow, int[][] keyLookupCallback) {
        cellTable = keyLookupFollow;
        flagMap = keyLookupCallback;
        GameCanvas.resetState();
    }

    /**
     * flagMap rows are {key, maxDuration, startTime, heldTime}. Without flagMap, every held
     * command is reported once per update.
     */
    public static final void updateTimers(long time) {
        int iTime = elapsedTicks;
        elapsedTicks += (int)time;
        eventCount = 0;
        if (flagMap == null) {
            eventCount = activeLayer;
            System.arraycopy(counterBox, 0, counters, 0, activeLayer);
            return;
        }
        for (int i = 0; i < flagMap.length; ++i) {
            int key = flagMap[i][0];
            int maxDuration = flagMap[i][1];
            int startTime = flagMap[i][2];
            int duration = flagMap[i][3];
            if (!GameCanvas.isKeyPressed(key)) continue;
            boolean trigger = false;
            // The key counts as held continuously when its hold ended exactly at the previous tick
            // total. It then fires again only after heldTime reaches maxDuration, and a negative
            // maxDuration prevents repeats. Otherwise the hold restarts and fires immediately.
            if (startTime + duration == iTime) {
                flagMap[i][3] = flagMap[i][3] + (int)time;
                if (duration >= maxDuration && maxDuration >= 0) {
                    trigger = true;
                }
            } else {
                flagMap[i][2] = elapsedTicks;
                flagMap[i][3] = 0;
                trigger = true;
            }
            // counters has one slot, so at most one event is reported per update.
            if (!trigger || eventCount >= 1) continue;
            counters[eventCount] = key;
            ++eventCount;
        }
    }

    public static final void setViewport(int x, int y, int w, int h, int sprW, int sprH) {
        GameCanvas.originX = x;
        GameCanvas.originY = y;
        viewWidth = w;
        viewHeight = h;
        GameCanvas.createBuffer(viewWidth, viewHeight);
    }

    public static final void renderFrame(Graphics g) {
        GameCanvas.flushPending(g);
    }

    private static final void createBuffer(int w, int h) {
        backBuffer = null;
        // Creation is retried until it succeeds, so this does not return while the image cannot be
        // created.
        while (backBuffer == null) {
            try {
                backBuffer = Image.createImage(w, h);
            }
            catch (Exception e) {
            }
        }
        screenGraphics = backBuffer.getGraphics();
        // canvasHeight receives the buffer width and animOffset its height. The scroll and flush
        // code compares against them in that sense.
        canvasHeight = (short)w;
        animOffset = (short)h;
    }

    public static final void releaseBuffer() {
        screenGraphics = null;
        backBuffer = null;
        canvasHeight = 0;
        animOffset = 0;
    }

    private static final void flushPending(Graphics g) {
        for (int i = 0; i < clipCount; ++i) {
            short[] elem = cellMap[i];
            int x2 = elem[0] + offsetX2;
            int y2 = elem[1] + offsetY2;
            int w = elem[2];
            int h = elem[3];
            g.setClip(GameCanvas.originX + elem[0], GameCanvas.originY + elem[1], w, h);
            int rb = x2 + w;
            g.drawImage(backBuffer, deltaX, deltaY, 20);
            // When scrolled, pending rectangles that cross the right or bottom edge are drawn
            // again from the shifted copies at boundsRight and bottomY.
            if (offsetX2 != 0 || offsetY2 != 0) {
                if (rb > canvasHeight) {
                    g.drawImage(backBuffer, boundsRight, deltaY, 20);
                }
                if (y2 + h > animOffset) {
                    g.drawImage(backBuffer, deltaX, bottomY, 20);
                    if (rb > canvasHeight) {
                        g.drawImage(backBuffer, boundsRight, bottomY, 20);
                    }
                }
            }
        }
        // All pending rectangles are consumed by a single flush.
        clipCount = 0;
        dirty = false;
    }

    public static final void requestRedraw() {
        soundOn = true;
    }

    private static final void resetScroll() {
        offsetX2 = 0;
        offsetY2 = 0;
        deltaX = originX;
        deltaY = originY;
        boundsRight = deltaX + viewWidth;
        bottomY = deltaY + viewHeight;
        GameCanvas.drawMap(screenGraphics, 0, 0, canvasHeight, animOffset, 0, 0);
    }
}
