/*
 * Checks the rules a month's update and the route map rest on, directly on a level loaded once.
 * The level waits in state 5, where nothing advances, so statics can be written and the rule
 * methods invoked by reflection on the test thread without the loop interfering. Each case sets
 * only the fields its rule reads and relies on values left by earlier lines of the same test.
 * Per-party arrays are indexed by party, and clearParties zeroes them before each party test so
 * that no earlier test leaks timers or flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a month's update and the route map's actions rest on, called on a loaded level. */
public class EconomyRulesTest {
    /** In state 5 ("press a key") the level is loaded and nothing in it moves. */
    @BeforeClass
    public static void loadLevel() throws Exception {
        GameHarness.toTitleMenu();
        // 53 on the title menu starts a new game; the level load can take up to 30 s.
        GameHarness.press(53);
        GameHarness.waitState(5, 30000);
    }

    @Test
    public void monthlyEconomy() throws Exception {
        // Upkeep alone: a deficit deepens by the buildings' upkeep.
        set("money", 100, "monthlyUpkeep", 150, "monthlySupply", 0, "storedSupply", 0, "cityPopulation", 0, "storedCharge", 0,
                "monthlyCharge", 0, "bonusB", 0, "moraleBonus", 0, "monthsElapsed", 0, "moraleDecayMonth", 36, "baseHappiness", 40);
        // money 100 - upkeep 150 = -50. Morale stays at the base of 40, because 0 months elapsed
        // is below moraleDecayMonth 36 and the bonus is 0.
        call("updateEconomy");
        assertEquals(-50, get("money"));
        assertEquals(40, get("morale"));
        // Supply 40, population 32: 32 is paid at 10/16, the rest is kept up to the store (5).
        set("money", 0, "monthlyUpkeep", 0, "monthlySupply", 40, "cityPopulation", 32, "supplyCapacity", 5);
        // 32 people × 10/16 = 20 money. The surplus is 40 - 32 = 8, which is clipped to the
        // capacity of 5, so overflow is set and shortage is not.
        call("updateEconomy");
        assertEquals(20, get("money"));
        assertEquals(5, get("storedSupply"));
        assertTrue((Boolean) GameHarness.get("supplyOverflow") && !(Boolean) GameHarness.get("supplyShortage"));
        // Money stops at 99999; morale falls 6 a month past moraleDecayMonth months, not below 0.
        set("money", 99990, "storedSupply", 0, "monthsElapsed", 40);
        // 99990 + 20 = 100010, which is cut to 99999. Morale is 40 - 6 × (40 - 36) = 16.
        call("updateEconomy");
        assertEquals(99999, get("money"));
        assertEquals(16, get("morale"));
        set("monthsElapsed", 50);
        call("updateEconomy");
        // 50 - 36 = 14 months × 6 = 84, which is more than the base of 40, so morale stops at 0.
        assertEquals(0, get("morale"));
    }

