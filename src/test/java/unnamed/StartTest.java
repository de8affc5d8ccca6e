/*
 * Starts the emulated midlet from its JAD and checks that it runs, then that its first start
 * reaches the main menu with the expected title, item count and soft-key labels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsFromItsJad() throws Exception {
        GameScreen screen = Emulator.start();
        assertTrue(BaseMidlet.instance instanceof com.ixtatec.jenga.Jenga);
        assertTrue(screen.running);
    }

    @Test
    public void theFirstStartEndsOnTheMainMenuWhoseSelectionMoves() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Board menu = screen.menu;
        assertEquals(-2, menu.getType());
        assertEquals("Main Menu", new String(menu.getTitleLines()[0]));
        assertEquals(8, menu.getItemCount());
        assertEquals("Select", Emulator.text(screen.leftLabel));
        assertEquals("Exit", Emulator.text(screen.rightLabel));
        // Moves are checked against the starting row, so the test holds wherever the selection
        // begins.
        int row = menu.getSelectedRow();
        Emulator.key(Emulator.DOWN);
        assertEquals(row + 1, screen.menu.getSelectedRow());
        Emulator.key(Emulator.UP);
        assertEquals(row, screen.menu.getSelectedRow());
    }
}
