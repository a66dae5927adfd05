/*
 * Goes through the whole title screen in one run. It checks the backdrop sprites, the pixels kept
 * on screen, the two digit codes, and the sound setting saved in record 1 of CAESAR. It then
 * checks help, the about box, continue with and without a save, new game and free play. Pixel rows
 * are 132 wide; count tallies a colour along one row, and toCityAndQuit produces the save that
 * continue needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title's backdrop moves, its digit codes set their flags, and every main-menu action works. */
public class TitleMenuTest {
    @Test
    public void titleMenuActionsDoTheirWork() throws Exception {
        GameHarness.toTitleMenu();
        // The third sprite moves up and right from one and a half of its heights above the middle.
        int h = ((Sprite) GameHarness.get("secondTitleBubbleSprite")).bounds[3], sx, sy;
        // X is read again after Y, so the pair is kept only when X did not change in between.
        do {
            sx = GameHarness.getInt("secondTitleBubbleX");
            sy = GameHarness.getInt("secondTitleBubbleY");
        } while (sx != GameHarness.getInt("secondTitleBubbleX"));
        // x + y + width stays constant along the diagonal path, with a tolerance of 2. For
        // example, h = 10 gives 88 - 10 - 5 = 73.
        assertEquals(88 - h - h / 2, sy + sx + ((Sprite) GameHarness.get("secondTitleBubbleSprite")).bounds[2], 2);
        int x = GameHarness.getInt("logoSpriteX"), y = GameHarness.getInt("firstTitleBubbleY");
        GameHarness.frames(2);
        assertTrue(x != GameHarness.getInt("logoSpriteX") && y != GameHarness.getInt("firstTitleBubbleY"));

        // The screen keeps its pixels: a cursor move leaves one highlight, a new scene hides the old one.
        short[][] title = (short[][]) GameHarness.get("currentScene");
        int[] s = GameHarness.screen();
        int selected = s[title[1][3] * 132 + 6];
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 2);
        GameHarness.frames(2);
        s = GameHarness.screen();
        // 66 is half of the 132-pixel row: the old row must keep less than half of the highlight
        // colour, and the new row more than half.
        assertTrue(count(s, title[1][3], selected) < 66 && count(s, title[2][3], selected) > 66);
        GameHarness.pressUntil(53, () -> GameHarness.getInt("currentSceneId") == 1);
        GameHarness.frames(2);
        s = GameHarness.screen();
        // Eight rows around scene 0's last entry must hold no opaque black, so the new scene fully
        // covered the old glyphs.
        for (int row = title[9][3] - 4; row < title[9][3] + 4; row++)
            assertEquals(0, count(s, row, 0xff000000)); // the glyphs of scene 0's last entry
        GameHarness.pressUntil(-1, () -> GameHarness.getInt("currentSceneId") == 0);

        // Each code sets its flag only once complete. Their digits 8 also move the cursor, to sound.
        type("84836316");
        assertTrue((Boolean) GameHarness.get("cheatEnabled"));
        // demoMode stays false after the first code, so each code sets only its own flag.
        assertFalse((Boolean) GameHarness.get("demoMode"));
        type("61363848");
        assertTrue((Boolean) GameHarness.get("demoMode"));
        assertEquals(5, GameHarness.getInt("cursorIndex"));