    @Test
    public void eventConditions() throws Exception {
        set("money", -251);
        // -250 is the boundary: only money below it counts.
        assertTrue(is("isIncomeNegative"));
        set("money", -250);
        assertFalse(is("isIncomeNegative"));
        // A severe deficit: 32 weeks below -3000; recovering restarts the count.
        set("money", -3001, "deficitStartWeek", -1, "weeksElapsed", 10);
        // This first check with deficitStartWeek at -1 starts the count, so the order of these
        // calls matters.
        assertFalse(is("isSevereDeficit"));
        set("weeksElapsed", 41);
        // By week 41 the deficit has run 31 weeks, one short.
        assertFalse(is("isSevereDeficit"));
        set("weeksElapsed", 42);
        // At week 42 it reaches the 32 weeks.
        assertTrue(is("isSevereDeficit"));
        set("money", -3000);
        // -3000 is not below -3000, so the check fails and resets the start week, as the next line
        // confirms.
        assertFalse(is("isSevereDeficit"));
        assertEquals(-1, get("deficitStartWeek"));
        // Low food: food under 35, from tier 1 on.
        set("energy", 20, "energyBonus", 14, "highestTier", 1);
        // Food is 20 + 14 = 34, under 35.
        assertTrue(is("isFoodLow"));
        set("highestTier", 0);
        assertFalse(is("isFoodLow"));
        set("highestTier", 1, "energyBonus", 15);
        // 20 + 15 = 35 is no longer under 35.
        assertFalse(is("isFoodLow"));
        // Rebellion risk: over 15 buildings with roads 12% or less of them all.
        set("unitTotal", 16, "roadCount", 2);
        // 2 roads among 16 buildings pass the 12% rule; 3 roads among 16 do not.
        assertTrue(is("isRebellionRisk"));
        set("roadCount", 3);
        assertFalse(is("isRebellionRisk"));
        set("morale", 38);
        assertTrue(is("isMoraleLow"));
        // Population sets the tier; the tier's unlocks stay when it falls.
        set("cityPopulation", 351, "highestTier", 0);
        // 351 people reach tier 1.
        call("updatePopulationTier");
        assertEquals(1, get("populationTier"));
        set("cityPopulation", 4001);
        call("updatePopulationTier");
        // 4001 people reach the top tier used here, with a flag limit of 22; highestTier records
        // 4.
        assertEquals(22, get("flagLimit"));
        set("cityPopulation", 0);
        call("updatePopulationTier");
        assertEquals(0, get("populationTier"));
        // The tier drops back to 0, but highestTier keeps 4, so unlocks already earned stay.
        assertEquals(4, get("highestTier"));
        // The scheduled event fires in its week and moves on by its step.
        set("nextEventWeek", 52, "eventIntervalWeeks", 52, "weeksElapsed", 52);
        // Week 52 matches nextEventWeek, so the event fires and the check itself moves the
        // schedule on, 52 + 52 = 104; asking again in the same week would not fire.
        assertTrue(is("isScheduledEvent"));
        assertEquals(104, get("nextEventWeek"));
        // A ready track in its week queues its message (track 1: every 4 weeks, row 171).
        set("money", -300, "weeksElapsed", 3, "canPlayTrack", true, "nextTrackIndex", 1);
        // Money at -300 satisfies isIncomeNegative. The 0L goes through CityRunTest.call, because
        // GameHarness.call only passes ints.
        call("updateTracks", 0L);
        assertTrue(Arrays.toString((int[]) GameHarness.get("queueArgs")).contains("171"));
    }

    @Test
    public void partyActions() throws Exception {
        clearParties();
        // Curse, from its confirm box: right (option 2) pays 500 for 12 ticks; left goes back.
        set("currentOrderIndex", 2, "selectedLocation", 2, "money", 2500, "mapMenuState", (byte) 4);
        // Option 0 in menu state 4 backs out to state 2 and charges nothing.
        call("handleAction", 0);
        assertEquals(2, get("mapMenuState"));
        assertEquals(2500, get("money"));
        set("mapMenuState", (byte) 4);
        call("handleAction", 2);
        // 2500 - 500 = 2000, and party index 2 gets status 8 with 12 curse ticks.
        assertEquals(2000, get("money"));
        assertEquals(8, flags()[2]);
        assertEquals(12, ints("curseTimers")[2]);
        // Guard: pays the party's cost (500 here) for 18 ticks.
        set("mapMenuState", (byte) 9);
        call("handleAction", 2);
        // 2000 - 500 = 1500.
        assertEquals(1500, get("money"));
        assertEquals(18, ints("guardTimers")[2]);
        // Stake: nothing is staked at 0; the amount stays within 0 and the flags held.
        set("freeFlags", 3, "enemyCount", 0, "mapMenuState", (byte) 5);
        // With enemyCount 0 the confirm stakes nothing, so freeFlags stays 3.
        call("handleAction", 2);
        assertEquals(3, get("freeFlags"));
        set("mapMenuState", (byte) 5);
        // With 1 raising and 3 lowering within 0..3: four 1s give 1, 2, 3, 3; four 3s give 2, 1,
        // 0, 0; two 1s give 1, 2.
        for (int option : new int[] { 1, 1, 1, 1, 3, 3, 3, 3, 1, 1 })
            call("handleAction", option);
        assertEquals(2, get("enemyCount"));
        call("handleAction", 2);
        // Staking 2 of 3 flags leaves 1, and the stake's tick count starts at 3.
        assertEquals(1, get("freeFlags"));
        assertEquals(2, ints("stakedFlags")[2]);
        assertEquals(3, ints("moveTimers")[2]);
        // Refused: with no flags left the stake is not offered, and its option does nothing.
        set("freeFlags", 0, "mapMenuState", (byte) 2, "choiceMenuOpen", true);
        // freeFlags 0 empties icon slot 2, and picking that option leaves the menu in state 2.
        call("updateButtons");
        assertNull(((Image[]) GameHarness.get("buttonIcons"))[2]);
        call("selectOption", 2);
        assertEquals(2, get("mapMenuState"));
    }

