/*
 * Drives the running game with key presses through its first city screens. It covers a new game
 * loading into the city, cursor movement with scrolling, placing a building, dragging a road, and
 * demolition. Tests run in name order, t1 to t5, because only t1 starts the game from the title
 * menu; the rest each go back to the city with toCity. Pixel checks paint frames into off-screen
 * 132x176 images between game steps and compare colours at cell centres worked out from the
 * 16-pixel grid and the scroll offsets. Key codes 50, 52, 53, 54 and 56 are the number keys 2, 4,
 * 5, 6 and 8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game loads the city; in it the player moves, builds, drags roads and demolishes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityBuildTest {
    @Test
    public void t1NewGameLoadsTheCityWithItsOpeningMessage() throws Exception {
        GameHarness.toTitleMenu();
        // The key is held by hand here: the load is one long step that press() would wait out.
        GameCanvas.instance.keyPressed(53);
        TreeSet<Integer> bar = new TreeSet<Integer>();
        long end = System.currentTimeMillis() + 30000;
        int state;
        // Polls until state 5, releasing the key once the state is no longer 15 and collecting
        // blinkTimer values while in state 4. After 30 seconds it gives up, and the bar-size
        // assertion then fails.
        while ((state = GameHarness.getInt("gameState")) != 5 && System.currentTimeMillis() < end) {
            if (state != 15)
                GameCanvas.instance.keyReleased(53);
            if (state == 4)
                bar.add(GameHarness.getInt("blinkTimer"));
            Thread.sleep(1);
        }
        assertTrue("loading bar steps " + bar, bar.size() >= 3);
        // The loading screen waits with the runner at the end of its bar.
        int[] px = GameHarness.frame();
        // blinkTimer plus 3 gives the runner's x on pixel row 157, which is compared with x 60 on
        // the same row.
        int runner = GameHarness.getInt("blinkTimer") + 3;
        assertTrue(px[157 * 132 + runner] != px[157 * 132 + 60]);

        GameHarness.press(53);
        GameHarness.waitState(9, 10000);
        GameHarness.waitFor(busy(false), 5000); // the opening message box has slid in
        int[] boxed = fullFrame();
        // Tiles: two ground cells alike, the road row unlike them; the status bar above the map.
        assertEquals(boxed[at(10, 8)], boxed[at(11, 8)]);
        assertTrue(boxed[at(10, 9)] != boxed[at(10, 8)]);
        assertTrue(boxed[5 * 132 + 100] != boxed[11 * 132 + 100]);

        GameHarness.closeMessages();
        int[] open = fullFrame();
        // Closing the messages must change pixel (66, 148).
        assertTrue(open[148 * 132 + 66] != boxed[148 * 132 + 66]);
        // The cursor's corner covers the top left of its cell, not of the cell beside it.
        int bx = GameHarness.getInt("cursorScreenX") + 1, by = GameHarness.getInt("cursorScreenY") + 1;
        assertTrue(open[by * 132 + bx] != open[by * 132 + bx - 16]);
    }

    @Test
    public void t2CursorMovesAndTheMapScrollsAtTheEdges() throws Exception {
        city();
        moveTo(12, 10);
        int ox = GameHarness.getInt("offsetX"), oy = GameHarness.getInt("offsetY");
        // Each step moves right and down once. The expected offsets fall by 48 after three steps,
        // 16 pixels per cell, so the view scrolls with every step here.
        for (int i = 1; i <= 3; i++) {
            key(54);
            key(56);
            assertEquals(12 + i, GameHarness.getInt("cursorX"));
            assertEquals(10 + i, GameHarness.getInt("cursorY"));
            // The cursor box stays 16 pixels inside the 132x154 view below the status bar.
            assertTrue(GameHarness.getInt("cursorScreenX") <= 132 - 32);
            assertTrue(GameHarness.getInt("cursorScreenY") <= 12 + 154 - 32);
        }
        assertEquals(ox - 48, GameHarness.getInt("offsetX"));
        assertEquals(oy - 48, GameHarness.getInt("offsetY"));
        // Back left and up past the view's other edges.
        key(52, 6);
        key(50, 8);
        assertEquals("9,5", GameHarness.getInt("cursorX") + "," + GameHarness.getInt("cursorY"));
        assertEquals(16 + "," + (12 + 16), GameHarness.getInt("cursorScreenX") + "," + GameHarness.getInt("cursorScreenY"));
    }

    @Test
    public void t3ChosenBuildingIsPlacedAtTheCursor() throws Exception {
        city();
        moveTo(12, 11);
        int money = GameHarness.getInt("money"), units = GameHarness.getInt("unitTotal");
        int[] before = fullFrame();
        // Opens the list at item 4. The first key 5 picks it and enters cursor mode 1; the second
        // places it.
        openBuildList(4);
        key(53);
        assertEquals(1, GameHarness.getInt("cursorMode"));
        key(53);
        assertEquals(64, tile(12, 11));
        assertEquals(money - 200, GameHarness.getInt("money"));
        assertEquals(units + 1, GameHarness.getInt("unitTotal"));
        assertEquals(1, GameCanvas.buildingCountByType[4]);
        assertTrue(fullFrame()[at(12, 11)] != before[at(12, 11)]);

        // Another one is refused on the cell the first stands on.
        key(56);
        openBuildList(4);
        key(53);
        key(50);
        assertFalse((Boolean) GameHarness.get("cursorCellValid"));
        key(53);
        assertEquals(units + 1, GameHarness.getInt("unitTotal"));
        assertEquals(money - 200, GameHarness.getInt("money"));
        // Key code -1 leaves placement and returns to cursor mode 0.
        key(-1);
        assertEquals(0, GameHarness.getInt("cursorMode"));
    }

    @Test
    public void t4RoadIsDraggedFromAnchorToCursor() throws Exception {
        city();
        moveTo(12, 13);
        int money = GameHarness.getInt("money");
        openBuildList(1);
        key(53);
        key(53);
        // Picking the road item and confirming enters mode 3, a drag anchored at (12,13).
        assertEquals(3, GameHarness.getInt("cursorMode"));
        // The drag's arrows jitter out and back in: the redraw round the cursor takes back all they left.
        int[][] jitter = jitterFrames();
        // Jitter paints laid over one image must match a full repaint, so the arrows leave no
        // pixels behind.
        assertArrayEquals(jitter[1], jitter[0]);
        // Three steps left take the drag to x 9. Confirming lays the four pieces from 9 to 12 at
        // 10 each, 40 in all.
        key(52, 3);
        key(53);
        assertEquals("14 11 11 12", tiles(9, 12, 13));
        assertEquals(money - 40, GameHarness.getInt("money"));
        key(-1);
        assertEquals(0, GameHarness.getInt("cursorMode"));
    }

    @Test
    public void t5DemolitionPutsTheGroundBack() throws Exception {
        city();
        GameHarness.call("placeBuilding", 5, 14, 11); // a 2x2 building B
        assertEquals(65, tile(14, 11));
        int money = GameHarness.getInt("money"), units = GameHarness.getInt("unitTotal");
        moveTo(14, 11);
        demolish();
        // Both rows of B's 2x2 footprint go back to ground tile 1. Units drop by one and money is
        // unchanged, because nothing is refunded.
        assertEquals("1 1", tiles(14, 15, 11));
        assertEquals("1 1", tiles(14, 15, 12));
        assertEquals(units - 1, GameHarness.getInt("unitTotal"));
        assertEquals(money, GameHarness.getInt("money"));

        // A road piece: its neighbours become ends.
        moveTo(12, 9);
        demolish();
        assertEquals("12 1 14", tiles(11, 13, 9));
    }

    // ---------------------------------------------------------------- helpers

    private static void demolish() throws Exception {
        key(53);
        // Key 5 opens the choice menu on the cursor cell, key 8 moves to the second entry, and key
        // 5 confirms; the helper then waits for the menu to close.
        assertTrue((Boolean) GameHarness.get("choiceMenuOpen"));
        key(56);
        key(53);
        GameHarness.waitFor(busy(true), 5000);
    }

    /** Opens the build list from the choice menu and turns its pages until the item shows. */
    private static void openBuildList(int item) throws Exception {
        key(53);
        // Key 2 moves up in the choice menu before the confirm that opens the info panel with the
        // build list.
        key(50);
        key(53);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) GameHarness.get("infoPanelOpen");
            }
        }, 5000);
        // At most six page turns with key 6; the assertion below catches an item that was never
        // reached.
        for (int i = 0; i < 6 && GameHarness.getInt("itemIndex") != item; i++)
            key(54);
        assertEquals(item, GameHarness.getInt("itemIndex"));
    }

    /** In the city, with the weeks held back so that no upkeep or message comes in between. */
    private static void city() throws Exception {
        GameHarness.toCity();
        GameHarness.set("tickAccumulator", -3600000L);
    }

    /**
     * Two more frames after the release let the loop see the key up, or it takes the next press
     * of the same key for the same hold.
     */
    private static void key(int code) throws Exception {
        GameHarness.press(code);
        GameHarness.frames(2);
    }

    private static void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++)
            key(code);
    }

    private static void moveTo(int x, int y) throws Exception {
        // Rows first, then columns, each capped at 40 steps so that a blocked cursor fails the
        // assertion instead of looping.
        for (int i = 0; i < 40 && GameHarness.getInt("cursorY") != y; i++)
            key(GameHarness.getInt("cursorY") < y ? 56 : 50);
        for (int i = 0; i < 40 && GameHarness.getInt("cursorX") != x; i++)
            key(GameHarness.getInt("cursorX") < x ? 54 : 52);
        assertEquals(x + "," + y, GameHarness.getInt("cursorX") + "," + GameHarness.getInt("cursorY"));
    }

    /** Until the choice menu is closed (idle) or while a box is sliding in (not idle). */
    private static GameHarness.Condition busy(final boolean menuClosed) {
        return new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // busy(true) holds once choiceMenuOpen is false; busy(false) holds once
                // textBoxSlideDone is true.
                return menuClosed ? !(Boolean) GameHarness.get("choiceMenuOpen") : (Boolean) GameHarness.get("textBoxSlideDone");
            }
        };
    }

    private static int at(int x, int y) throws Exception {
        // Screen index of cell (x, y)'s centre: 16-pixel cells shifted by the scroll offsets, plus
        // 12 for the status bar and 8 to the centre, in 132-pixel rows. Example: cell (10,8) with
        // offsets -64 and -32 lands at x 104, y 116.
        return (y * 16 + GameHarness.getInt("offsetY") + 12 + 8) * 132 + x * 16 + GameHarness.getInt("offsetX") + 8;
    }

    private static int tile(int x, int y) throws Exception {
        return ((Number) GameHarness.call("getTile", x, y)).intValue();
    }

    private static String tiles(int x0, int x1, int y) throws Exception {
        String s = "";
        for (int x = x0; x <= x1; x++)
            s += (x > x0 ? " " : "") + tile(x, y);
        return s;
    }

    /**
     * Paints the cursor jittered out (elapsedTime 450) and then in (100) over one image, as the
     * screen sees them, and returns it with a full frame painted at the second time.
     */
    private static int[][] jitterFrames() throws Exception {
        final Image screen = Image.createImage(132, 176), full = Image.createImage(132, 176);
        final int[][] rgb = new int[2][132 * 176];
        GameHarness.betweenSteps(new Runnable() {
            public void run() {
                try {
                    // Only the first paint marks the whole screen. The paint at elapsedTime 100
                    // redraws only what the game marks itself, so any leftovers from the 450
                    // jitter show up against full.
                    GameCanvas.addClipRect(0, 0, 132, 176);
                    GameHarness.set("elapsedTime", 450L);
                    GameCanvas.instance.paint(screen.getGraphics());
                    GameHarness.set("elapsedTime", 100L);
                    GameCanvas.instance.paint(screen.getGraphics());
                } catch (Exception e) {
                    // Wrapped because Runnable.run cannot throw the checked exceptions of
                    // GameHarness.set.
                    throw new RuntimeException(e);
                }
                GameCanvas.addClipRect(0, 0, 132, 176);
                GameCanvas.instance.paint(full.getGraphics());
                screen.getRGB(rgb[0], 0, 132, 0, 0, 132, 176);
                full.getRGB(rgb[1], 0, 132, 0, 0, 132, 176);
            }
        });
        return rgb;
    }

    /** Paints one frame with the whole screen marked for redrawing, as after a full redraw. */
    private static int[] fullFrame() throws Exception {
        final Image img = Image.createImage(132, 176);
        final int[] rgb = new int[132 * 176];
        // The paint runs inside betweenSteps, so it happens between two steps of the game loop.
        GameHarness.betweenSteps(new Runnable() {
            public void run() {
                GameCanvas.addClipRect(0, 0, 132, 176);
                GameCanvas.instance.paint(img.getGraphics());
                img.getRGB(rgb, 0, 132, 0, 0, 132, 176);
            }
        });
        return rgb;
    }
}
