import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    // Each entry packs: 0x8000 line break, 0x4000 single-character glyph,
    // 0x3c00 trailing punctuation index, 0x3ff word index (0x3ff = blank).
    private static final void buildGlyphRow(int index, String s)
    {
        String as[] = splitWords(s);
        cacheEntries[index] = new short[as.length];
        for(int i = 0; i < as.length; i++)
        {
            String s1 = as[i];
            int j = 0;
            // A lone character that is not the last token is a bare separator. It becomes a blank
            // entry, flagged as a break if it is a newline.
            if(s1.length() == 1 && i != as.length - 1)
            {
                if(s1.charAt(s1.length() - 1) == '\n')
                    j = 0 | 0x8000;
                j |= 0x3ff;
            } else
            {
                if(s1.charAt(s1.length() - 1) == '\n')
                    j = 0 | 0x8000;
                // Every token but the last is read as ending with one separator, so its
                // punctuation sits one place from the end. The last token has no separator.
                int l = 2;
                if(i == as.length - 1)
                    l = 1;
                int k;
                if((k = punctuationIndex(s1.charAt(s1.length() - l))) != -1)
                {
                    // The punctuation index must fit in 4 bits, 0 to 15.
                    j |= k << 10 & 0x3c00;
                    s1 = s1.substring(0, s1.length() - l);
                } else
                {
                    // With no punctuation, only the separator is cut, and nothing is cut from the
                    // last token.
                    s1 = s1.substring(0, s1.length() - (l - 1));
                }
                if((k = singleCharIndex(s1)) != -1)
                    j |= 0x4000 | k;
                else
                    j |= indexOfKey(encodeText(s1));
            }
            // Bit 15 makes the short negative, so readers test it with & 0x8000, not by sign.
            cacheEntries[index][i] = (short)(j & 0xffff);
        }

    }

    /**
     * Counts the lines row i takes when wrapped to width j, with the same breaks as
     * drawWrappedText, except that a word too wide for j is forced onto a line of its own. An
     * empty row gives 0. Example: widths 10, 10, 10 with j = 25 give 2 lines, the third word
     * opening the second.
     */
    private static final int countLines(int i, int j)
    {
        short aword0[] = cacheEntries[i];
        int k = 0;
        int l = 0;
        int i1 = 0;
        do
        {
            if(k >= aword0.length)
                break;
            l += glyphWidth(aword0[k]);
            if(l > j || (aword0[k] & 0x8000) != 0)
            {
                if((aword0[k] & 0x8000) != 0)
                {
                    // A break on a word that overflowed ends two lines: the one before it and the
                    // one it starts.
                    if(l > j)
                        i1++;
                    k++;
                } else
                if(l == glyphWidth(aword0[k]))
                    k++;
                l = 0;
                i1++;
            } else
            {
                k++;
            }
        } while(true);
        // A trailing line without a break still counts.
        if(l != 0)
            i1++;
        return i1;
    }

    /**
     * Total row width less lineWidthLimit, the same amount drawTextRange takes off a line's width
     * when it aligns it.
     */
    private static final int lineWidthExcess(int i)
    {
        short aword0[] = cacheEntries[i];
        int j = 0;
        for(int k = 0; k < aword0.length; k++)
            j += glyphWidth(aword0[k]);

        return j - lineWidthLimit;
    }

    public static final void drawTextLine(Graphics g, int i, int j, int k, int l)
    {
        drawTextRange(g, i, 0, cacheEntries[i].length, j, k, l);
    }

    /**
     * Draws entries j (inclusive) to k (exclusive) of row i at x l, y i1 with anchor j1. Blank
     * entries (1023) draw nothing but still advance x.
     */
    public static final void drawTextRange(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        short aword0[] = cacheEntries[i];
        int k1 = l;
        int l1 = j1;
        // HCENTER and RIGHT are done by moving the start x, and the bit is then cleared so each
        // glyph is not aligned again. Example: a 50 px range with lineWidthLimit 2 is centred by
        // shifting left 24.
        if((j1 & 1) != 0)
        {
            int i2 = 0;
            for(int j4 = j; j4 < k; j4++)
                i2 += glyphWidth(aword0[j4]);

            k1 -= i2 - lineWidthLimit >> 1;
            l1 &= -2;
        } else
        if((j1 & 8) != 0)
        {
            int j2 = 0;
            for(int k4 = j; k4 < k; k4++)
                j2 += glyphWidth(aword0[k4]);

            k1 -= j2 - lineWidthLimit;
            l1 &= -9;
        }
        // 0x10 is Graphics.TOP.
        int k2 = l1 | 0x10;
        for(int l4 = j; l4 < k; l4++)
        {
            short word1 = (short)(aword0[l4] & 0x3ff);
            if((aword0[l4] & 0x4000) != 0)
                drawAligned(g, getStatValues(word1), k1, i1, k2);
            else
            if(word1 != 1023 && glyphCache[word1] != null)
                drawAligned(g, glyphCache[word1], k1, i1, k2);
            k1 += glyphWidth(aword0[l4]);
            short word0;
            // Punctuation indexes are stored 1-based, with 0 meaning none. The mark is drawn
            // against the right end of the advance just made.
            if((word0 = (short)((aword0[l4] & 0x3c00) >> 10)) != 0)
                drawAligned(g, frameTable[word0 - 1], (k1 - punctuationWidth(word0)) - lineWidthLimit, i1, k2);
        }

    }

    /**
     * Draws row i wrapped into a box at x j, top k, width l, height i1, skipping the first j1
     * lines as if scrolled above the top. k1 holds Graphics anchor bits. Returns true when the
     * text ran out inside the box, false once the next line would pass k + i1.
     */
    public static final boolean drawWrappedText(Graphics g, int i, int j, int k, int l, int i1, 
            int j1, int k1)
    {
        short aword0[] = cacheEntries[i];
        int l1 = j;
        // j2 starts j1 line pitches above k. Lines are only drawn once j2 reaches k, so the
        // skipped ones are measured but not painted.
        int j2 = k - j1 * (getLineHeight() + 3);
        int i2 = getLineHeight() + 3;
        // For HCENTER or RIGHT the x moves to the middle or edge of the box, and drawTextRange
        // then shifts back by half or all of the line width.
        if((k1 & 1) != 0)
            l1 += l >> 1;
        else
        if((k1 & 8) != 0)
            l1 += l;
        int k2 = 0;
        int l2 = 0;
        int i3 = 0;
        do
        {
            if(k2 >= aword0.length)
                break;
            l2 += glyphWidth(aword0[k2]);
            if(l2 > l || (aword0[k2] & 0x8000) != 0)
            {
                // A break is consumed here only if its word still fits. Otherwise the word moves
                // down and its break fires on the next line.
                if((aword0[k2] & 0x8000) != 0 && l2 <= l)
                    k2++;
                if(j2 >= k)
                    drawTextRange(g, i, i3, k2, l1, j2, k1);
                i3 = k2;
                l2 = 0;
                // The bottom check runs before looking for more words, so false may also come
                // right after the final line. Example: k = 0, i1 = 50, pitch 13: after the line at
                // 26, 39 + 13 > 50.
                if((j2 += i2) + i2 > k + i1)
                    return false;
            } else
            {
                k2++;
            }
        } while(true);
        if(k2 != i3 && j2 >= k)
            drawTextRange(g, i, i3, k2, l1, j2, k1);
        return true;
    }

    /**
     * Steps the cursor by i with wraparound, passing over entries whose type has frameSpeeds 0.
     * lastCursor holds the starting index. If the walk gets back to it, one more call with i = 0
     * leaves the cursor there.
     */
    private static final void moveSelection(int i)
    {
        if(lastCursor == -1)
            lastCursor = cursorIndex;
        cursorIndex += i;
        // Java's % keeps the sign, so a step below 0 is wrapped by hand. Example: length 5, index
        // 0, i = -1 gives -1, then 4.
        cursorIndex %= currentScene.length;
        if(cursorIndex < 0)
            cursorIndex += currentScene.length;
        if(frameSpeeds[currentScene[cursorIndex][0]] == 0)
            if(lastCursor == cursorIndex)
            {
                if(i == 0)
                {
                    lastCursor = -1;
                    return;
                }
                moveSelection(i = 0);
            } else
            {
                moveSelection(i);
            }
        lastCursor = -1;
    }

    private static final void loadMapNamed(int i)
    {
        // Example: i = 3 loads resource "mn3".
        loadSpriteData("mn" + i);
    }

    /**
     * Reads a short scene count, then per scene a back target and an entry count, then per entry a
     * type, a length n and n shorts. Each entry is stored as {type, nextFree, data...}. The
     * history ring is emptied. A read error is swallowed and leaves the tables as far as they were
     * filled.
     */
    private static final void loadSpriteData(String s)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(s));
            short sceneCount = datainputstream.readShort();
            int nextFree = 0;
            sceneTable = new short[sceneCount][][];
            bonusCells = new short[sceneCount];
            sceneStackTop = -1;
            bestList = new short[8];
            for(int l0 = 0; l0 < 8; l0++)
                bestList[l0] = -1;

            for(int l = 0; l < sceneCount; l++)
            {
                bonusCells[l] = datainputstream.readShort();
                short l1 = datainputstream.readShort();
                sceneTable[l] = new short[l1][];
                for(int j1 = 0; j1 < l1; j1++)
                {
                    short word1 = datainputstream.readShort();
                    short l2 = datainputstream.readShort();
                    sceneTable[l][j1] = new short[l2 + 2];
                    sceneTable[l][j1][0] = word1;
                    sceneTable[l][j1][1] = (short)nextFree;
                    for(int i3 = 2; i3 < l2 + 2; i3++)
                        sceneTable[l][j1][i3] = datainputstream.readShort();

                }

            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
        }
    }

    public static final void onTimer(long l)
    {
        processCommands();
    }

    private static final void drawAllScenes(Graphics g)
    {
        drawStatusBar(g);
        for(int i = 0; i < currentScene.length; i++)
            drawSprite(g, currentScene[i]);

    }

    // Scenes are kept in an 8-slot ring buffer so that -1 steps back to the previous one.
    private static final void changeScene(int sceneId)
    {
        // -1 pops the history. Any other negative sets gameState 666, which stepState has no case
        // for, so its default branch runs.
        if(sceneId < 0)
        {
            if(sceneId != -1)
            {
                gameState = 666;
                return;
            }
            if(sceneStackTop < 0)
            {
                return;
            }
            // The current slot is cleared first, so popping past the oldest entry finds -1 and
            // empties the history without changing scene.
            bestList[sceneStackTop] = -1;
            if(sceneStackTop == 0)
                sceneStackTop = 7;
            else
                sceneStackTop--;
            if(bestList[sceneStackTop] == -1)
            {
                sceneStackTop = -1;
                return;
            }
            sceneId = bestList[sceneStackTop];
        } else
        {
            // Scene 0 restarts the history at slot 0. Other scenes are pushed, overwriting the
            // oldest after 8.
            if(sceneId == 0)
                sceneStackTop = 0;
            else
            if(++sceneStackTop == bestList.length)
                sceneStackTop = 0;
            bestList[sceneStackTop] = (short)sceneId;
        }
        currentScene = sceneTable[sceneId];
        // cooldownTimer keeps the current scene id, which goBackScene uses to look up bonusCells.
        cooldownTimer = sceneId;
        for(int i = 0; i < currentScene.length; i++)
        {
            // Each entry is initialised with cursorIndex set to its own position.
            cursorIndex = i;
            initSprite(currentScene[i]);
        }

        // Starting from -1, a step of 1 puts the cursor on the first selectable entry.
        cursorIndex = -1;
        moveSelection(1);
    }

    /**
     * Command codes: 0 up, 1 down, 2 left, 3 right, 4 use, 5 back.
     */
    private static final void processCommands()
    {
        for(int i = 0; i < eventCount; i++)
        {
            int j;
            if((j = counters[i]) == 0)
                moveCursor(0, -1);
            if(j == 1)
                moveCursor(0, 1);
            if(j == 2)
                moveCursor(-1, 0);
            if(j == 3)
                moveCursor(1, 0);
            if(j == 4)
            {
                useCurrentItem();
                // Use and back can change the scene, so zeroing eventCount ends the loop and drops
                // the rest of the queue.
                eventCount = 0;
            }
            if(j == 5)
            {
                goBackScene();
                eventCount = 0;
            }
        }

        eventCount = 0;
    }

    private static final void moveCursor(int i, int j)
    {
        moveSprite(currentScene[cursorIndex], i, j);
    }

    private static final void useCurrentItem()
    {
        if(needsRedraw)
            activateSprite(currentScene[cursorIndex]);
    }

    /**
     * bonusCells holds each scene's back target. Below -1 clears the history and leaves to the
     * menu, -1 pops the history, and 0 or more opens that scene.
     */
    private static final void goBackScene()
    {
        if(!canAct)
            return;
        if(bonusCells[cooldownTimer] < -1)
        {
            sceneStackTop = -1;
            returnToMenu();
            return;
        }
        changeScene(bonusCells[cooldownTimer]);
    }

    private static final void openSaveStore()
    {
        recordStore = openOrCreateStore();
    }

    private static final void closeSaveStore()
    {
        closeRecordStore(recordStore);
    }

    /**
     * listRecordStores gives null when the suite has no record stores, and only then is "CAESAR"
     * created. Otherwise an existing "CAESAR" is opened without creating.
     */
    private static final RecordStore openOrCreateStore()
    {
        RecordStore recordstore = null;
        String as[] = null;
        try
        {
            as = RecordStore.listRecordStores();
        }
        catch(Exception exception1) { }
        if(as != null)
        {
            Object obj = null;
            try
            {
                for(int i = 0; i < as.length; i++)
                    if(as[i].compareTo("CAESAR") == 0)
                        return RecordStore.openRecordStore("CAESAR", false);

            }
            catch(Exception exception) { }
        } else
        {
            try
            {
                recordstore = RecordStore.openRecordStore("CAESAR", true);
            }
            catch(Exception exception2) { }
        }
        return recordstore;
    }

    private static final void closeRecordStore(RecordStore recordstore)
    {
        if(recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
            return;
        }
        return;
    }

    /**
     * Returns null for a null store, a failed read, or a record with no data. The two placeholder
     * records from writeRecord read back this way.
     */
    private static final ByteArrayInputStream readRecord(int i, RecordStore recordstore)
    {
        Object obj = null;
        if(recordstore != null)
        {
            try
            {
                byte abyte0[];
                if((abyte0 = recordstore.getRecord(i)) != null)
                    obj = new ByteArrayInputStream(abyte0);
            }
            catch(Exception exception) { }
        }
        return ((ByteArrayInputStream) (obj));
    }

    private static final boolean writeRecord(int i, ByteArrayOutputStream bytearrayoutputstream, RecordStore recordstore)
    {
        // A null store or any RMS error gives false.
        boolean flag = false;
        Object obj = null;
        try
        {
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // A new store first gets IDs 1 and 2 as empty records, since setRecord needs the ID to
            // exist. This lets i of 1 or 2 be set on a fresh store.
            if(recordstore.getNextRecordID() == 1)
            {
                recordstore.addRecord(null, 0, 0);
                recordstore.addRecord(null, 0, 0);
            }
            recordstore.setRecord(i, abyte0, 0, abyte0.length);
            flag = true;
        }
        catch(Exception exception) { }
        return flag;
    }

    private static final boolean saveRecord(int i, ByteArrayOutputStream bytearrayoutputstream)
    {
        return writeRecord(i, bytearrayoutputstream, recordStore);
    }

    private static final ByteArrayInputStream loadRecord(int i)
    {
        return readRecord(i, recordStore);
    }

    /**
     * Dispatches on the entry type in aword0[0], and types outside 0 to 9 do nothing. initSprite,
     * activateSprite and moveSprite follow the same rule.
     */
    private static final void drawSprite(Graphics g, short aword0[])
    {
        switch(aword0[0])
        {
        case 0:
            drawSlotHeader(g, aword0);
            return;

        case 1:
            drawItemBar(g, aword0);
            return;

        case 2:
            drawItemBar(g, aword0);
            return;

        case 3:
            drawLevelScreen(g, aword0);
            return;

        case 4:
            drawItemWithLabel(g, aword0);
            return;

        case 5:
            drawProgressPanel(g, aword0);
            return;

        case 6:
            drawStatusLine(g, aword0);
            return;

        case 7:
            drawScoreList(g, aword0);
            return;

        case 8:
            drawTotalScore(g, aword0);
            return;

        case 9:
            drawLevelScreen(g, aword0);
            return;
        }
    }

    private static final void initSprite(short aword0[])
    {
        switch(aword0[0])
        {
        case 0:
            return;

        case 1:
            prepareScreen(aword0);
            return;

        case 2:
            activateOptionZero(aword0);
            return;

        case 3:
            initScoreScreen(aword0);
            return;

        case 4:
            activateOptionOne(aword0);
            return;

        case 5:
            enterMode(aword0);
            return;

        case 6:
            initScoreScreen(aword0);
            return;

        case 7:
            initScoreScreen(aword0);
            return;

        case 8:
            return;

        case 9:
            initAltScoreScreen(aword0);
            return;
        }
    }

    private static final void activateSprite(short aword0[])
    {
        switch(aword0[0])
        {
        case 0:
            return;

        case 1:
            selectEntry(aword0);
            return;

        case 2:
            confirmSelection(aword0);
            return;

        case 3:
            confirmLevel(aword0);
            return;

        case 4:
            selectEntry(aword0);
            return;

        case 5:
            showResults(aword0);
            return;

        case 6:
            return;

        case 7:
            return;

        case 8:
            return;

        case 9:
            confirmLevel(aword0);
            return;
        }
    }

    private static final void moveSprite(short aword0[], int i, int j)
    {
        switch(aword0[0])
        {
        case 0:
            return;

        case 1:
            moveListSelection(aword0, i, j);
            return;

        case 2:
            stepSelection(aword0, i, j);
            return;

        case 3:
            scrollScores(aword0, i, j);
            return;

        case 4:
            moveSelectionWrapped(aword0, i, j);
            return;

        case 5:
            moveDifficulty(aword0, i, j);
            return;

        case 6:
            return;

        case 7:
            scrollScores(aword0, i, j);
            return;

        case 8:
            return;

        case 9:
            scrollScores(aword0, i, j);
            return;
        }
    }

    /**
     * Ids 9 and above 11 do nothing.
     */
    private static final void runAction(int i)
    {
        switch(i)
        {
        case 0:
            setHighlight(true);
            return;

        case 1:
            setHighlight(false);
            return;

        case 2:
            startLevel(defaultAction);
            return;

        case 3:
            startLevel((byte) -1);
            return;

        case 4:
            restartLevel();
            return;

        case 5:
            enableNextStage();
            return;

        case 6:
            disableNextStage();
            return;

        case 7:
            checkStageAdvance();
            return;

        case 8:
            showLoadingBar();
            return;

        case 9:
            return;

        case 10:
            loadAppVersion();
            return;

        case 11:
            initMainMenu();
            return;
        }
    }

    /**
     * One step of the state machine. l is passed through to timers and handlers, and it also seeds
     * random in states 4 and 19.
     */
    private static final void stepState(long l)
    {
        updateTimers(l);
        if(stateChanged)
            stateChanged = false;
        switch(gameState)
        {
        // Any state without a case, such as 666 from changeScene, stops the loop and restarts from
        // 2.
        default:
            setRunning(false);
            gameState = 2;
            break;

        case 2:
            advanceAfterDelay(l, 19);
            break;

        case 3:
            advanceAfterDelay(l, 20);
            // Running is resumed only once the delay has moved the state to 20.
            if(gameState == 20)
            {
                setRunning(true);
                return;
            }
            break;

        case 4:
            setRunning(false);
            releaseImages();
            setProgress(1);
            releaseLevelImages();
            System.gc();
            frameImages = null;
            random = new Random();
            random.setSeed(l);
            setProgress(10);
            loadPageStrings(2);
            setProgress(13);
            loadPageStrings(0);
            setProgress(17);
            loadPageStrings(1);
            setProgress(18);
            loadPageStrings(3);
            setProgress(20);
            loadTrackTable();
            loadSmallIcons();
            setProgress(25);
            resetLevelState();
            loadData();
            setProgress(45);
            initArrays();
            boardX = 0;
            boardY = 12;
            setProgress(50);
            loadGameImages();
            setProgress(55);
            loadIcons();
            setProgress(60);
            loadMapData();
            resetStats();
            setProgress(65);
            initGame(2);
            loadLevel(backupLevelValue);
            setProgress(95);
            // Bit 1 of hudFlags enables initBubbles, and bit 0 enables initEnemies.
            if((hudFlags & 2) >> 1 == 1)
                initBubbles();
            if((hudFlags & 1) == 1)
                initEnemies();
            initBlocks();
            setProgress(100);
            releaseBuffers();
            clearScreen = true;
            // A saved game is transferred only after the level is built.
            if(hasSave)
            {
                transferGame(false);
                resetSprites();
            }
            requestRedraw();
            flushScroll();
            // Marks the whole 132x176 area from the origin for repaint.
            addClipRect(0, 0, 132, 176);
            gameState = 5;
            setRunning(true);
            break;

        case 5:
            processShopEvents();
            System.gc();
            break;

        case 10:
            tick(l);
            break;

        case 13:
            setRunning(false);
            // lifeCount steps from 10 to 100, with a repaint after each stage.
            lifeCount = 10;
            repaintScreen();
            releaseSprites();
            initBuffers();
            lifeCount = 30;
            repaintScreen();
            loadLevelImages();
            lifeCount = 40;
            repaintScreen();
            initGlyphCache();
            lifeCount = 60;
            repaintScreen();
            loadStringTable();
            System.gc();
            lifeCount = 90;
            setProgress(10);
            loadPageStrings(4);
            lifeCount = 100;
            gameState = 7;
            loadPending = false;
            // There is no break, so state 13 falls through to 7 in the same step.
            setRunning(true);

        case 7:
            repaintScreen();
            System.gc();
            // startInMenu sends the loader to the menu (14), otherwise to the game (4).
            if(startInMenu)
            {
                gameState = 14;
                return;
            }
            gameState = 4;
            break;

        case 8:
            handleIntroInput(l);
            break;

        case 9:
            if(exitOpen)
            {
                for(loopIndex = 0; loopIndex < queueTypes.length - 1; loopIndex++)
                {
                    // -2 is the empty-slot value the queue arrays start with.
                    queueTypes[loopIndex] = -2;
                    queueArgs[loopIndex] = -2;
                    queueParam1[loopIndex] = -2;
                    queueParam2[loopIndex] = -2;
                    labelTexts[loopIndex] = "";
                }

                loopIndex = 0;
                lastScore = computeTotalScore();
                // levelIndex -1 means there is no level to score. Otherwise the best score per
                // level is kept.
                if(levelIndex != -1 && lastScore > scoreDigits[levelIndex])
                    scoreDigits[levelIndex] = lastScore;
                // gameState is -1 while arrays are released, then 8.
                gameState = -1;
                releaseArrays();
                loadScoreImages();
                gameState = 8;
                if(isFrozen)
                    showText("/s19");
                else
                    showText("/s20");
                break;
            }
            updateResults(l);
            break;

        case 12:
            stopPlayer(0);
            releasePlayer(0);
            M.quit();
            break;

        case 14:
            setRunning(false);
            releaseSmallIcons();
            releaseIcons();
            System.gc();
            releaseLevelImages();
            System.gc();
            setProgress(10);
            // initEffects runs only on the first visit to state 14.
            if(!storeReady)
            {
                initEffects();
                storeReady = true;
            }
            frameImages = null;
            initGame(1);
            setKeyMaps(menuLayoutAlt, menuLayout);
            setProgress(40);
            startStage();
            loadPageStrings(3);
            setProgress(50);
            loadPageStrings(1);
            setProgress(55);
            loadPageStrings(4);
            setProgress(60);
            centerMap();
            setProgress(70);
            loadMenuImages();
            initScrollBounds();
            setProgress(90);
            initTitle();
            releaseBuffers();
            setProgress(100);
            gameState = 15;
            // The first pass resets difficulty and skips the text shown on later returns.
            if(firstFrame)
            {
                difficulty = 0;
                musicStarted = true;
                firstFrame = false;
            } else
            {
                showText("/s01");
            }
            requestRedraw();
            flushScroll();
            addClipRect(0, 0, 132, 176);
            setRunning(true);
            break;

        case 15:
            updateMainMenu(l);
            break;

        case 16:
            stopPlayer(0);
            releaseAllPlayers();
            releaseLevelImages();
            System.gc();
            setProgress(1);
            setKeyMaps(menuLayoutAlt, menuLayout);
            setProgress(10);
            resetLevel();
            setProgress(30);
            clearSavedState();
            setProgress(60);
            loadSprites();
            setProgress(80);
            loadMenuSprites();
            initPlayer();
            setProgress(100);
            showText("/s22");
            gameState = 17;
            break;

        case 17:
            updateMenuScene(l);
            break;

        case 19:
            setRunning(false);
            advanceAfterDelay(l, 19);
            System.gc();
            computeCodeModulus();
            levelCount = readResourceByte();
            scoreDigits = new short[levelCount];
            gameMode = 0;
            initBuffers();
            prepareGlyphs();
            loadFontSheet(0, 0);
            transferState(false, true);
            setRunning(false);
            charMin = '\u25E6';
            charMax = '\u266B';
            random = new Random();
            random.setSeed(l);
            loadStringTable();
            startInMenu = true;
            initGlyphCache();
            loadFrameImages();
            loadImages();
            loadHudImages();
            loadPageStrings(4);
            initGame(0);
            setKeyMaps(menuLayoutAlt, menuLayout);
            gameState = 3;
            break;

        case 20:
            onTimer(l);
            addElapsed(l);
            break;

        case 21:
            setRunning(false);
            releaseArrays();
            loadSplashImage();
            gameState = 22;
            setRunning(true);
            break;

        case 22:
            advanceTimer(l);
            break;
        }
    }

    private static final void resetFrame()
    {
        if(fullScreen)
            stateChanged = true;
        direction = 1;
        screenState = 1;
        pendingClear = 1;
        // In state 10 the full repaint is skipped. Other states repaint the whole 132x176 area.
        if(gameState != 10)
        {
            addClipRect(0, 0, 132, 176);
            repaintScreen();
        }
        resetState();
        if(gameState == 15 && debugMode)
            startPlayerSafe(3);
    }

    private static byte frameData[][];
    private static byte mapLayers[][][];
    private static byte buffer[];
    private static byte tileFlags[];
    private static int chunkStart;
    private static int costs[];
    private static short cardSlots[];
    private static short cardValues[];
    private static short bufferA[];
    private static short bufferB[];
    private static short blockIds[];
    private static Image glyphImages[];
    private static int ascent;
    private static int lineHeight;
    public static int cellTable[][];
    public static int flagMap[][];
    /**
     * Command queue read by processCommands, with eventCount entries in use.
     */
    public static int counters[] = new int[1];
    public static int activeLayer;
    public static int eventCount;
    private static boolean paused = false;
    public static boolean musicStarted = false;
    private static int codeModulus;
    public static boolean cheatEnabled = false;
    public static boolean demoMode = false;
    private static boolean dirty = false;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    private static int pendingDy;
    private static int imageCount;
    public static Image frameImages[];
    public static short frameRects[][];
    public static int offsetY;
    private static int deltaX = 0, deltaY = 0;
    private static int bottomY = 176;
    private static int currentTrack = -1;
    private static int lastSelect = -1;
    private static char charMin;
    private static char charMax;
    /**
     * One packed row per text, laid out as in buildGlyphRow.
     */
    private static short cacheEntries[][];
    private static int cacheCount;
    private static short glyphCache[][];
    private static byte saveData[];
    private static byte lineWidthLimit;
    private static short frameTable[][];
    public static byte gameMode;
    /**
     * sceneTable[scene][entry] is {type, nextFree, data...}, as filled by loadSpriteData.
     */
    private static short sceneTable[][][];
    /**
     * Index of the current slot in bestList, or -1 when the history is empty.
     */
    private static short sceneStackTop;
    /**
     * Ring of up to 8 scene ids, with -1 for empty slots.
     */
    private static short bestList[];
    /**
     * Back target of each scene, used by goBackScene.
     */
    private static short bonusCells[];
    private static short currentScene[][];
    private static int cooldownTimer;
    private static int cursorIndex;
    private static boolean needsRedraw;
    private static boolean canAct;
    /**
     * -1 outside a moveSelection walk.
     */
    private static int lastCursor = -1;
    public static RecordStore recordStore = null;
    public static int gameState;
    private static boolean introFlag = true;
    private static boolean hintFlag = true;
    public static boolean fullScreen = false;
    private static boolean stateChanged = false;
    public static Random random;
    private static boolean resourcesLoaded;
    private static boolean inputBlocked;
    private static boolean exitOpen;
    private static boolean firstFrame = true;
    public static boolean debugMode = false;
    /**
     * Indexed by entry type. 0 marks types that moveSelection passes over.
     */
    private static byte frameSpeeds[] = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static int menuLayout[][] = {
        {
            2, 200, 0, 0
        }, {
            3, 200, 0, 0
        }, {
            0, 200, 0, 0
        }, {
            1, 200, 0, 0
        }, {
            5, -1, 0, 0
        }, {
            4, 1000, 0, 0
        }, {
            6, 1000, 0, 0
        }
    };
    private static int menuLayoutAlt[][] = {
        {
            2, 52, -61
        }, {
            3, 54, -62
        }, {
            0, 50, -59
        }, {
            1, 56, -60
        }, {
            5, -1
        }, {
            4, -4, -26, 53, 53
        }, {
            6, 48
        }
    };
    private static byte cellX[];
    public static int animTick;
    private static Image background;
    private static int boardX;
    private static int boardY;
    private static int barLeft;
    private static int barTop;
    private static boolean bonusActive;
    private static boolean canPlace;
    private static boolean fastMode;
    private static int barWidth;
    private static int anchorX;
    private static int anchorY;
    private static int barGap;
    private static int barRight;
    private static int barBottom;
    private static int menuState;
    private static boolean isFrozen;
    public static boolean gameOver;
    private static boolean overlayShown;
    private static byte screenState = 1;
    public static byte direction = 1;
    public static short scoreDigits[];
    private static byte defaultAction;
    private static int lifeCount;
    private static boolean loadPending;
    private static boolean drawOverlay;
    private static boolean autoMode;
    private static boolean blinkPhase;
    private static boolean canPlayTrack = true;
    private static boolean soundEnabled = true;
    /**
     * -2 marks an empty queue slot, the value stepState resets them to.
     */
    private static byte queueTypes[] = {
        -2, -2, -2, -2, -2, -2, -2, -2, -2, -2
    };
    private static int queueArgs[] = {
        -2, -2, -2, -2, -2, -2, -2, -2, -2, -2
    };
    private static byte queueParam1[] = {
        -2, -2, -2, -2, -2, -2, -2, -2, -2, -2
    };
    private static byte queueParam2[] = {
        -2, -2, -2, -2, -2, -2, -2, -2, -2, -2
    };
    private static String labelTexts[] = {
        "", "", "", "", "", "", "", "", "", ""
    };
    private static int loopIndex = 0;
    private static int armyPower;
    private static int comboCount;
    private static int alertLevel;
    private static boolean menuToggled;
    private static int cycleLength;
    private static int baseBonus;
    private static int activeCount;
    private static int lastAttack;
    private static byte hudFlags = 0;
    private static boolean clearScreen;
    private static boolean startInMenu;
    private static byte pendingClear = 0;
    private static boolean bonusShown;
    public static boolean storeReady = false;
    public static int levelIndex;
    public static int backupLevelValue;
    public static int levelCount;
    public static boolean hasSave;
    public static short lastScore;
    public static byte difficulty;
    public static int points;
    public static int mapWidthPx;
    public static int mapHeightPx;

}