    @Test
    public void partyTimers() throws Exception {
        clearParties();
        // A stunned, guarded party's monthly amount (-50) moves 20 toward 0, whichever is selected.
        flags()[3] = 1;
        // Status 1 with 5 stun ticks on party index 3, whose monthly amount is -50.
        ints("stunTimers")[3] = 5;
        ((short[]) GameHarness.get("attackPower"))[3] = -50;
        ((byte[]) GameHarness.get("guarded"))[3] = 1;
        ints("guardTimers")[3] = 18;
        set("currentOrderIndex", 0, "money", 0);
        call("updateTimers");
        // money 0 + (-50 + 20) = -30. currentOrderIndex 0 shows that the selected party does not
        // matter.
        assertEquals(-30, get("money"));
        // A stake of 2 over skill 1 at morale 50 is won after 3 ticks: bit 0x40 and 6 ticks of
        // morale; the winner's guard ends, the selected party's stays.
        clearParties();
        set("morale", 50, "currentOrderIndex", 0);
        ((byte[]) GameHarness.get("guarded"))[0] = 1;
        ((byte[]) GameHarness.get("guarded"))[2] = 1;
        // All guard timers are 18, so no guard runs out by itself in the 3 ticks below.
        Arrays.fill(ints("guardTimers"), 18);
        flags()[2] = 2;
        ints("stakedFlags")[2] = 2;
        ints("moveTimers")[2] = 3;
        ints("curseTimers")[4] = 2;
        flags()[4] = 8;
        // Three ticks use up the stake's moveTimers of 3 and the curse's 2 ticks.
        for (int i = 0; i < 3; i++)
            call("updateTimers");
        assertEquals(0x40, flags()[2]);
        assertEquals(6, ints("moveTimers")[2]);
        // Index 0 is the selected party and keeps its guard; index 2, the winner, loses it.
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, (byte[]) GameHarness.get("guarded"));
        // The curse ran out after its ticks, with its message.
        assertEquals(0, flags()[4]);
        assertTrue(Arrays.toString((int[]) GameHarness.get("queueArgs")).contains("156"));
    }

    @Test
    public void fireAndIceWaitForTheCountsTheyDrawOn() throws Exception {
        clearParties();
        // Party 3 (attack type 1, power 50) is offered fire only with a charge in storedCharge, and
        // party 4 (type 0) ice only with one in storedSupply.
        set("storedCharge", 0, "storedSupply", 0, "mapMenuState", (byte) 6, "choiceMenuOpen", true, "currentOrderIndex", 2);
        call("updateButtons");
        Image[] icons = (Image[]) GameHarness.get("buttonIcons");
        // The test holds this array; updateButtons refills the same array, which is why the later
        // checks see new icons through this reference.
        assertNull(icons[0]);
        set("storedCharge", 600);
        call("updateButtons");
        // Slot 0 is the fire option for currentOrderIndex 2.
        assertNotNull(icons[0]);
        set("currentOrderIndex", 3);
        call("updateButtons");
        // Slot 2 is the ice option for currentOrderIndex 3.
        assertNull(icons[2]);
        set("storedSupply", 600);
        call("updateButtons");
        assertNotNull(icons[2]);
        // Once party 3 is set on fire, each month with 500 charge turns it into 50 money.
        flags()[2] = 1;
        ints("stunTimers")[2] = 12;
        set("money", 0);
        // storedCharge is still 600: one tick turns 500 of it into 50 money, leaving 100.
        call("updateTimers");
        assertEquals("50 100", get("money") + " " + get("storedCharge"));
    }

    /** Every party with no flags, timers, guard or stake. */
    private static void clearParties() throws Exception {
        Arrays.fill(flags(), (byte) 0);
        Arrays.fill((byte[]) GameHarness.get("guarded"), (byte) 0);
        // These are every per-party timer array the tests touch; statusFlags and guarded are
        // cleared above.
        for (String n : new String[] { "stunTimers", "cooldowns", "guardTimers", "curseTimers", "moveTimers", "stakedFlags" })
            Arrays.fill(ints(n), 0);
    }

    private static byte[] flags() throws Exception {
        return (byte[]) GameHarness.get("statusFlags");
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) GameHarness.get(name);
    }

    private static void set(Object... nameValue) throws Exception {
        // Arguments come in name/value pairs, so the count must be even. Values must already have
        // the field's type, such as (byte) 4 for a byte field.
        for (int i = 0; i < nameValue.length; i += 2)
            GameHarness.set((String) nameValue[i], nameValue[i + 1]);
    }

    private static int get(String name) throws Exception {
        // intValue narrows every numeric field, so byte, short and long fields compare as ints.
        return GameHarness.getInt(name);
    }

    private static boolean is(String name) throws Exception {
        // The method must return boolean; call boxes it as a Boolean.
        return (Boolean) call(name);
    }

    private static Object call(String name, Object... args) throws Exception {
        return CityRunTest.call(name, args);
    }
}
