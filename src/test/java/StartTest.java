/*
 * Starts the MIDlet and records each change of gameState until the boot menu (20), requiring the
 * run to end in 2 3 20 or 2 19 3 20. It then checks the highlight by sampling x 6 on each entry's
 * row, scene[i][3]; moving down must swap the two colours. Select then leads to the title (15).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts through the splashes and the boot into the first scene menu, then the title. */
public class StartTest {
    @Test
    public void startsThroughBootMenuToTitle() throws Exception {
        GameHarness.start();
        final StringBuilder seen = new StringBuilder();
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                String s = " " + GameCanvas.gameState;
                // A state is appended only when it differs from the last one recorded, so repeated
                // polls do not repeat it.
                if (seen.length() == 0 || !seen.toString().endsWith(s))
                    seen.append(s);
                return GameCanvas.gameState == 20;
            }
        }, 20000);
        assertTrue(seen.toString(), seen.toString().matches(".* 2 3 20|.* 2 19 3 20"));

        // The entry under the cursor is drawn highlighted; moving down moves the highlight.
        short[][] scene = (short[][]) GameHarness.get("currentScene");
        int first = GameHarness.getInt("cursorIndex");
        int[] before = GameHarness.frame();
        GameHarness.press(56);
        int second = GameHarness.getInt("cursorIndex");
        assertTrue(second != first);
        int[] after = GameHarness.frame();
        // Each index is row × 132 + 6, the pixel at x 6 on that entry's row.
        int a = scene[first][3] * 132 + 6, b = scene[second][3] * 132 + 6;
        assertTrue(before[a] != before[b]);
        assertEquals(before[a], after[b]);
        assertEquals(before[b], after[a]);

        // Choosing an entry leads through the text load to the title.
        GameHarness.press(53);
        GameHarness.waitState(15, 20000);
    }
}
