/*
 * Each test picks up the screen exactly where the one before left it, so the static screen is
 * shared and no test can run alone. Play starts and ends through the pause menu and dialog 5.
 * Finished levels are shown by dialog 49's results, and the saved game is reloaded by queueing
 * event 8 and waiting for the level to come back. t4 and t5 change the game's fields directly and
 * then check that the loader restores them from what was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game played on through the tests in name order: begun with the tutorial, level 1 is won,
// level 2 ties the score; then a new game, and a level lost.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    private static GameScreen screen;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        screen = Emulator.toMainMenu();
    }

    /**
     * Text of one column of one row in the list on show. Column 0 holds the label and column 1 the
     * value.
     */
    private static String cell(int row, int column) {
        return new String(screen.menu.getItems()[row][column]);
    }

    /**
     * Right soft key opens the pause menu (dialog 39, as t3 checks), and its row 1 leads back to
     * the main menu.
     */
    private static void toMenuFromPlay() throws Exception {
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.choose(1);
        Emulator.waitUntil(() -> screen.currentDialog == 5);
    }

    @Test
    public void t1_aWonLevelShowsItsResultsAndTheNextLevelLoads() throws Exception {
        // Row 2 starts a new game. With the name field empty, key '2' enters "a", and the first
        // left soft key confirms the name.
        Emulator.choose(2);
        Emulator.key('2');
        Emulator.key(Emulator.LEFT_SOFT);
        // The game begins with the tutorial.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.currentLevel == 0);
        // The cheat that completes a level ends the tutorial (level 0) and brings up the results.
        Emulator.type("#3738");
        Emulator.waitUntil(() -> screen.currentDialog == 49);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.currentLevel == 1);
        // The completing cheat comes last, after the other code typed five times, so level 1 ends
        // won with its results.
        Emulator.type("#7172#7172#7172#7172#7172#3738");
        Emulator.waitUntil(() -> screen.currentDialog == 49);
        assertEquals("Level Won!", new String(screen.menu.getTitleLines()[0]));
        assertEquals("Level", cell(0, 0));
        assertEquals("1", cell(0, 1));
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8);
        assertEquals(2, screen.currentLevel);
    }

    @Test
    public void t2_aTotalEqualToThePlayersOwnEntryLeavesTheTableAsItIs() throws Exception {
        // Completing level 2 leads to level 3, then the high scores are opened from the main menu.
        Emulator.type("#3738");
        Emulator.waitUntil(() -> screen.currentDialog == 49);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.currentLevel == 3);
        toMenuFromPlay();
        // The player "a" is expected at rank 9 with 25000, with the default tenth entry still in
        // place below it.
        Emulator.choose(9);
        assertEquals("9 a", cell(8, 0));
        assertEquals("25000", cell(8, 1));
        assertEquals("10 Ivy", cell(9, 0));
        Emulator.key(Emulator.RIGHT_SOFT);
    }

    @Test
    public void t3_thePauseMenuResumesPlay() throws Exception {
        // Row 0 of the main menu resumes the game the last test left.
        Emulator.choose(0);
        Emulator.waitUntil(() -> screen.getMenuType() == 8);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(39, screen.currentDialog);
        assertEquals("Continue", cell(0, 0));
        Emulator.key(Emulator.FIRE);
        // No wait is needed after a key, because Emulator.key already sleeps three frame delays
        // plus 100 ms.
        assertEquals(8, screen.getMenuType());
        // Pausing the MIDlet from outside switches the screen to menu type 7, and the right soft
        // key returns to play.
        BaseMidlet.instance.pauseApp();
        assertEquals(7, screen.getMenuType());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(8, screen.getMenuType());
        toMenuFromPlay();
    }

    @Test
    public void t4_afterARestartContinueResumesTheSavedLevel() throws Exception {
        // Level and score are cleared in memory only. Event 8 reloads the save, so seeing level 3
        // again proves it was read from storage.
        screen.currentLevel = 0;
        screen.players[0].score = 0;
        screen.enqueueEvent(8);
        Emulator.waitUntil(() -> screen.currentLevel == 3);
        // Dialog 5 is shown directly, and its Continue row resumes the reloaded level 3 with the
        // score of 25000.
        screen.showDialog(5);
        Emulator.choose(0);
        Emulator.waitUntil(() -> screen.getMenuType() == 8);
        assertEquals(3, screen.currentLevel);
        assertEquals(25000, screen.players[0].score);
    }

    @Test
    public void t5_theSavedProgressIsReadBackByTheLoader() throws Exception {
        // These values are saved with saveRecords(-1), wiped in memory, and then reloaded by event
        // 8. Each must come back as saved: award 3, seven moves, best level 5 and the name.
        screen.awardFlags[3] = true;
        Board.moveCount = 7;
        screen.bestLevel = 5;
        screen.setPlayerName("bob".toCharArray());
        assertTrue(screen.saveRecords(-1));
        screen.awardFlags[3] = false;
        Board.moveCount = 0;
        screen.bestLevel = 0;
        screen.setPlayerName(null);
        screen.players[0].score = 0;
        // Level 9 differs from the saved level 3, so the wait below ends only once the loader has
        // run.
        screen.currentLevel = 9;
        screen.enqueueEvent(8);
        Emulator.waitUntil(() -> screen.currentLevel == 3);
        assertTrue(screen.awardFlags[3]);
        assertEquals(7, Board.moveCount);
        assertEquals(5, screen.bestLevel);
        assertEquals("bob", new String(screen.getPlayerName()));
        assertEquals(25000, screen.players[0].score);
    }

    @Test
    public void t6_continueAfterANewGameResumesThatGame() throws Exception {
        // The new game starts at level 1 after the pause menu. Continue must then resume it, not
        // the level 3 saved earlier.
        Emulator.newGame(false);
        toMenuFromPlay();
        Emulator.choose(0);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.gamePhase == 3);
        assertEquals(1, screen.currentLevel);
    }

    @Test
    public void t7_aTowerFelledOnThePlayersOwnTurnFallsWithItsSoundAndLosesTheLevel() throws Exception {
        // The cheat that fells the tower, typed on the player's own turn. Sound 2 plays, then
        // phase 19 waits for fire before the results.
        Emulator.type("#2879");
        Emulator.waitUntil(() -> screen.currentSound == 2);
        Emulator.waitUntil(() -> screen.gamePhase == 19);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.currentDialog == 49);
        assertEquals("Level Lost", new String(screen.menu.getTitleLines()[0]));
        // The results still report level 1, and fire replays that same level.
        assertEquals("1", cell(0, 1));
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.gamePhase == 3);
        assertEquals(1, screen.currentLevel);
    }
}
