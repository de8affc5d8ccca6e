package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, as its JAD declares it:
 * the JAD's properties and its MIDlet-1 class, loaded from the packaged jar, which Surefire puts
 * on the test class path so the tests can reach the MIDlet's classes. Keys go in as the phone's
 * key codes.
 */
final class Emulator {
    /**
     * These are the phone's negative key codes for the arrows, fire and the soft keys. Typed
     * characters go in as their own char codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static GameScreen screen;

    /**
     * Synchronized with the null check, so the MIDlet starts once per test JVM. Later calls return
     * the same screen.
     */
    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            // The property is read only on the first start. Setting it after that has no effect.
            final String jad = System.getProperty("jad.file", "target/blocktower.jad");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // The system class loader gives the MIDlet the classes on the test class path,
                    // and record stores are kept in memory for this run.
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, midletClass(jad)});
                }
            });
            // A daemon thread, so the host never keeps the test JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
            // Asking for the MIDlet's Display before the host has registered the MIDlet gets a
            // Display of its own that never shows the game.
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null);
            waitUntil(() -> screenOf() instanceof GameScreen);
            screen = (GameScreen) screenOf();
        }
        return screen;
    }

    static void key(int code) throws InterruptedException {
        screen.keyPressed(code);
        // Waits three of the screen's delays plus 100 ms for the key to take effect. For example,
        // a 50 ms delay gives 250 ms.
        Thread.sleep(3 * screen.getDelay() + 100);
    }

    // Keys typed during play, as a tester types the cheat codes.
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            // Each char widens to its code. The digits '2' to '9' enter letters, as the online
            // test shows with "234" giving "adg".
            key(keys.charAt(i));
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A condition not met within 30 seconds fails the test. Otherwise it is checked every 20
        // ms.
        long end = System.currentTimeMillis() + 30000;
        while (!check(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    // The game's threads write the fields the conditions read without synchronizing; taking a
    // lock makes each check read them afresh.
    private static synchronized boolean check(BooleanSupplier condition) {
        return condition.getAsBoolean();
    }

    // From wherever the flow stands to the main menu (dialog 5), as a user gets there.
    static GameScreen toMainMenu() throws Exception {
        start();
        waitUntil(() -> screen.currentDialog >= 1 && screen.getMenuType() == 5 || screen.getMenuType() == 2);
        while (!check(() -> screen.currentDialog == 5)) {
            // Dialog 1 is dismissed with the left soft key, type -10 menus with fire, and other
            // menus that have a right action with the right soft key.
            if (screen.getMenuType() == 5 && screen.currentDialog == 1) {
                key(LEFT_SOFT);
            } else if (screen.getMenuType() == 5 && screen.menu.getType() == -10) {
                key(FIRE);
            } else if (screen.getMenuType() == 5 && screen.menu.rightAction >= 0) {
                key(RIGHT_SOFT);
            } else {
                // Nothing to press yet, so the loop waits for the flow to move on.
                Thread.sleep(100);
            }
        }
        return screen;
    }

    // Moves the selection of the list on show to the row with this id and picks it.
    static void choose(int rowId) throws InterruptedException {
        // At most one DOWN per row, so the selection passes every row once. An id that isn't
        // listed ends the loop and fails below.
        for (int i = 0; i < screen.menu.getItemCount() && screen.menu.getSelection() != rowId; i++) {
            key(DOWN);
        }
        if (screen.menu.getSelection() != rowId) {
            throw new AssertionError("no row " + rowId + " on dialog " + screen.currentDialog);
        }
        key(FIRE);
    }

    // From wherever play stands (through the pause menu), New Game, starting over where a game
    // is saved, the name "a" and the tutorial question; returns once the rows have dropped in.
    static void newGame(boolean tutorial) throws Exception {
        if (screen.getMenuType() == 8) {
            key(RIGHT_SOFT);
            choose(1);
        }
        waitUntil(() -> screen.currentDialog == 5);
        choose(2);
        // Dialog 18 appears where a game is saved. The left soft key starts over.
        if (screen.currentDialog == 18) {
            key(LEFT_SOFT);
        }
        // An empty name gets '2', which enters "a".
        if (screen.inputText.length == 0) {
            key('2');
        }
        key(LEFT_SOFT);
        if (screen.currentDialog != 45) {
            throw new AssertionError("no tutorial question after the name: dialog " + screen.currentDialog);
        }
        key(tutorial ? LEFT_SOFT : RIGHT_SOFT);
        // Phase 18 is the rows dropping in, and phase 3 is play once they have.
        waitUntil(() -> screen.getMenuType() == 8 && screen.gamePhase == 18);
        waitUntil(() -> screen.gamePhase == 3);
    }

    static String text(Object chars) {
        // Null passes through. Anything else must be a char[].
        return chars == null ? null : new String((char[]) chars);
    }

    private static String midletClass(String jad) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(jad));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.startsWith("MIDlet-1:")) {
                        // The MIDlet-1 value is name, icon and class. For "Game, /i.png, pkg.Main"
                        // this gives "pkg.Main".
                        return line.substring(line.lastIndexOf(',') + 1).trim();
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no MIDlet-1 in " + jad);
    }

    private static Object screenOf() {
        // The current MIDlet is cast to BaseMidlet, so a host running another MIDlet class fails
        // here.
        return Display.getDisplay((BaseMidlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
}