        // Sound: right shows the other setting, select applies and saves it (record 1, flag bit 4).
        assertTrue((Boolean) GameHarness.get("soundEnabled"));
        assertEquals(4, soundBit());
        // Right is pressed until entry 5's second column reads 1, and select applies the change,
        // which must clear bit 4 of the record.
        GameHarness.pressUntil(54, () -> ((short[][]) GameHarness.get("currentScene"))[5][1] == 1);
        GameHarness.pressUntil(53, () -> !(Boolean) GameHarness.get("soundEnabled"));
        assertFalse((Boolean) GameHarness.get("soundEnabled"));
        assertEquals(0, soundBit());
        // Help opens its text scene, back returns; the sound entry still shows "off" (row 35 + 1).
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 6);
        GameHarness.pressUntil(53, () -> GameHarness.getInt("currentSceneId") == 2);
        assertEquals(2, GameHarness.getInt("currentSceneId"));
        GameHarness.pressUntil(-1, () -> GameHarness.getInt("currentSceneId") == 0);
        short[][] menu = (short[][]) GameHarness.get("currentScene");
        assertEquals(1, menu[5][1]);
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 5);
        // Left brings the entry back to 0, and select turns sound on and sets bit 4 again.
        GameHarness.pressUntil(52, () -> ((short[][]) GameHarness.get("currentScene"))[5][1] == 0);
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("soundEnabled"));
        assertTrue((Boolean) GameHarness.get("soundEnabled"));
        assertEquals(4, soundBit());

        // About opens the version box over the menu (its fill is the highlight's colour), back closes it.
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 8);
        int[] f = GameHarness.frame();
        // The box probe is at x 3 on row 100, index 13203. The highlight colour is sampled from
        // entry 8's row.
        int box = 100 * 132 + 3, highlight = f[menu[8][3] * 132 + 6];
        assertTrue(f[box] != highlight);
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("aboutBoxOpen"));
        assertTrue((Boolean) GameHarness.get("aboutBoxOpen"));
        assertEquals(highlight, GameHarness.frame()[box]);
        GameHarness.pressUntil(-1, () -> !(Boolean) GameHarness.get("aboutBoxOpen"));
        assertFalse((Boolean) GameHarness.get("aboutBoxOpen"));
        assertTrue(GameHarness.frame()[box] != highlight);

        // Continue does nothing without a saved game; new game loads level 1.
        GameHarness.pressUntil(50, () -> GameHarness.getInt("cursorIndex") == 4);
        GameHarness.press(53);
        GameHarness.frames(3);
        assertEquals(15, GameCanvas.gameState);
        GameHarness.pressUntil(50, () -> GameHarness.getInt("cursorIndex") == 1);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        GameHarness.waitState(5, 20000);
        assertFalse((Boolean) GameHarness.get("freePlayMode"));

        // Saved and quit from the city, the game continues from the title; free play loads too.
        toCityAndQuit();
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 4);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        // The save made just before lets continue leave the title this time.
        assertTrue(GameCanvas.gameState != 15); // with no save it stays on the title
        GameHarness.waitState(5, 20000);
        toCityAndQuit();
        // Entry 3 starts free play, which sets freePlayMode.
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 3);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        assertTrue((Boolean) GameHarness.get("freePlayMode"));
        GameHarness.waitState(5, 20000);
    }

    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray())
            GameHarness.press(c);
    }

    /**
     * Counts the pixels of one row equal to colour, from 0 to 132.
     */
    private static int count(int[] screen, int row, int colour) {
        int n = 0;
        for (int i = 0; i < 132; i++)
            if (screen[row * 132 + i] == colour)
                n++;
        return n;
    }

    private static int soundBit() throws Exception {
        // Not closed: the emulator hands out the game's own open store.
        return RecordStore.openRecordStore("CAESAR", false).getRecord(1)[1] & 4;
    }

    /** From state 5 into the city, then "save and quit" from the in-game menu to the settled title. */
    private static void toCityAndQuit() throws Exception {
        // Select from state 5 enters the city; the helper then waits for the title scroll and
        // skips it while titlePhase is positive.
        GameHarness.press(53);
        GameHarness.waitState(9, 20000);
        GameHarness.openGameMenu();
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 5);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 9);
        GameHarness.waitState(15, 20000);
        GameHarness.waitFor(() -> {
            if (GameHarness.getInt("titlePhase") > 0)
                GameHarness.press(53); // skips the scroll
            return GameHarness.getInt("titlePhase") == -1;
        }, 10000);
    }
}
