/*
 * Checks the city's building rules by calling the game's methods and fields through GameHarness
 * after toCity. It covers placement validity and build-list pages, road tile joins, per-type
 * counters that demolition undoes, zone growth across economy updates, popup hits and blasts.
 * Results are read back as getTile ids or counter values, often joined into one string so that one
 * assertion compares several. Setup pushes tickAccumulator far negative so no week passes
 * mid-test. Tests put back the shared static counters they change.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rules under building in the city, called on the running game's state (level map in make_resources). */
public class BuildRulesTest {
    @Before
    public void city() throws Exception {
        GameHarness.toCity();
        GameHarness.set("tickAccumulator", -3600000L); // no week passes: no upkeep, no message
    }

    @Test
    public void placementRefusesBlockedCellsLockedItemsAndLimits() throws Exception {
        // /sb rows: 4 A 1x1, 5 B 2x2, 7 D 1x2.
        // B on ground; B's lower half on the road, one corner on special ground or the river; D's
        // lower cell on the road; A on special ground.
        assertEquals("true false false false false false", stand(5, 4, 4) + " " + stand(5, 4, 8) + " "
                + stand(5, 2, 15) + " " + stand(5, 16, 2) + " " + stand(7, 12, 8) + " " + stand(4, 4, 14));
        // Build list pages: 80 locked (C, tier 1), 81 at a limit (D once; 512 units), else 1 + 2 * col 6.
        assertEquals("80 false", page(6));
        assertEquals("207 true", page(7));
        // buildingCountByType is public and static on GameCanvas, so it is set directly and reset
        // at once; left set, it would hold the limit for every later test.
        GameCanvas.buildingCountByType[7] = 1;
        assertEquals("81 false", page(7));
        GameCanvas.buildingCountByType[7] = 0;
        int units = GameCanvas.unitTotal, money = GameHarness.getInt("money");
        // With unitTotal at 512 every item is at its limit, and a direct placeBuilding is refused
        // too, so the cell keeps ground tile 1.
        GameCanvas.unitTotal = 512;
        assertEquals("81 false", page(4));
        GameHarness.call("placeBuilding", 4, 2, 2);
        GameCanvas.unitTotal = units;
        assertEquals(1, tile(2, 2));
        // Money is not checked: a building costing more than there is still goes up.
        GameHarness.set("money", 100);
        GameHarness.call("placeBuilding", 4, 2, 2);
        assertEquals(64, tile(2, 2));
        assertEquals(-100, GameHarness.getInt("money"));
        GameHarness.set("money", money);
    }

    @Test
    public void roadPiecesJoinTheirNeighbours() throws Exception {
        // Each road call walks x, then y, and calls updateRoadPiece per cell, so pieces go down in
        // the drag order that the joins rely on.
        road(3, 4, 3, 6, 0);
        assertEquals("13 10 15", tiles(3, 4, 3, 6));
        road(4, 6, 4, 6, 0); // beside the foot: a corner
        assertEquals("9 12", tiles(3, 6, 4, 6));
        road(6, 5, 7, 5, 0);
        road(8, 5, 8, 5, 0); // an end extended becomes a straight piece
        assertEquals("14 11 12", tiles(6, 5, 8, 5));
        road(16, 12, 18, 12, 0); // over the river a bridge
        assertEquals("14 33 12", tiles(16, 12, 18, 12));
        road(10, 2, 11, 2, 1);
        road(9, 2, 9, 2, 0); // the level 1 end on the right of a new piece is joined too
        assertEquals("14 19 20", tiles(9, 2, 11, 2));
    }

    @Test
    public void eachKindCountsWhileItStandsAndDemolitionGivesItBack() throws Exception {
        // /sb row, cell, and the counter its effect kind (column 7) moves by its amount (make_resources SB).
        Object[][] kinds = { { 4, 0, 0, "moraleBonus", 5 }, { 5, 5, 12, "extraScore", 10 }, { 6, 1, 7, "energy", 5 },
                { 7, 8, 12, "killCount", -125 }, { 8, 3, 7, "monthlyCharge", 1200 }, { 9, 6, 7, "bonusB", 1200 },
                { 10, 8, 7, "monthlySupply", 40 }, { 18, 9, 7, "zoneTile23Count", 1 }, { 19, 10, 7, "zoneTile24Count", 1 },
                { 14, 11, 7, "morale", 10 }, { 15, 12, 7, "freeFlags", 3 } };
        int units = GameCanvas.unitTotal, money = GameHarness.getInt("money");
        // Each kind is placed and then removed on the same map, so every pass starts from the
        // counters the previous removal put back.
        for (Object[] k : kinds) {
            int row = (Integer) k[0], x = (Integer) k[1], y = (Integer) k[2], before = GameHarness.getInt((String) k[3]);
            int count = GameCanvas.buildingCountByType[row];
            GameHarness.call("placeBuilding", row, x, y);
            assertEquals(k[3] + "", before + (Integer) k[4], GameHarness.getInt((String) k[3]));
            if (row == 5 || row == 7) // the footprints of B (2x2) and D (1x2)
                assertEquals(row == 5 ? "65 -8 -2 -10" : "67 -8", row == 5 ? tiles(5, 12, 6, 13) : tiles(8, 12, 8, 13));
            // The expected money drops by column 4 of unitStats times 10 per placement. Removal
            // refunds nothing, so the total is compared once, after the loop.
            money -= ((byte[][]) GameHarness.get("unitStats"))[row][4] * 10;
            GameHarness.call("removeAt", x, y);
            assertEquals(k[3] + "", before, GameHarness.getInt((String) k[3]));
            // Removal must put back unitTotal and this type's count, and leave ground tile 1 on
            // the anchor cell.
            assertEquals(units + " " + count + " 1", GameCanvas.unitTotal + " " + GameCanvas.buildingCountByType[row] + " " + tile(x, y));
        }
        // Every footprint cell of B and D is back to 1, not only the anchor.
        assertEquals("1 1 1 1 1 1", tiles(5, 12, 6, 13) + " " + tiles(8, 12, 8, 13));
        assertEquals(money, GameHarness.getInt("money")); // nothing is paid back
        // The level's bridge: the river comes back and the road ends on either bank.
        GameHarness.call("removeAt", 17, 9);
        assertEquals("12 4 14", tiles(16, 9, 18, 9));
    }

