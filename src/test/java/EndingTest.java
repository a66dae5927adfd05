/*
 * Plays through to the game's ending. It unlocks every level with a digit code on the title, picks
 * the last level in the level-select scene, forces the week of its winning event, and follows the
 * results into the ending and back to the title. While state 17 runs it records the highest scroll
 * offset and scene index reached. It then checks that a new game loads selectedLevel.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Winning the last level leads from its results into the ending (16, 17), then to the title. */
public class EndingTest {
    @Test
    public void lastLevelWonPlaysEndingThenTitle() throws Exception {
        GameHarness.toTitleMenu();
        for (char digit : "84836316".toCharArray()) // the code that unlocks every level
            GameHarness.press(digit);
        // pressUntil repeats the key until the condition holds, so the number of presses does not
        // depend on the starting cursor.
        GameHarness.pressUntil(50, () -> GameHarness.getInt("cursorIndex") == 2);
        GameHarness.pressUntil(53, () -> ((short[][]) GameHarness.get("currentScene"))[1][0] == 5);
        GameHarness.pressUntil(54, () -> ((short[][]) GameHarness.get("currentScene"))[1][1] == 9);
        // Leaving state 15 means the chosen level has started loading.
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        GameHarness.toCity();
        GameHarness.set("weeksElapsed", GameHarness.getInt("nextEventWeek")); // the week of the winning event
        GameHarness.toResults();
        GameHarness.pressUntil(53, () -> GameHarness.getInt("screenPage") == 1);

        // Leaving the results leads into the ending states, 16 and then 17.
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 8);
        GameHarness.waitState(17, 10000);
        assertEquals("/s22", GameHarness.get("currentTrackName"));
        // Without its picture (J.png not loaded) the scene still paints.
        Object jump = GameHarness.get("jumpImage");
        GameHarness.set("jumpImage", null);
        GameHarness.frame();
        // The picture is put back so that the rest of the ending paints as usual.
        GameHarness.set("jumpImage", jump);
        // most[0] starts at the current offset, so it holds a real value even if no later poll
        // lands in state 17.
        final int[] most = { GameHarness.getInt("offsetY"), 0 };
        // The scene scrolls up to its end, then its pictures follow one another to the finale (4).
        GameHarness.waitFor(() -> {
            if (GameCanvas.gameState == 17) {
                most[0] = Math.max(most[0], GameHarness.getInt("offsetY"));
                most[1] = Math.max(most[1], GameHarness.getInt("endingSceneIndex"));
            }
            return GameCanvas.gameState == 15;
        }, 40000);
        // The highest offset seen equals the target, so the scroll ran to its end.
        assertEquals(GameHarness.getInt("endingScrollTarget"), most[0]);
        assertEquals(4, most[1]);

        // A new game from the title plays the level its entry prepares (the one last chosen), not
        // one past the last level.
        GameHarness.waitFor(() -> {
            // titlePhase counts down while the title plays in; -1 marks its menu as open.
            if (GameHarness.getInt("titlePhase") > 0)
                GameHarness.press(53); // skips the scroll
            return GameHarness.getInt("titlePhase") == -1;
        }, 10000);
        // After the ending the title cursor rests on entry 1.
        assertEquals(1, GameHarness.getInt("cursorIndex"));
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        GameHarness.waitState(5, 20000);
        // The level loaded is the one selectedLevel names, which the last level's selection left
        // in place.
        assertEquals(GameHarness.getInt("selectedLevel"), GameCanvas.levelIndex);
    }
}
