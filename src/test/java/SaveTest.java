/*
 * Checks that settings and progress survive a MIDlet restart, and that a saved mid-level game
 * continues from the title. The first test plays level 1, builds a unit, plants known progress
 * values, saves and quits, and restarts through the emulator. It then plays level 2 in between and
 * requires continue to restore level 1 exactly. The second test calls GameCanvas.transferSettings
 * on the display thread against a separate record store. It checks the packed bytes of record 1
 * and that they load back, and it restores every field it touched. The restart helper resets the
 * statics that a fresh class would have.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Settings and progress (record 1 of CAESAR) survive a restart of the MIDlet, and a game saved
 * in the middle of a level (record 2) is continued from the title's menu as it was.
 */
public class SaveTest {
    @Test
    public void savedGameContinuesAfterRestart() throws Exception {
        GameHarness.toTitleMenu();
        // With no saved game, "continue" leaves the title where it is.
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 4);
        GameHarness.press(53);
        GameHarness.frames(5);
        assertEquals(15, GameCanvas.gameState);

        // A new game on level 1: build one A, let a week pass, win progress, then save and quit.
        GameHarness.pressUntil(50, () -> GameHarness.getInt("cursorIndex") == 1);
        GameHarness.press(53);
        GameHarness.toCity();
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("choiceMenuOpen"));   // choice menu
        GameHarness.pressUntil(50, () -> GameHarness.getInt("dpadSelected") == 1); // build
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("infoPanelOpen"));
        // cursorMode 1 is placement, and one more select builds, which makes unitTotal 1.
        GameHarness.pressUntil(53, () -> GameHarness.getInt("cursorMode") == 1);
        GameHarness.pressUntil(53, () -> GameHarness.getInt("unitTotal") == 1);
        GameHarness.waitFor(() -> GameHarness.getInt("currentWeek") == 2, 10000);
        // Values are planted that no play reaches, so only a reload of record 1 can bring them
        // back after the restart. The scores array is written in place through the reference the
        // harness returns.
        GameHarness.set("unlockedLevels", 3);
        ((short[]) GameHarness.get("bestScores"))[2] = 777;
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("choiceMenuOpen"));
        GameHarness.pressUntil(54, () -> GameHarness.getInt("dpadSelected") == 2); // in-game menu
        GameHarness.pressUntil(53, () -> (Boolean) GameHarness.get("overlayShown"));
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 5);
        // The state is snapshotted at the save-and-quit entry, and blockTypes is cloned so that
        // later play cannot change the copy.
        int money = GameHarness.getInt("money"), week = GameHarness.getInt("weeksElapsed");
        short[] map = ((short[]) GameHarness.get("blockTypes")).clone();
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 9);
        GameHarness.waitState(15, 20000);
        // 2300 is the money left after building one unit.
        assertEquals(2300, money);

        // The restart resets soundEnabled, unlockedLevels and savedResumeFlag, so the values read
        // once state 20 is reached come from record 1.
        restart();
        GameHarness.waitState(20, 20000);
        assertTrue((Boolean) GameHarness.get("soundEnabled"));
        assertEquals(3, GameHarness.getInt("unlockedLevels"));
        assertEquals(777, ((short[]) GameHarness.get("bestScores"))[2]);
        GameHarness.toTitleMenu();

        // Play level 2 in between and leave it from its results; continue then goes back to level 1.
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 2);
        // Entry 2 changes the scene; right is pressed until entry 1's second column reads 1, and
        // select then leaves the title.
        GameHarness.pressUntil(53, () -> ((short[][]) GameHarness.get("currentScene"))[1][0] == 5);
        GameHarness.pressUntil(54, () -> ((short[][]) GameHarness.get("currentScene"))[1][1] == 1);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        GameHarness.toCity();
        // Jumping weeksElapsed to nextEventWeek lets toResults reach the results screen. From page
        // 1, back leaves without going on.
        GameHarness.set("weeksElapsed", GameHarness.getInt("nextEventWeek"));
        GameHarness.toResults();
        GameHarness.pressUntil(53, () -> GameHarness.getInt("screenPage") == 1);
        GameHarness.pressUntil(-1, () -> GameCanvas.gameState != 8);
        GameHarness.waitState(15, 20000);
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 4);
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        GameHarness.waitState(5, 20000);
        // Continue must restore level 0 with no map effects, and the money, week, unit count and
        // map exactly as snapshotted.
        assertEquals(0, GameHarness.getInt("levelIndex"));
        assertEquals(0, GameHarness.getInt("mapEffectFlags"));
        assertEquals(money, GameHarness.getInt("money"));
        assertEquals(week, GameHarness.getInt("weeksElapsed"));
        assertEquals(1, GameHarness.getInt("unitTotal"));
        assertArrayEquals(map, (short[]) GameHarness.get("blockTypes"));

        // Won, the continued level leads on to level 2, new and not the saved game again.
        GameHarness.pressUntil(53, () -> GameCanvas.gameState == 9);
        GameHarness.set("weeksElapsed", GameHarness.getInt("nextEventWeek"));
        GameHarness.toResults();
        GameHarness.pressUntil(53, () -> GameHarness.getInt("screenPage") == 1);
        // Select on the results goes on to the next level, which starts fresh with levelIndex 1
        // and no units, instead of reloading the save.
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 8);
        GameHarness.waitState(5, 20000);
        assertEquals(1, GameHarness.getInt("levelIndex"));
        assertEquals(0, GameHarness.getInt("unitTotal"));
    }

    /**
     * Record 1 round trips where it packs: the unlocked count in the high nibble (unsigned), the
     * flag bits, scores as ints, and the level byte, which a free-play save restores as freePlayLevel.
     */
    @Test
    public void settingsRecordRoundTrips() throws Exception {
        GameHarness.start();
        // Waits for the boot menu (20) or any later state other than 19, so the test also works
        // when the game is already running.
        GameHarness.waitFor(() -> GameCanvas.gameState == 20 || GameCanvas.gameState > 3 && GameCanvas.gameState != 19, 20000);
        // Every field touched here, including recordStore, is saved and put back in finally, so
        // later tests see the game unchanged. Writing to the roundtrip store leaves record 1 of
        // CAESAR alone.
        String[] names = { "unlockedLevels", "gameMode2", "savedResumeFlag", "savedFreePlayFlag", "soundEnabled", "savedGameLevel",
                "freePlayLevel", "levelIndex", "backupLevelValue", "recordStore" };
        Object[] kept = new Object[names.length];
        for (int i = 0; i < names.length; i++)
            kept[i] = GameHarness.get(names[i]);
        short[] scores = (short[]) GameHarness.get("bestScores"), keptScores = scores.clone();
        RecordStore store = RecordStore.openRecordStore("roundtrip", true);
        GameHarness.set("recordStore", store);
        try {
            set(10, 1, 1, false, 7);
            scores[0] = 32767;
            scores[9] = 1;
            onGameThread(true);
            byte[] rec = store.getRecord(1);
            // The layout is two header bytes, 4 bytes per score and one level byte.
            assertEquals(2 + 4 * scores.length + 1, rec.length);
            // The unlocked count of 10 sits in the high nibble, 10 × 16 = 160, which is stored as
            // the byte 0xA0.
            assertEquals((byte) 0xA0, rec[0]);
            // The resume and free-play flags together give 3, and sound bit 4 stays clear.
            assertEquals(3, rec[1]);
            set(1, 0, 0, true, 0);
            java.util.Arrays.fill(scores, (short) 0);
            onGameThread(false);
            assertEquals(10, GameHarness.getInt("unlockedLevels"));
            assertEquals(1, GameHarness.getInt("savedResumeFlag"));
            assertEquals(1, GameHarness.getInt("savedFreePlayFlag"));
            assertFalse((Boolean) GameHarness.get("soundEnabled"));
            assertEquals(32767, scores[0]);
            assertEquals(1, scores[9]);
            assertEquals(7, GameHarness.getInt("freePlayLevel"));
            // The level byte 7 goes to freePlayLevel, and levelIndex becomes -1.
            assertEquals(-1, GameHarness.getInt("levelIndex"));

            set(2, 1, 0, true, 4); // a saved game that is not free play comes back as levelIndex
            onGameThread(true);
            set(1, 0, 1, false, 0);
            onGameThread(false);
            assertEquals(4, GameHarness.getInt("levelIndex"));
            assertTrue((Boolean) GameHarness.get("soundEnabled"));
        } finally {
            for (int i = 0; i < names.length; i++)
                GameHarness.set(names[i], kept[i]);
            // The scores are copied back into the same array the game holds, not replaced.
            System.arraycopy(keptScores, 0, scores, 0, scores.length);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("roundtrip");
        }
    }

    /**
     * Also zeroes freePlayLevel and levelIndex, so a load must write whichever one the record
     * chooses.
     */
    private static void set(int unlocked, int resume, int freePlay, boolean sound, int level) throws Exception {
        GameHarness.set("unlockedLevels", unlocked);
        GameHarness.set("savedResumeFlag", (byte) resume);
        GameHarness.set("savedFreePlayFlag", (byte) freePlay);
        GameHarness.set("soundEnabled", sound);
        GameHarness.set("savedGameLevel", level);
        GameHarness.set("freePlayLevel", 0);
        GameHarness.set("levelIndex", 0);
    }

    /** Saves or loads record 1 between two steps of the game loop, flags as they are. */
    private static void onGameThread(final boolean saving) throws Exception {
        // callSerially runs the transfer on the display thread between loop steps, and the
        // one-element array lets the lambda signal completion to waitFor.
        final boolean[] done = new boolean[1];
        ((Display) GameHarness.get("display")).callSerially(() -> {
            GameCanvas.transferSettings(saving, true);
            done[0] = true;
        });
        GameHarness.waitFor(() -> done[0], 5000);
    }

    /**
     * Quits through the exit screen, then has the emulator start a new GameMidlet. The game's
     * statics outlive the MIDlet in this JVM, so those a fresh class would hold are put back first.
     */
    private static void restart() throws Exception {
        // Back is pressed until the exit screen (22), then select until the loop stops.
        GameHarness.pressUntil(-1, () -> GameCanvas.gameState == 22);
        GameHarness.pressUntil(53, () -> !(Boolean) GameHarness.get("loopRunning"));
        // These statics outlive the MIDlet in this JVM. Setting them to what a fresh class would
        // hold means the restored values can only come from storage.
        GameMidlet.canvas = null;
        GameCanvas.gameState = 0;
        GameHarness.set("firstTitleVisit", true);
        GameHarness.set("soundEnabled", false);
        GameHarness.set("unlockedLevels", 1);
        GameHarness.set("savedResumeFlag", (byte) 0);
        final org.microemu.app.Common emulator = (org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator();
        // initMIDlet runs on a daemon thread, so the test keeps polling, and the thread never
        // holds the JVM open.
        Thread t = new Thread(() -> emulator.initMIDlet(true));
        t.setDaemon(true);
        t.start();
    }
}
