/*
 * Drives the running game through GameHarness to check that music follows the screens and the
 * sound setting, and that the MIDlet's pause and resume freeze and restart the game clock. The
 * tests run in name order, so musicFollowsScreensAndSoundSetting runs first, and
 * pausesAndResumesInCity reuses the city it leaves behind, entering the city itself only when
 * gameState is not 9. The helpers read entry 0 of the game's players array, fire an end-of-track
 * event at that player, walk from state 5 into the city, and call the MIDlet's private lifecycle
 * methods by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game pauses and resumes with the MIDlet; with sound on each screen asks for its tune.
 * No audio device exists here, so the emulator's MIDI players open without a sequencer; they
 * still take start and stop, and pass the end-of-track event on to the game's listener.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSoundTest {
    @Test
    public void musicFollowsScreensAndSoundSetting() throws Exception {
        GameHarness.toTitleMenu();
        // The title's Player is kept so that later steps can check by identity whether the title
        // reuses it.
        Player title = player();
        assertEquals("/s01", GameHarness.get("currentTrackName"));
        assertEquals(Player.STARTED, title.getState());
        // endOfTrack also asserts that playerActive drops, so the event must reach the game
        // through the player.
        endOfTrack();

        // Sound off: the tune stops, and the city's first message asks for none.
        GameHarness.pressUntil(56, () -> GameHarness.getInt("cursorIndex") == 5);
        // Cursor entry 5 is the sound entry: right is pressed until its second column reads 1, the
        // other setting, and select then applies it.
        GameHarness.pressUntil(54, () -> ((short[][]) GameHarness.get("currentScene"))[5][1] == 1);
        GameHarness.pressUntil(53, () -> !(Boolean) GameHarness.get("soundEnabled"));
        assertTrue(title.getState() != Player.STARTED);
        GameHarness.pressUntil(50, () -> GameHarness.getInt("cursorIndex") == 1);
        // Entry 1 is chosen, which leaves the title (state 15).
        GameHarness.pressUntil(53, () -> GameCanvas.gameState != 15);
        toCity();
        // The name still reads /s01 because nothing new is loaded while sound is off.
        assertEquals("/s01", GameHarness.get("currentTrackName"));
        assertTrue(title.getState() != Player.STARTED);

        // Sound on from the in-game menu, then back on the title its tune is replayed, not reloaded.
        GameHarness.openGameMenu();
        // Two steps down reach the sound entry of the in-game menu, right switches it and select
        // applies it; two more steps down and select leave for the title.
        GameHarness.press(56, 2);
        GameHarness.press(54);
        GameHarness.press(53);
        assertTrue((Boolean) GameHarness.get("soundEnabled"));
        GameHarness.press(56, 2);
        GameHarness.press(53);
        GameHarness.waitState(15, 20000);
        // assertSame proves that the title's existing Player object is started again rather than
        // replaced.
        assertSame(title, player());
        assertEquals(Player.STARTED, title.getState());

        // Once it has ended, the city's message loads and plays its own tune.
        endOfTrack();
        // titlePhase -1 marks the settled title, and select is pressed only while the phase is
        // positive.
        GameHarness.waitFor(() -> {
            if (GameHarness.getInt("titlePhase") > 0)
                GameHarness.press(53); // skips the scroll
            return GameHarness.getInt("titlePhase") == -1;
        }, 10000);
        GameHarness.press(53);
        toCity();
        assertEquals("/s18", GameHarness.get("currentTrackName"));
        // assertNotSame shows that a new Player was made for /s18.
        assertNotSame(title, player());
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void pausesAndResumesInCity() throws Exception {
        // Normally skipped, because the first test leaves the game in state 9; this branch lets
        // the test run alone.
        if (GameCanvas.gameState != 9) {
            GameHarness.toTitleMenu();
            GameHarness.press(53);
            toCity();
        }
        // Any open message is closed first, so the choice menu seen after the pause can only come
        // from the pause itself.
        GameHarness.waitFor(() -> {
            if ((Boolean) GameHarness.get("textBoxOpen"))
                GameHarness.press(53);
            return !(Boolean) GameHarness.get("textBoxOpen");
        }, 10000);

        // pauseApp has to open the choice menu, stop the music and freeze tickAccumulator, which
        // is checked over three frames.
        lifecycle("pauseApp");
        assertTrue(GameCanvas.gamePaused);
        assertTrue((Boolean) GameHarness.get("choiceMenuOpen")); // the city's choice menu
        assertTrue(player().getState() != Player.STARTED);
        Object time = GameHarness.get("tickAccumulator");
        GameHarness.frames(3);
        assertEquals(time, GameHarness.get("tickAccumulator"));

        lifecycle("startApp");
        assertFalse(GameCanvas.gamePaused);
        GameHarness.frames(2);
        // Back closes the menu that the pause opened; the clock must then move again and the state
        // must stay 9.
        GameHarness.press(-1);
        assertFalse((Boolean) GameHarness.get("choiceMenuOpen"));
        GameHarness.waitFor(() -> !time.equals(GameHarness.get("tickAccumulator")), 5000);
        assertEquals(9, GameCanvas.gameState);

        // A paint that comes over a second after the last one pauses and resumes at once.
        GameHarness.waitFor(() -> {
            // Setting lastPaintTime 2000 ms in the past makes the next paint see a gap longer than
            // a second. The set is repeated each round, because a frame drawn in between resets
            // the time. The result is that the menu opens while gamePaused stays false.
            GameHarness.set("lastPaintTime", System.currentTimeMillis() - 2000);
            GameHarness.frames(1);
            return (Boolean) GameHarness.get("choiceMenuOpen");
        }, 5000);
        assertFalse(GameCanvas.gamePaused);
    }

    private static Player player() throws Exception {
        // The game keeps its players in an Object[]; entry 0 is the one that plays the current
        // track.
        return (Player) ((Object[]) GameHarness.get("players"))[0];
    }

    /** The end-of-track event of the sequencer, which the emulator's player turns into endOfMedia. */
    private static void endOfTrack() throws Exception {
        ((MetaEventListener) player()).meta(new MetaMessage(47, new byte[0], 0));
        // Type 47 is the MIDI end-of-track meta event. The cast works because the emulator's
        // player is itself the sequencer's listener.
        assertFalse((Boolean) GameHarness.get("playerActive"));
    }

    /** From state 5 (or on its way) into the city, up to its first message. */
    private static void toCity() throws Exception {
        // Waits for state 5, presses select, then waits for state 9 and for the city's first text
        // box.
        GameHarness.waitState(5, 20000);
        GameHarness.press(53);
        GameHarness.waitState(9, 20000);
        GameHarness.waitFor(() -> (Boolean) GameHarness.get("textBoxOpen"), 5000);
    }

    private static void lifecycle(String name) throws Exception {
        // Reads the static midlet field and invokes the named no-argument method on it.
        // setAccessible is needed because both members are private, and an exception thrown inside
        // the method surfaces wrapped in InvocationTargetException.
        Field f = GameMidlet.class.getDeclaredField("midlet");
        f.setAccessible(true);
        Method m = GameMidlet.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(f.get(null));
    }
}
