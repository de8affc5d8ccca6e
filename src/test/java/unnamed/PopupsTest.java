/*
 * Drives the emulated game by key presses and checks popups and sounds: the hint that opens with a
 * new game, the award popups reached by typed key sequences, and the menu tune following the music
 * option. Both tests share one emulator, so state left by t1 carries into t2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The second test starts a game from the main menu the first one leaves.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopupsTest {
    @Test
    public void t2_aHintClosesAndAnAwardWonByCheatChimesAndStaysWonAfterARestart() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.choose(2);
        Emulator.key('2');
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        // The hint is checked only once the menu type is 8 and sound 3 plays.
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.currentSound == 3);
        assertTrue(screen.active);
        assertEquals(15, screen.currentPopupId);
        Emulator.key(Emulator.FIRE);
        assertFalse(screen.active);
        // The typed sequence must open popup 18.
        Emulator.type("#3939");
        assertEquals(18, screen.currentPopupId);
        // An award opens to the chime.
        Emulator.waitUntil(() -> screen.currentSound == 6);
        // '#' passes from popup 18 on to popup 21.
        Emulator.key('#');
        assertEquals(21, screen.currentPopupId);
        Emulator.type("#3738");
        Emulator.waitUntil(() -> screen.currentDialog == 49 && screen.currentSound == -1);
        // With every award flag cleared, event 8 must set flags 3 and 0 again, as after a restart.
        Arrays.fill(screen.awardFlags, false);
        screen.enqueueEvent(8);
        Emulator.waitUntil(() -> screen.awardFlags[3]);
        assertTrue(screen.awardFlags[0]);
    }

    @Test
    public void t1_theMenuTuneStopsAndStartsWithTheMusicOption() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.waitUntil(() -> screen.currentSound == 0);
        assertEquals(Player.STARTED, screen.sounds[0].getState());
        // Choosing 5 and then 1 turns the music off.
        Emulator.choose(5);
        Emulator.choose(1);
        Emulator.waitUntil(() -> screen.currentSound == -1);
        assertFalse(screen.sounds[0].getState() == Player.STARTED);
        // Choosing 1 again turns it back on.
        Emulator.choose(1);
        Emulator.waitUntil(() -> screen.currentSound == 0);
        assertEquals(Player.STARTED, screen.sounds[0].getState());
    }
}
