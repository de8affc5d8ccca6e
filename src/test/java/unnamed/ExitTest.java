/*
 * Drives the exit path from the main menu and checks its outcome: declining the exit question
 * returns to the menu, while confirming it stops the game's loop thread and writes the settings
 * record read back at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.choose(10);
        assertEquals(16, screen.currentDialog);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(5, screen.currentDialog);
        // Turned off just before confirming, so a false second boolean in the record shows the
        // settings were written at exit and not earlier.
        GameCanvas.vibrationOn = false;
        Emulator.choose(10);
        Thread loop = null;
        // The loop thread is the one with a GameCanvas.run frame on its stack; it is found before
        // exiting because afterwards it is expected to be gone.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("unnamed.GameCanvas") && frame.getMethodName().equals("run")) {
                    loop = thread.getKey();
                }
            }
        }
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(() -> !screen.running);
        // The game's loop ends with the MIDlet.
        loop.join(5000);
        assertFalse(loop.isAlive());
        // The record starts with the version string, then the first boolean (skipped here), then
        // the vibration flag.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("b")));
        assertEquals("1.0.0", in.readUTF());
        in.readBoolean();
        assertFalse(in.readBoolean());
    }
}
