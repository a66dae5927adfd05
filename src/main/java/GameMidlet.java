/*
 * Runs the MIDlet lifecycle around one static GameCanvas. The first startApp builds the canvas,
 * shows it and queues it once on the display; later calls show it again and resume it. Pause and
 * destroy only forward to the canvas's static hooks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas, shows it and starts its loop once.
 */
public final class GameMidlet extends MIDlet {
    public static GameCanvas canvas;
    private static GameMidlet midlet;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        // canvas is static, so a startApp that follows a pause takes the resume branch and never
        // builds a second canvas.
        if (canvas == null) {
            midlet = this;
            canvas = new GameCanvas(display);
            display.setCurrent(canvas);
            // run() reschedules itself with callSerially, so one call starts the loop for good.
            display.callSerially(canvas);
            return;
        }
        display.setCurrent(canvas);
        GameCanvas.resumeGame();
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopLoop();
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
