package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.choose(10);
        assertEquals(16, screen.currentState);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(5, screen.currentState);
        GameCanvas.vibrationOn = false;
        Emulator.choose(10);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(() -> !screen.running);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord("b")));
        assertEquals("1.0.0", in.readUTF());
        in.readBoolean();
        assertFalse(in.readBoolean());
    }
}
