package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The computer's turn on level 1, after the player has put a block on top. Tests that shape the
// tower do it while the player's block is held over the top, before the computer chooses.
public class ComputerTest {
    /**
     * One screen for the whole class, found once. Each test starts its own game from wherever the
     * last one left play.
     */
    private static GameScreen screen;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        screen = Emulator.toMainMenu();
    }

    // A new game at level 1 (through the pause menu when one is on), its hint closed; the player
    // takes a block.
    private static void playerTakesABlock() throws Exception {
        Emulator.newGame(false);
        Emulator.key(Emulator.FIRE);
        takeTheLooseMiddleBlockOfRow6();
    }

    // The player pushes the loose middle block of row 6 out and holds it over the top.
    private static void takeTheLooseMiddleBlockOfRow6() throws Exception {
        // The block is given grip 1 before the push, so the UP pushes below can take it out.
        screen.board.rows[6].cells[1].value = 1;
        Emulator.key(Emulator.FIRE);
        // Each UP is one push. The wait lets phase 14 pass before the loop checks whether the
        // block is still in phase 6.
        while (screen.gamePhase == 6) {
            Emulator.key(Emulator.UP);
            Emulator.waitUntil(() -> screen.gamePhase != 14);
        }
        // Phase 8 is the block held over the top, where the tests that shape the tower do their
        // work.
        Emulator.waitUntil(() -> screen.gamePhase == 8);
    }

    // Leaves one block in each row below the top but row 10, whose blocks get these grips (-1
    // takes the block out).
    private static void rowsOfOneBut10(int... grips) {
        // Rows 0 to 17 lie below the top. The top is row 18, as the first test's extent of 19
        // shows.
        for (int r = 0; r < 18; r++) {
            for (int c = 0; c < 3; c++) {
                Board row = screen.board.rows[r];
                // Outside row 10, a cell is cleared only while its row counts more than one block,
                // so every row keeps its last block.
                if (r == 10 ? grips[c] < 0 : row.blockCount > 1 && !row.cells[c].isEmpty()) {
                    row.clearCell(c);
                } else if (r == 10) {
                    row.cells[c].value = grips[c];
                }
            }
        }
    }

    // Fire puts the player's block on top; returns once the computer has played its turn.
    private static void computerPlays() throws Exception {
        // The waits must run in this order. Waiting for player 0 first would pass before the turn
        // had even gone to the computer.
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.currentPlayer == 1);
        // The computer is holding a block, so its turn is under way.
        Emulator.waitUntil(() -> screen.board.piece != null);
        Emulator.waitUntil(() -> screen.currentPlayer == 0 && screen.gamePhase == 3);
    }

    @Test
    public void theComputerTakesABlockOutPutsItOnTopAndTheTurnComesBack() throws Exception {
        playerTakesABlock();
        // The player's points are noted so the test can show the computer's turn leaves them
        // unchanged.
        int playerPoints = screen.players[0].step;
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.canScrollUp() && screen.gamePhase == 3);
        // Its hand leaves the place a turn starts at.
        Emulator.waitUntil(() -> screen.activeTowerRow != 17 || screen.gamePhase != 3);
        Emulator.waitUntil(() -> screen.board.piece != null);
        Emulator.waitUntil(() -> screen.currentPlayer == 0 && screen.gamePhase == 3);
        assertFalse(screen.canScrollUp());
        // The two blocks put on top start row 18, the player's and the computer's, which makes the
        // extent 19.
        assertEquals(19, screen.board.extent);
        assertEquals(2, screen.board.rows[18].blockCount);
        int below = 0;
        for (int r = 0; r < 18; r++) {
            below += screen.board.rows[r].blockCount;
        }
        // 18 rows of 3 hold 54 blocks, less the two taken out: 52.
        assertEquals(52, below);
        assertEquals(playerPoints, screen.players[0].step);
        assertTrue(screen.players[1].step > 0);
        assertFalse(screen.players[1].selected);
    }

    @Test
    public void aTowerFelledOnTheComputersTurnWinsTheLevelWithTheMovesOfBoth() throws Exception {
        playerTakesABlock();
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.canScrollUp());
        // The cheat that fells the tower, its last key once the computer holds its block.
        Emulator.type("#287");
        Emulator.waitUntil(() -> screen.board.piece != null);
        Emulator.type("9");
        // Phase 19 comes once the tower has fallen.
        Emulator.waitUntil(() -> screen.gamePhase == 19);
        assertTrue(screen.canScrollUp());
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.currentDialog == 49);
        assertEquals("Level Won!", new String(screen.menu.getTitleLines()[0]));
        // Moves of both players: one by the player and one by the computer gives "2".
        assertEquals("2", new String(screen.menu.getItems()[2][1]));
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.currentLevel == 2);
    }

    @Test
    public void inPracticeAtVeryEasyTheComputerTakesAnyBlock() throws Exception {
        // If a game is on, the test leaves it through row 1 of the pause menu.
        if (screen.getMenuType() == 8) {
            Emulator.key(Emulator.RIGHT_SOFT);
            Emulator.choose(1);
        }
        Emulator.waitUntil(() -> screen.currentDialog == 5);
        Emulator.choose(1);
        Emulator.choose(0);
        // Practice at very easy runs as level 20.
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.currentLevel == 20 && screen.gamePhase == 3);
        // No new game was started, so no hint needs closing here.
        takeTheLooseMiddleBlockOfRow6();
        Emulator.key(Emulator.FIRE);
        // Once it has chosen, it tests its block.
        Emulator.waitUntil(() -> screen.canScrollUp() && screen.gamePhase == 11);
        assertTrue(screen.players[1].selected);
    }

    @Test
    public void aBlockItsTestShowsTightIsGivenUpForAnother() throws Exception {
        playerTakesABlock();
        // Row 10 keeps three blocks. The two with grip 2 are the tight ones, and the one with grip
        // 1 is the one expected to come out.
        rowsOfOneBut10(2, 2, 1);
        computerPlays();
        Board row = screen.board.rows[10];
        assertFalse(row.cells[0].isEmpty() || row.cells[1].isEmpty());
        assertTrue(row.cells[2].isEmpty());
    }

    @Test
    public void withNoBlockLikelyToComeOutSafelyItRisksOneButNotARowsLast() throws Exception {
        playerTakesABlock();
        // Every other row is down to its last block, so the only block the computer may take is
        // one of row 10's two grip-0 blocks.
        rowsOfOneBut10(0, -1, 0);
        computerPlays();
        assertTrue(screen.players[1].selected);
        for (int r = 0; r < 18; r++) {
            // Row 10 has lost one of its two blocks, and every other row still has its last one.
            assertEquals(1, screen.board.rows[r].blockCount);
        }
    }
}
