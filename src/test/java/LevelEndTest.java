/*
 * Plays level 1 to a forced win and level 2 to a forced loss. It checks the results flag, tune,
 * scores and which level loads next. A second test calls computeTotalScore directly with stats set
 * by hand. bestScores[1] is seeded before the first level, so the loss can show that a stored best
 * survives a worse result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A level that is won or lost opens its end box, then the results (state 8); from there the
 * next level, or after a loss the same one, loads through the loading screen.
 */
public class LevelEndTest {
    @Test
    public void wonLevelLeadsToNextAndLostLevelIsRetried() throws Exception {
        GameHarness.toTitleMenu();
        GameHarness.press(53); // new game: level 1
        GameHarness.toCity();
        ((short[]) GameHarness.get("bestScores"))[1] = 30000;
        // /V track 18 wins at the level's week-52 event.
        GameHarness.set("weeksElapsed", GameHarness.getInt("nextEventWeek"));
        // Setting weeksElapsed to nextEventWeek makes the next step fire that week's event.
        GameHarness.toResults();
        assertTrue((Boolean) GameHarness.get("levelWon"));
        assertEquals("/s19", GameHarness.get("currentTrackName"));
        short score = (Short) GameHarness.get("lastScore");
        assertTrue(score > 0);
        // Slot 0 belongs to the first level and now holds the score just made.
        assertEquals(score, ((short[]) GameHarness.get("bestScores"))[0]);
        int[] won = GameHarness.frame();
        // Page 1: the total and the stat rows, with a grade mark by each weight of 2 or more.
        GameHarness.pressUntil(53, () -> GameHarness.getInt("screenPage") == 1);
        int[] stats = GameHarness.frame();
        // A weight of 2 adds a grade mark in the rectangle at 76,63; the weight is set back to 1
        // afterwards.
        GameHarness.set("moraleWeight", (byte) 2);
        assertTrue(GameHarness.differs(stats, GameHarness.frame(), 76, 63, 40, 10));
        GameHarness.set("moraleWeight", (byte) 1);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 8);
        GameHarness.waitState(5, 20000); // the level loaded through state 4
        // levelIndex counts from 0, so 1 is the second level, and two levels are now open.
        assertEquals(1, GameHarness.getInt("levelIndex"));
        assertEquals(2, GameHarness.getInt("unlockedLevels"));

        // /V track 0 loses after 32 weeks below -3000 money.
        GameHarness.toCity();
        GameHarness.set("money", -5000);
        // The deficit is dated 32 weeks back, exactly the length the severe-deficit rule needs.
        GameHarness.set("deficitStartWeek", GameHarness.getInt("weeksElapsed") - 32);
        GameHarness.toResults();
        assertFalse((Boolean) GameHarness.get("levelWon"));
        assertEquals("/s20", GameHarness.get("currentTrackName"));
        assertTrue(GameHarness.differs(won, GameHarness.frame(), 46, 94, 40, 10)); // the lost text, not the won one
        assertEquals(30000, ((short[]) GameHarness.get("bestScores"))[1]); // the best is kept
        GameHarness.pressUntil(53, () -> GameHarness.getInt("screenPage") == 1);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 8);
        GameHarness.waitState(5, 20000);
        assertEquals(1, GameHarness.getInt("levelIndex"));
        // Retrying reloads the level, so money is back at 2500.
        assertEquals(2500, GameHarness.getInt("money"));
    }

    /** The total adds each stat, first raised by its level's gain and capped at 100, times its weight. */
    @Test
    public void scoreIsWeightedSumOfRaisedStats() throws Exception {
        Method total = GameCanvas.class.getDeclaredMethod("computeTotalScore");
        total.setAccessible(true);
        setStats(50, 2, 90, 20, 3, 10, 5, 1, 40, 0, 2);
        // 50*2 + min(90+20,100)*3 + min(10+5,100)*1 + min(40+0,100)*2
        assertEquals((short) 495, total.invoke(null));
        // computeTotalScore writes the raised values back into the stats, here 100 and 15.
        assertEquals(100, GameHarness.getInt("energy"));
        assertEquals(15, GameHarness.getInt("killCount"));
        // Weights of 0 leave a stat out; a stat already at 100 stays there.
        setStats(100, 0, 100, 50, 0, 100, 50, 0, 100, 50, 1);
        // Only the fourth stat counts: min(100 + 50, 100) × 1 = 100.
        assertEquals((short) 100, total.invoke(null));
    }

    private static void setStats(int morale, int moraleW, int energy, int energyGain, int energyW,
            int kills, int killGain, int killW, int combo, int comboGain, int comboW) throws Exception {
        GameHarness.set("morale", morale);
        GameHarness.set("moraleWeight", (byte) moraleW);
        GameHarness.set("energy", energy);
        GameHarness.set("energyBonus", energyGain);
        GameHarness.set("energyScoreWeight", (byte) energyW);
        GameHarness.set("killCount", kills);
        GameHarness.set("killCountBonus", killGain);
        GameHarness.set("killCountScoreWeight", (byte) killW);
        GameHarness.set("comboA", combo);
        GameHarness.set("comboABonus", comboGain);
        GameHarness.set("comboAScoreWeight", (byte) comboW);
    }
}
