/*
 * Backs out of the title menu with -1, confirms on the exit screen (state 22), waits for state 12,
 * then gives the loop half a second to stop.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Leaving from the title's menu goes through the exit screen and ends the MIDlet. */
public class ExitTest {
    @Test
    public void backOnTitleLeavesThroughExitScreen() throws Exception {
        GameHarness.toTitleMenu();
        GameHarness.press(-1);
        GameHarness.waitState(22, 10000);
        GameHarness.press(53);
        GameHarness.waitState(12, 5000);
        Thread.sleep(500);
        assertFalse((Boolean) GameHarness.get("loopRunning"));
    }
}
