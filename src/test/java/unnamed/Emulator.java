package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, as its JAD declares it:
 * the JAD's properties and its MIDlet-1 class, loaded from the packaged jar, which Surefire puts
 * on the test class path so the tests can reach the MIDlet's classes.
 */
final class Emulator {
    private static GameScreen screen;

    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            final String jad = System.getProperty("jad.file", "target/blocktower.jad");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, midletClass(jad)});
                }
            });
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            while (BaseMidlet.instance == null || !(screenOf() instanceof GameScreen)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not start");
                }
                Thread.sleep(50);
            }
            screen = (GameScreen) screenOf();
        }
        return screen;
    }

    private static String midletClass(String jad) {
        try {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(jad));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.startsWith("MIDlet-1:")) {
                        return line.substring(line.lastIndexOf(',') + 1).trim();
                    }
                }
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no MIDlet-1 in " + jad);
    }

    private static Object screenOf() {
        return javax.microedition.lcdui.Display.getDisplay(BaseMidlet.instance).getCurrent();
    }
}
