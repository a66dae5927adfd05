/*
 * Plays a level in real time: it enters the city, buys one A through the menus, then writes the
 * calendar statics on the game's own thread just short of a week boundary. It waits for the loop
 * to roll the month, run the economy and fire timed events. The helpers at the end are shared with
 * the other tests. cond builds polling conditions, onGame runs a step through Display.callSerially
 * and rethrows its failure on the test thread, and call reaches static GameCanvas methods by
 * reflection from the test thread itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** In a running level time passes, the month's economy runs, events show their boxes, sprites act. */
public class CityRunTest {
    @Test
    public void monthsPassWithEconomyEventsAndPopups() throws Exception {
        toCity();
        buildOneA();
        // The A's price has already come out of the money the level opens with, so the monthly
        // check further down starts from 2300.
        assertEquals(2300, GameHarness.getInt("money"));
        // Time runs by itself (a week is 3 s). Skip to the end of the year's last week, the 7th played.
        onGame(new Step() {
            public void run() throws Exception {
                // These writes go through onGame so the loop never reads a half-changed date in
                // the middle of one of its steps.
                GameHarness.set("currentWeek", 4);
                GameHarness.set("currentMonth", 12);
                GameHarness.set("weeksElapsed", 6);
                // With a week of 3000 ms, 2990 leaves about 10 ms. The next step rolls week 4 of
                // month 12 over, into week 1 of month 1 of the next year.
                GameHarness.set("tickAccumulator", 2990L);
                // Without an audio device the title tune never ends; end it as a device would.
                GameCanvas.instance.playerUpdate(null, "endOfMedia", null);
            }
        });
        // Week 1 coming back proves the rollover ran, and the month's economy with it.
        GameHarness.waitFor(cond("currentWeek", 1), 5000);
        assertEquals(1, GameHarness.getInt("currentMonth"));
        assertEquals(2, GameHarness.getInt("currentYear"));
        assertEquals(2299, GameHarness.getInt("money")); // the building's upkeep of 1
        assertEquals(45, GameHarness.getInt("morale")); // its +5 on the level's base of 40
        // The 8th week fires event-table track 6 (every 8 weeks): its message box, with its tune.
        GameHarness.waitFor(cond("pageTextId", 176), 5000);
        assertTrue((Boolean) GameHarness.get("textBoxOpen"));
        assertEquals("/s18", GameHarness.get("currentTrackName"));
        // The box is closed before the clock is moved again for the next event.
        GameHarness.closeMessages();

        // Week 19 fires track 12 (the store does not cover the city): a popup appears, then shows
        // again somewhere else.
        onGame(new Step() {
            public void run() throws Exception {
                // 18 weeks elapsed plus the 10 ms left gives the 19th week, the one track 12 waits
                // for.
                GameHarness.set("weeksElapsed", 18);
                GameHarness.set("tickAccumulator", 2990L);
            }
        });
        // popupRoundsLeft counts down while the popup repeats; at 6 it is showing, and its first
        // position is recorded here.
        GameHarness.waitFor(cond("popupRoundsLeft", 6), 5000);
        int x = GameHarness.getInt("popupX"), y = GameHarness.getInt("popupY");
        // The popup's message box must be closed before its rounds go on.
        GameHarness.waitFor(cond("pageTextId", 141), 5000);
        GameHarness.closeMessages();
        GameHarness.waitFor(cond("popupRoundsLeft", 4), 5000);
        // Only one coordinate needs to change between rounds 6 and 4 for the popup to count as
        // moved.
        assertTrue(x != GameHarness.getInt("popupX") || y != GameHarness.getInt("popupY"));
    }

    /** New game from the title to the city, its opening box closed and its keys taken. */
    static void toCity() throws Exception {
        GameHarness.toCity();
        GameHarness.waitFor(cond("messageQueueBusy", false), 5000); // keys reach the city once the queue is read
    }

    /** Through the city's choice menu (up: build) and the build panel, one A at the cursor. */
    static void buildOneA() throws Exception {
        // On the city, 53 opens the choice menu, 50 points at its up icon (build) and 53 picks it.
        GameHarness.press(53);
        GameHarness.press(50);
        GameHarness.press(53);
        GameHarness.waitFor(cond("infoPanelOpen", true), 5000);
        // Once the build panel is open, two more presses of 53 take the A and place it at the
        // cursor.
        GameHarness.press(53);
        GameHarness.press(53);
    }

    static GameHarness.Condition cond(final String field, final Object value) {
        return new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Object v = GameHarness.get(field);
                // Numbers are compared by long value, so cond("x", 6) matches a byte, short, int
                // or long field. Other values use equals, for example Boolean false.
                return v instanceof Number ? ((Number) v).longValue() == ((Number) value).longValue() : value.equals(v);
            }
        };
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs s on the game's own thread, between two steps of its loop. */
    static void onGame(final Step s) throws Exception {
        // done stays null until the step ends: "" marks success and a Throwable marks its failure,
        // so the wait below ends either way.
        final Object[] done = new Object[1];
        ((Display) GameHarness.get("display")).callSerially(new Runnable() {
            public void run() {
                try {
                    s.run();
                    done[0] = "";
                } catch (Throwable t) {
                    done[0] = t;
                }
            }
        });
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return done[0] != null;
            }
        }, 5000);
        // A failure on the display thread is rethrown here, so the test fails on its own thread
        // and not silently.
        if (done[0] instanceof Throwable)
            throw new AssertionError(done[0]);
    }

    /** Calls GameCanvas's static method of that name taking as many arguments. */
    static Object call(String name, Object... args) throws Exception {
        // Methods are matched by name and parameter count only. invoke unboxes the arguments, so a
        // Long reaches a long parameter, which GameHarness.call (ints only) cannot pass. The call
        // runs on the test thread, not between loop steps.
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }
}
