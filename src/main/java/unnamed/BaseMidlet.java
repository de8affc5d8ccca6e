/*
 * Ties the MIDlet lifecycle to one GameCanvas: construction records the instance and shows the
 * canvas, pause and start forward to it, and destroy stops its loop and thread and frees its
 * resources before notifying the platform.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
    private static GameCanvas gameCanvas;
    public static BaseMidlet instance;

    public BaseMidlet(GameCanvas gc) {
        instance = this;
        gameCanvas = gc;
        Display.getDisplay(this).setCurrent(gc);
    }

    protected void pauseApp() {
        gameCanvas.onPause();
    }

    protected void startApp() {
        gameCanvas.onStart();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas gc = gameCanvas;
        gc.running = false;
        gc.stopThread();
        gc.releaseResources();
        notifyDestroyed();
    }
}
