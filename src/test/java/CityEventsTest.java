/*
 * Plays one long scenario. It places U, a landmark, a zone and D, then jumps the week counter to
 * chosen weeks so the shipped tracks fire their events. It checks each event's message and answers
 * through the choice menu. tickAccumulator is held far negative between jumps, so time moves only
 * through toWeek. A counting Random makes every random pick predictable. until closes any message
 * box that has been open over 1.5 seconds, so boxes that hold the game do not stall it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * The shipped tracks start the city's events (a unit moving out, units on a building, shots at
 * houses, the countdown), and the choice menu acts on the units with flags from a landmark.
 */
public class CityEventsTest {
    @Test
    public void tracksStartTheEventsAndFlagsActOnTheUnits() throws Exception {
        CityRunTest.toCity();
        CityRunTest.onGame(() -> {
            GameHarness.set("tickAccumulator", -3600000L); // no week passes until a skip
            // Each random pick tries the next slot, so a search over the slots meets every one.
            GameHarness.set("random", new Random() {
                int n;

                public int nextInt() {
                    return n++;
                }
            });
            place(17, 12, 10); // U, the building that spawns units, under the road and the cursor
            place(15, 2, 2); // the landmark: 3 flags, each handed back after use
            place(10, 5, 5); // a zone, which the month's end makes a house
            place(7, 8, 5); // D: kills 80 - 125, low enough for shots
        });
        assertEquals(3, GameHarness.getInt("freeFlags"));

        // The year turns (the mover's gate), and week 49 fires track 2: a unit moves out of U onto
        // the road, and the cursor goes to it with its message.
        CityRunTest.onGame(() -> {
            GameHarness.set("currentWeek", 4);
            GameHarness.set("currentMonth", 12);
        });
        toWeek(49);
        untilShown(138);
        // moveTargetCell holds the moving unit's target cell.
        assertEquals("12,9", lastCell());
        GameHarness.closeMessages();
        // Its choice menu offers the burst (menu state 8), which holds a flag until the unit is gone.
        GameHarness.press(53);
        // Key 5 opens the menu on the cursor's cell; key 2 then moves to the entry and key 5
        // confirms it.
        GameHarness.waitFor(CityRunTest.cond("menuState", 8), 5000);
        GameHarness.press(50);
        GameHarness.press(53);
        GameHarness.waitFor(() -> GameHarness.getInt("moveFxTimer") > 0, 5000);
        assertEquals(2, GameHarness.getInt("freeFlags"));
        // The unit's run is over once moveTargetCell reads -1,-1, and its flag must then be back.
        GameHarness.waitFor(() -> "-1,-1".equals(lastCell()), 15000);
        assertEquals("3 0", GameHarness.getInt("freeFlags") + " " + GameHarness.getInt("flagsInUse"));
        assertEquals(73, BuildRulesTest.tile(12, 10)); // no blast reached U

        // At cityPopulation 1200, week 71 fires track 10: units set U burning; a flag puts them out.
        GameHarness.set("cityPopulation", 1300);
        toWeek(71);
        untilShown(139);
        // Slot 0 is U, the first building placed, so bit 0 of its cellState shows the units'
        // effect.
        assertEquals(1, state(0) & 1);
        GameHarness.closeMessages();
        assertEquals("12,10", GameHarness.getInt("cursorX") + "," + GameHarness.getInt("cursorY"));
        GameHarness.press(53);
        GameHarness.waitFor(CityRunTest.cond("menuState", 7), 5000);
        GameHarness.press(50);
        GameHarness.press(53);
        // Bit 0x20 shows a flag acting on the slot; the state then returns to 0 and the flag is
        // freed.
        GameHarness.waitFor(() -> (state(0) & 0x20) != 0, 5000);
        assertEquals(2, GameHarness.getInt("freeFlags"));
        GameHarness.waitFor(() -> state(0) == 0, 15000);
        assertEquals("3 0 73", GameHarness.getInt("freeFlags") + " " + GameHarness.getInt("flagsInUse") + " " + BuildRulesTest.tile(12, 10));

        // Week 87 fires track 16: the countdown shakes the view, then one building in three loses 65.
        int health = health();
        toWeek(87);
        until(() -> GameHarness.getInt("shakeCountdown") != -1);
        int y = GameHarness.getInt("offsetY");
        // The shake must move offsetY by exactly 3 from where it stood when the countdown started.
        GameHarness.waitFor(() -> Math.abs(GameHarness.getInt("offsetY") - y) == 3, 2000);
        untilShown(140);
        GameHarness.closeMessages();
        GameHarness.waitFor(CityRunTest.cond("shakeCountdown", -1), 10000);
        assertEquals(health - 65, health());

        // Week 89 ends a month that finds more people than the zones hold, and fires track 14: a
        // shot at the house (the zone grown at the year's end) ends it.
        assertEquals(2, state(2) & 2);
        GameHarness.set("currentWeek", 4);
        toWeek(89);
        untilShown(142);
        assertEquals(4, state(2) & 4);
        GameHarness.closeMessages();
        GameHarness.waitFor(() -> BuildRulesTest.tile(5, 5) == 1, 10000);
        // Capacity, zone count and supply all go to 0 once the shot house is gone.
        assertEquals("0 0 0", GameHarness.getInt("supplyCapacity") + " " + GameHarness.getInt("residentialZoneCount") + " " + GameHarness.getInt("monthlySupply"));
    }

    private static void place(int row, int x, int y) throws Exception {
        CityRunTest.call("placeBuilding", row, x, y);
    }

    /** Skips to the end of week w - 1, lets week w begin (its tracks are checked next), and stops the clock. */
    private static void toWeek(int w) throws Exception {
        CityRunTest.onGame(() -> {
            // Both writes happen on the game thread, so the loop cannot step between them.
            GameHarness.set("weeksElapsed", w - 1);
            GameHarness.set("tickAccumulator", 2990L);
        });
        GameHarness.waitFor(CityRunTest.cond("weeksElapsed", w), 5000);
        CityRunTest.onGame(() -> GameHarness.set("tickAccumulator", -3600000L));
    }

    /** Closes the message boxes that come up (they hold the game) until c holds. */
    private static void until(GameHarness.Condition c) throws Exception {
        GameHarness.waitFor(() -> {
            if (c.holds())
                return true;
            // Only boxes open longer than 1500 ms are pressed, which gives each box time to come
            // up before key 5 closes it.
            if ((Boolean) GameHarness.get("textBoxOpen") && GameHarness.getInt("textBoxOpenTime") > 1500)
                GameHarness.press(53);
            return false;
        }, 10000);
    }

    /** Until the message box showing text row r is open. */
    private static void untilShown(int r) throws Exception {
        until(() -> (Boolean) GameHarness.get("textBoxOpen") && GameHarness.getInt("pageTextId") == r);
    }

    private static int health() throws Exception {
        int sum = 0;
        // Each byte is added as a signed value.
        for (byte h : (byte[]) GameHarness.get("cellHealth"))
            sum += h;
        return sum;
    }

    private static int state(int slot) throws Exception {
        return ((byte[]) GameHarness.get("cellState"))[slot];
    }

    private static String lastCell() throws Exception {
        byte[] c = (byte[]) GameHarness.get("moveTargetCell");
        return c[0] + "," + c[1];
    }
}
