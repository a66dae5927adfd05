/*
 * Walks one city through the route map. It records the city's back buffer, opens the map (state
 * 10), checks what is drawn and how the party selection moves, and curses party 3. It then returns
 * and requires the city to be drawn back pixel for pixel, advances the calendar to see the curse
 * count down, and finally buys a flag and stakes it on party 4. It leans on CityRunTest for
 * entering the city and for conditions, and it indexes every frame as rows 132 pixels wide.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The route map opens from the city; a party is picked and acted on; back redraws the city. */
public class RouteMapTest {
    @Test
    public void routeMapPicksAPartyCursesItAndReturnsToTheCity() throws Exception {
        // The city's back buffer is taken before the map opens, so that the map's return can be
        // compared against it exactly.
        CityRunTest.toCity();
        int[] city = backBuffer();
        // The emulator reports an exception thrown in paint on System.err, and goes on.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // An autoflushing stream catches what paint prints. The finally block restores System.err
        // even when useRouteMap throws, so later tests still report errors.
        System.setErr(new PrintStream(err, true));
        try {
            useRouteMap();
        } finally {
            System.setErr(stderr);
        }
        // The captured text doubles as the failure message, so a failure shows the exception
        // trace.
        assertFalse(err.toString(), err.toString().contains("Exception"));

        // Back: the city, its view drawn again over the route map, then the curse's message.
        GameHarness.press(-1);
        GameHarness.waitState(9, 5000);
        // Equal arrays mean the route map left no pixel of its own in the city's buffer.
        assertArrayEquals(city, backBuffer());
        GameHarness.waitFor(CityRunTest.cond("pageTextId", 155), 5000);
        GameHarness.closeMessages();
        // A month on, the curse has one tick less.
        CityRunTest.onGame(new CityRunTest.Step() {
            public void run() throws Exception {
                GameHarness.set("currentWeek", 4);
                GameHarness.set("tickAccumulator", 2990L);
            }
        });
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((int[]) GameHarness.get("curseTimers"))[2] == 11;
            }
        }, 5000);

        // A flag bought for 500 in the info panel of the flag seller (built at the cursor) is staked
        // on party 4: its amount is raised to the one flag there is and confirmed.
        GameHarness.call("placeBuilding", 16, GameHarness.getInt("cursorX"), GameHarness.getInt("cursorY"));
        GameHarness.call("updateView"); // the cursor reads its cell again, as after a move
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("choiceMenuOpen"));
        GameHarness.pressUntil(50, () -> GameHarness.getInt("dpadSelected") == 1);
        GameHarness.press(53);
        GameHarness.waitFor(() -> (Boolean) GameHarness.get("canBuyFlag"), 5000);
        // Money is read only once the flag can be bought, so the drop of 500 counts this single
        // purchase.
        int money = GameHarness.getInt("money");
        GameHarness.pressUntil(53, () -> GameHarness.getInt("freeFlags") == 1);
        assertEquals(money - 500, GameHarness.getInt("money"));
        // Back is pressed first to close the info panel and then to leave the city for the route
        // map (state 10).
        GameHarness.pressUntil(-1, () -> !(Boolean) GameHarness.get("infoPanelOpen"));
        GameHarness.pressUntil(-1, () -> GameCanvas.gameState == 10);
        // Next is pressed until order index 3, which is the fourth party.
        GameHarness.pressUntil(54, () -> GameHarness.getInt("currentOrderIndex") == 3);
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("choiceMenuOpen"));
        // Now that a free flag exists, menu 2 is left with right rather than up, and menu 5
        // follows.
        choose(50, 2);
        choose(54, 5);
        GameHarness.waitFor(confirmOnRight(), 5000);
        GameHarness.press(50);
        // Select is repeated until enemyCount reads 1, then right moves to confirm and select
        // stakes the flag, leaving no free flags.
        GameHarness.pressUntil(53, () -> GameHarness.getInt("enemyCount") == 1);
        GameHarness.press(54);
        GameHarness.pressUntil(53, () -> GameHarness.getInt("freeFlags") == 0);
        // The three values are joined into one string so that a single assertion reports all of
        // them: 1 staked flag, moveTimers 3 and status bit 2 set.
        assertEquals("1 3 2", ((int[]) GameHarness.get("stakedFlags"))[3] + " " + ((int[]) GameHarness.get("moveTimers"))[3]
                + " " + (((byte[]) GameHarness.get("statusFlags"))[3] & 2));
    }

    /**
     * Back from the city opens the route map, and the helper waits for its state 10.
     */
    private static void useRouteMap() throws Exception {
        GameHarness.press(-1);
        GameHarness.waitState(10, 5000);

        // DM drawn: location 3's cross, the path from 2 to 5, the home's highlight and the marker
        // of party 2 (flag 0x40), each unlike the plain ground at (120, 100).
        int[] f = GameHarness.frame();
        // The ground sample sits at index 100 * 132 + 120 = 13320, which is x 120 on row 100.
        int ground = f[100 * 132 + 120];
        // Each probe passes if any pixel in its box differs from the ground; the (102, 90) probe
        // is a strip 8 pixels wide.
        assertTrue(other(f, ground, 64, 88, 1, 1) && other(f, ground, 102, 90, 8, 1));
        assertTrue(other(f, ground, 26, 44, 1, 1) && other(f, ground, 105, 37, 1, 1));

        // Previous and next wrap round the five parties; the status bar names the one selected.
        GameHarness.press(52);
        assertEquals(4, GameHarness.getInt("currentOrderIndex"));
        GameHarness.press(54, 2);
        f = GameHarness.frame();
        GameHarness.press(54);
        assertEquals(2, GameHarness.getInt("currentOrderIndex"));
        assertTrue(GameHarness.differs(f, GameHarness.frame(), 100, 167, 32, 9));

        // Pick party 3: its choice menu offers no stake (no flags to stake); up, then up again
        // (curse), then confirm with right: 500 is paid and the curse's 12 ticks start.
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("choiceMenuOpen"));
        choose(50, 2);
        // An empty right slot in menu 2 means that no stake is offered while there are no flags.
        assertNull(((Image[]) GameHarness.get("buttonIcons"))[2]);
        choose(50, 4);
        // Text 176 is the page that menu 4 shows for the curse.
        assertEquals(176, GameHarness.getInt("pageTextId"));
        GameHarness.waitFor(confirmOnRight(), 5000);
        // Right, then select, confirms. Money settling at 2000 shows the 500 paid, and status bit
        // 8 together with curseTimers 12 shows the curse started.
        GameHarness.press(54);
        GameHarness.press(53);
        GameHarness.waitFor(CityRunTest.cond("money", 2000), 5000);
        assertEquals(8, ((byte[]) GameHarness.get("statusFlags"))[2] & 8);
        assertEquals(12, ((int[]) GameHarness.get("curseTimers"))[2]);
    }

    /**
     * Presses the key, then select, and waits until mapMenuState reaches the expected menu.
     */
    private static void choose(int key, int nextMenu) throws Exception {
        GameHarness.press(key);
        GameHarness.press(53);
        GameHarness.waitFor(CityRunTest.cond("mapMenuState", nextMenu), 5000);
    }

    /** The confirm icon on the right, the option that acts; the cancel icon on the left, which goes back. */
    private static GameHarness.Condition confirmOnRight() {
        // Images are compared by identity, so the slots must hold the very confirm and cancel icon
        // objects.
        return () -> ((Image[]) GameHarness.get("buttonIcons"))[2] == GameHarness.get("confirmIcon")
                && ((Image[]) GameHarness.get("buttonIcons"))[0] == GameHarness.get("cancelIcon");
    }

    /**
     * Copies every pixel of the back buffer as ARGB ints. The scan length equals the width, so
     * rows are packed with no gap.
     */
    private static int[] backBuffer() throws Exception {
        Image b = (Image) GameHarness.get("backBuffer");
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getRGB(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /**
     * Returns true at the first pixel in the w × h box that differs from colour, and false when
     * all pixels match or the box is empty. The row width of 132 is fixed.
     */
    private static boolean other(int[] f, int colour, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (f[j * 132 + i] != colour)
                    return true;
        return false;
    }
}
