/*
 * Checks the main menu's dialogs against the one emulator shared by the whole run, and each test
 * starts from dialog 5 through Emulator.toMainMenu. Rows are picked by their id with
 * Emulator.choose, and what is on show is read back through screen.menu. Settings live in the
 * static GameCanvas flags and are saved in record store "b". One test writes that record directly
 * and has the game reload it through event 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainMenuTest {
    private GameScreen screen;

    @Before
    public void toMainMenu() throws Exception {
        screen = Emulator.toMainMenu();
    }

    /**
     * Label column of row i in the list on show.
     */
    private String row(int i) {
        return new String(screen.menu.getItems()[i][0]);
    }

    @Test
    public void optionsShowAndToggleEachSetting() throws Exception {
        // Row 5 opens options (dialog 6). The ids picked below (1, 4, 5) are row ids, not
        // positions, since the vibration row with id 4 sits at position 1.
        Emulator.choose(5);
        assertEquals(6, screen.currentDialog);
        boolean music = GameCanvas.soundOn;
        Emulator.choose(1);
        assertEquals(!music, GameCanvas.soundOn);
        // Each label shows the state after toggling, so if music was on it now reads "Music: Off".
        assertEquals(music ? "Music: Off" : "Music: On", row(0));
        boolean vibration = GameCanvas.vibrationOn;
        Emulator.choose(4);
        assertEquals(!vibration, GameCanvas.vibrationOn);
        assertEquals(vibration ? "Vibration: Off" : "Vibration: On", row(1));
        boolean animations = GameCanvas.animationsOn;
        Emulator.choose(5);
        assertEquals(!animations, GameCanvas.animationsOn);
        assertEquals(animations ? "Animation: Off" : "Animation: On", row(2));
        assertEquals(3, screen.menu.getItemCount());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(5, screen.currentDialog);
    }

    @Test
    public void savedSettingsAreReadBackByTheLoader() throws Exception {
        // Written in the order the loader reads the settings: version string, then music,
        // vibration and animation flags, then an int. Music on with vibration and animation off
        // differs from the values forced below.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("1.0.0");
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(-1);
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("b", true);
        // RMS numbers records from 1, so an existing settings record is overwritten in place and
        // otherwise added as the first record.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } else {
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        rs.closeRecordStore();
        GameCanvas.vibrationOn = true;
        GameCanvas.animationsOn = true;
        // Event 9 makes the game reload its settings. Vibration turning off is the sign the load
        // has run, and the other two flags are checked after it.
        screen.enqueueEvent(9);
        Emulator.waitUntil(() -> !GameCanvas.vibrationOn);
        assertTrue(GameCanvas.soundOn);
        assertFalse(GameCanvas.animationsOn);
    }

    @Test
    public void helpPagesScrollAndAboutShowsVersionAndVendor() throws Exception {
        // Row 8 opens help (dialog 11) and its row 0 opens a page (dialog 12). The left soft key
        // labelled "More" scrolls it by one.
        Emulator.choose(8);
        assertEquals(11, screen.currentDialog);
        Emulator.choose(0);
        assertEquals(12, screen.currentDialog);
        assertEquals("More", Emulator.text(screen.leftLabel));
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(1, screen.getScrollOffset());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(11, screen.currentDialog);
        // Row 3 of help shows about. Its first item holds the title, version and vendor lines.
        Emulator.choose(3);
        char[][] lines = screen.menu.getItems()[0];
        assertEquals("Version 1.0.0", new String(lines[1]));
        assertEquals("Block Tower Developers", new String(lines[2]));
    }

    @Test
    public void highScoresListTheDefaultTable() throws Exception {
        // With no scores saved, the default table lists ten rows, the first worth 93500.
        Emulator.choose(9);
        assertEquals(9, screen.currentDialog);
        assertEquals(10, screen.menu.getItemCount());
        assertEquals("1 Alex", row(0));
        assertEquals("93500", new String(screen.menu.getItems()[0][1]));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(5, screen.currentDialog);
    }

    @Test
    public void awardsShowWhetherEachIsWon() throws Exception {
        // Set before the awards dialog is built, so the first row reads Yes while the second stays
        // No.
        screen.awardFlags[3] = true;
        Emulator.choose(3);
        assertEquals(48, screen.currentDialog);
        assertEquals("First Win", row(0));
        assertEquals("Yes", new String(screen.menu.getItems()[0][1]));
        assertEquals("No", new String(screen.menu.getItems()[1][1]));
    }

    @Test
    public void moreGamesOpensTheCatalogAddress() throws Exception {
        // The emulator reports the address the game asks to open as a message, so the listener
        // collects every message text.
        final List<String> said = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                said.add(text);
            }
        });
        // Row 6 asks first (dialog 8). The left soft key accepts, and the menu returns while the
        // address is reported.
        Emulator.choose(6);
        assertEquals(8, screen.currentDialog);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(5, screen.currentDialog);
        Emulator.waitUntil(() -> said.toString().contains("http://localhost:8080/catalog"));
        // The settings record exists after following the link.
        assertTrue(GameCanvas.readRecord("b") != null);
    }
}
