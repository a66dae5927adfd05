/*
 * Starts the emulator host once per JVM on a daemon thread and waits for GameCanvas.instance. It
 * then gives the tests shared ways to drive the game: key presses timed in whole frames, read
 * through frameTime; waits that poll every 20 ms up to a deadline; reflective get and set on
 * GameCanvas statics; and runs on the display thread through callSerially, so painting or calling
 * happens between loop steps. toTitleMenu, toCity, closeMessages and toResults chain these,
 * pressing 53 and waiting for state numbers or flags. Game statics persist across tests in one
 * JVM, so toCity checks the current state first.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts GameMidlet in MicroEmulator's headless host (in-memory record store, system class loader,
 * so the test sees the game's statics) once per test JVM, and drives it as a player does.
 */
public class GameHarness {
    private static boolean started;

    /**
     * synchronized, so two callers cannot launch two hosts.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                            "GameMidlet" });
                }
            });
            // A daemon thread lets the test JVM exit while the emulator is still running.
            host.setDaemon(true);
            host.start();
        }
        // This wait runs even when the host is already started, so every caller returns with an
        // instance present.
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null;
            }
        }, 20000);
    }

    /** From the start, through the boot menu, to the settled title with its main menu open. */
    public static void toTitleMenu() throws Exception {
        start();
        // State 20 comes first, then 53 leads on to the title, state 15.
        waitState(20, 20000);
        press(53);
        waitState(15, 20000);
        press(53); // the first key on the title only ends its wait
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Number) get("titlePhase")).intValue() == -1;
            }
        }, 10000);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A condition that throws ends the wait with its exception. The deadline is only checked
        // after a failed check, so a condition that holds late still passes.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; game state " + GameCanvas.gameState);
            Thread.sleep(20);
        }
    }

    public static void waitState(final int state, long ms) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        }, ms);
    }

    /** Holds and releases a key over whole frames, so that the game reads it once and no press is lost. */
    public static void press(int key) throws Exception {
        // The key stays down for two frames and up for two more, so the loop sees both the press
        // and the release.
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
        frames(2);
    }

    /**
     * Waits until n more frames have begun, or the loop has ended. frameTime is set once a frame
     * (lastTick moves twice in a padded frame).
     */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // frameTime is read before each frame and compared by equals. The wait also ends once
            // loopRunning is false, so frames never waits out its 20 s after the game has stopped.
            final Object t = get("frameTime");
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return !t.equals(get("frameTime")) || !((Boolean) get("loopRunning"));
                }
            }, 20000);
        }
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** The value of a static field of GameCanvas, private ones included. */
    public static Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared in GameCanvas itself, of any access.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes and only widens, so an Integer fits an int or long field, while a byte
        // field needs a Byte.
        f.set(null, value);
    }

    /** Paints one frame, between two steps of the game loop, and returns its pixels. */
    public static int[] frame() throws Exception {
        // The 132 × 176 size matches the indexing j * 132 + i in differs.
        final Image img = Image.createImage(132, 176);
        final int[] rgb = new int[132 * 176];
        betweenSteps(new Runnable() {
            public void run() {
                GameCanvas.instance.paint(img.getGraphics());
                // Rows are read with a scan length of 132, one array row per screen row.
                img.getRGB(rgb, 0, 132, 0, 0, 132, 176);
            }
        });
        return rgb;
    }

    /** The device's own screen, which keeps its pixels from frame to frame, read between two steps. */
    public static int[] screen() throws Exception {
        final int[] rgb = new int[132 * 176];
        betweenSteps(new Runnable() {
            public void run() {
                // The device's image keeps what was drawn before, unlike frame, which paints onto
                // a fresh image.
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                        .getRGB(rgb, 0, 132, 0, 0, 132, 176);
            }
        });
        return rgb;
    }

    /** Runs r on the display thread, between two steps of the game loop, and waits for it. */
    static void betweenSteps(final Runnable r) throws Exception {
        // If r throws, done stays false and the wait below times out after 5 s.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000);
    }

    private static GameMidlet midlet() throws Exception {
        // The static field midlet gives the running MIDlet, whose Display serves callSerially.
        Field f = GameMidlet.class.getDeclaredField("midlet");
        f.setAccessible(true);
        return (GameMidlet) f.get(null);
    }

    /** In the city: dismisses any message, opens the choice menu and from it the in-game menu. */
    public static void openGameMenu() throws Exception {
        waitFor(() -> {
            if (!(Boolean) get("choiceMenuOpen"))
                press(53); // dismisses a message (after 1.5 s), or else opens the choice menu
            return (Boolean) get("choiceMenuOpen");
        }, 10000);
        // From the choice menu, 54 points at the right icon and 53 picks it.
        press(54);
        press(53);
        waitFor(() -> (Boolean) get("overlayShown"), 5000);
    }

    /** Presses the key until the condition holds, giving each press 400 ms to show its effect. */
    public static void pressUntil(int key, Condition c) throws Exception {
        // There is one 20 s budget for all the presses together.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("key " + key + " had no effect; game state " + GameCanvas.gameState);
            press(key);
            // Each press gets up to 400 ms to take effect before the next one, so a slow change is
            // not answered with a second press.
            long wait = System.currentTimeMillis() + 400;
            while (!c.holds() && System.currentTimeMillis() < wait)
                Thread.sleep(20);
        }
    }

    /** Waits for the box that ends the level, closes it and waits for the results (state 8). */
    public static void toResults() throws Exception {
        // The end box is the one open while blinkActive is set.
        waitFor(() -> (Boolean) get("blinkActive") && (Boolean) get("textBoxOpen"), 10000);
        GameCanvas.instance.playerUpdate(null, "endOfMedia", null); // the box's sound has ended
        pressUntil(53, () -> GameCanvas.gameState == 8);
    }

    /** Whether two frames differ anywhere in the rectangle. */
    public static boolean differs(int[] a, int[] b, int x, int y, int w, int h) {
        // The rectangle covers rows y to y + h - 1 and columns x to x + w - 1; callers keep it
        // within 132 × 176.
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (a[j * 132 + i] != b[j * 132 + i])
                    return true;
        return false;
    }

    /**
     * Into the city with its opening message boxes closed: from a level's load or its "press a
     * key" screen, or else from the start through the title's new game.
     */
    public static void toCity() throws Exception {
        // Outside states 4 to 13, the game is started from the title menu with a new game.
        if (GameCanvas.gameState < 4 || GameCanvas.gameState > 13) {
            toTitleMenu();
            press(53);
        }
        // If not yet in the city, the harness waits for the level's state 5, presses until state
        // 9, then waits for the opening box.
        if (GameCanvas.gameState != 9) {
            waitState(5, 30000);
            pressUntil(53, () -> GameCanvas.gameState == 9);
            waitFor(() -> (Boolean) get("textBoxOpen"), 10000);
        }
        closeMessages();
    }

    /** In the city, closes the message boxes that are open, each once it takes a key. */
    public static void closeMessages() throws Exception {
        while ((Boolean) get("textBoxOpen")) {
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    // A box takes a key only after it has been open for 1500 ms.
                    return getInt("textBoxOpenTime") > 1500;
                }
            }, 5000);
            press(53);
        }
    }

    /** Calls a static method of GameCanvas that takes ints, between two steps of the game loop. */
    public static Object call(final String name, final int... args) throws Exception {
        // out[0] holds the result or what was thrown. out[1] is set in both cases, so a failure is
        // rethrown below instead of running into the timeout.
        final Object[] out = new Object[2];
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    Class<?>[] types = new Class<?>[args.length];
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // Every parameter is typed int, so a method with long or boolean
                        // parameters is not found here.
                        types[i] = int.class;
                        a[i] = args[i];
                    }
                    java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    out[0] = m.invoke(null, a);
                } catch (Throwable e) {
                    out[0] = e;
                }
                out[1] = Boolean.TRUE;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return out[1] != null;
            }
        }, 5000);
        if (out[0] instanceof Throwable)
            throw new AssertionError(out[0]);
        return out[0];
    }
}