    @Test
    public void zonesGrowIntoHousesAndAHouseDemolishedTakesItsZoneAway() throws Exception {
        GameHarness.call("placeBuilding", 10, 20, 6);
        GameHarness.call("placeBuilding", 10, 21, 6);
        int population = GameHarness.getInt("cityPopulation");
        // A month at morale 40 makes one zone a house (level 1, +15); at 60 it grows (level 2, +5)
        // and the other zone becomes a house.
        GameHarness.call("updateEconomy");
        // population + 15 is evaluated as a number before the string is joined, so the left side
        // reads as the new population followed by the two tile ids.
        assertEquals(population + 15 + " " + tiles(20, 6, 21, 6), GameHarness.getInt("cityPopulation") + " 49 48");
        GameHarness.set("baseHappiness", 60);
        GameHarness.call("updateEconomy");
        assertEquals(population + 35 + " " + tiles(20, 6, 21, 6), GameHarness.getInt("cityPopulation") + " 51 49");
        // Demolished, the level-2 house costs 15 cityPopulation, and its zone's capacity and income go.
        GameHarness.call("removeAt", 20, 6);
        assertEquals(population + 20, GameHarness.getInt("cityPopulation"));
        assertEquals("1 250 1 40", tile(20, 6) + " " + GameHarness.getInt("supplyCapacity") + " " + GameHarness.getInt("residentialZoneCount")
                + " " + GameHarness.getInt("monthlySupply"));
    }

    @Test
    public void thePopupHitsOnlySlotsThatStillHoldABuilding() throws Exception {
        // A building demolished leaves its slot's place and health behind; a road laid there since stays.
        GameHarness.call("placeBuilding", 4, 19, 7);
        // Taken before removal so the popup can be aimed at the slot the demolished building left.
        int slot = slotAt(19, 7);
        GameHarness.call("removeAt", 19, 7);
        road(19, 7, 19, 7, 0);
        GameHarness.set("popupTargetCells", new int[] { slot });
        GameHarness.set("popupTargetCount", 1);
        GameHarness.set("popupRoundsLeft", (byte) 1);
        // updatePopup runs on the game thread with dt 0. The assertion checks that the road laid
        // after demolition is still there once the last round ends.
        CityRunTest.onGame(() -> CityRunTest.call("updatePopup", 0L)); // the popup's last showing ends
        assertEquals(8, tile(19, 7));
    }

    @Test
    public void aBlastSetsOffTheBuildingItReachesOnTheMapsTopRowToo() throws Exception {
        // y 0 puts U on the map's top row, the edge this test is about.
        GameHarness.call("placeBuilding", 17, 5, 0); // U, which units can set off
        int slot = slotAt(5, 0);
        GameHarness.call("blastCell", 5, 0);
        assertEquals(1, ((byte[]) GameHarness.get("cellState"))[slot] & 1);
        // Removed again so the building does not stay in the shared game for the next test.
        GameHarness.call("removeAt", 5, 0);
    }

    /** The first building slot placed at (x, y). */
    private static int slotAt(int x, int y) throws Exception {
        byte[] xs = (byte[]) GameHarness.get("cellX"), ys = (byte[]) GameHarness.get("cellY");
        int slot = 0;
        // Scans from slot 0 until both coordinates match, so it needs a slot at (x, y). The lowest
        // matching slot wins.
        while (xs[slot] != x || ys[slot] != y)
            slot++;
        return slot;
    }

    /** Whether building type can stand with the placement cursor at (x, y). */
    private static boolean stand(int type, int x, int y) throws Exception {
        GameHarness.set("cursorX", x);
        GameHarness.set("cursorY", y);
        GameHarness.call("startPlacingBuilding", type);
        // startPlacingBuilding sets cursorCellValid for the cursor cell; setModeIdle then leaves
        // placement so the next call starts fresh.
        boolean can = (Boolean) GameHarness.get("cursorCellValid");
        GameHarness.call("setModeIdle");
        return can;
    }

    private static String page(int item) throws Exception {
        GameHarness.set("itemIndex", item);
        GameHarness.call("selectBuildItem", 0);
        // Returns the page text id and the selectable flag joined by a space, for example "80
        // false" for a locked item.
        return GameHarness.getInt("pageTextId") + " " + GameHarness.get("itemSelectable");
    }

    /** Lays road pieces from (x0, y0) to (x1, y1) in order, as a drag does. */
    private static void road(int x0, int y0, int x1, int y1, int level) throws Exception {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                GameHarness.call("updateRoadPiece", x, y, level);
    }

    static int tile(int x, int y) throws Exception {
        return ((Number) GameHarness.call("getTile", x, y)).intValue();
    }

    /** The tile ids of a rectangle, column by column. */
    private static String tiles(int x0, int y0, int x1, int y1) throws Exception {
        String s = "";
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                s += (s.isEmpty() ? "" : " ") + tile(x, y);
        return s;
    }
}
