/*
 * Opens three screens from the city's choice menu and checks them: help paging and scrolling, the
 * stats screen's morale row, and the info panel on a newly built A. choose opens each screen by
 * its direction key. close presses -1, waits for the screen's flag to drop, and asserts the game
 * is back in state 9 with the choice menu shut.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the city, the stats screen, the info panel and help open, show their content and close. */
public class CityScreensTest {
    @Test
    public void statsInfoAndHelpOpenAndCloseBackToTheCity() throws Exception {
        CityRunTest.toCity();

        // Help (down, on open ground) pages with left and right, wrapping, and scrolls a long page.
        choose(56);
        GameHarness.waitFor(CityRunTest.cond("helpScreenOpen", true), 5000);
        // 54 moves forward from page 0 to page 1.
        GameHarness.press(54);
        assertEquals(1, GameHarness.getInt("helpPageIndex"));
        GameHarness.press(52);
        // Two presses of 52 go back through 0 and wrap to 8, so 8 is the last help page.
        GameHarness.press(52);
        assertEquals(8, GameHarness.getInt("helpPageIndex"));
        assertEquals(71, GameHarness.getInt("pageTextId"));
        // Text rows here are one line each: make the page 20 lines long, as a long text is.
        CityRunTest.onGame(new CityRunTest.Step() {
            public void run() throws Exception {
                // The line count and the key press are set together on the game thread, so the
                // next frames scroll over a 20-line page.
                GameHarness.set("pageLineCount", 20);
                GameCanvas.instance.keyPressed(56);
            }
        });
        GameHarness.frames(2);
        // The key is held for two frames, which gives one scroll step, so the cursor reads 1. The
        // press of 50 below brings it back to 0.
        GameCanvas.instance.keyReleased(56);
        assertEquals(1, GameHarness.getInt("scrollCursor"));
        GameHarness.press(50);
        assertEquals(0, GameHarness.getInt("scrollCursor"));
        close("helpScreenOpen");

        // Stats (choice menu, left) shows the city's figures: its morale row follows morale.
        choose(52);
        GameHarness.waitFor(CityRunTest.cond("statsScreenOpen", true), 5000);
        int[] before = GameHarness.frame();
        Object morale = GameHarness.get("morale");
        GameHarness.set("morale", 7);
        // The rectangle at 96,82, 32 by 12 pixels, holds the morale row. Any pixel changed there
        // after morale is set to 7 shows that the row is drawn from the live value.
        assertTrue(GameHarness.differs(before, GameHarness.frame(), 96, 82, 32, 12));
        GameHarness.set("morale", morale); // so that no low-morale event comes up later
        close("statsScreenOpen");

        // Info (up, on a building) shows the building under the cursor.
        CityRunTest.buildOneA();
        choose(50);
        GameHarness.waitFor(CityRunTest.cond("infoPanelOpen", true), 5000);
        assertTrue((Boolean) GameHarness.get("inspectingBuilding"));
        // Cell 64 of tileIndex is where buildOneA placed the A, so the panel's itemIndex must
        // match it.
        assertEquals(((byte[]) GameHarness.get("tileIndex"))[64], GameHarness.getInt("itemIndex"));
        assertEquals(201, GameHarness.getInt("pageTextId")); // A's text page
        close("infoPanelOpen");
    }

    /** Opens the city's choice menu and picks the icon in that direction. */
    private static void choose(int key) throws Exception {
        GameHarness.press(53);
        GameHarness.press(key);
        GameHarness.press(53);
    }

    private static void close(String flag) throws Exception {
        GameHarness.press(-1);
        GameHarness.waitFor(CityRunTest.cond(flag, false), 5000);
        // State 9 is the state toCity ends in, so closing a screen returns to the running city.
        assertEquals(9, GameCanvas.gameState);
        assertFalse((Boolean) GameHarness.get("choiceMenuOpen"));
    }
}
