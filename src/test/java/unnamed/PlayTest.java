package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

// New games from the main menu and the player's turn on level 1. Tests set how a block sits
// (value 0 normal, 1 loose, 2 tight) where the outcome depends on it.
public class PlayTest {
    /**
     * Shared by every test here; each test that plays starts its own game through level1.
     */
    private static GameScreen screen;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // Runs once for the class, so every test starts from the state the previous one left.
        screen = Emulator.toMainMenu();
    }

    // Level 1 with its hint closed, the cursor on the middle block of row 6.
    private static void level1() throws Exception {
        Emulator.newGame(false);
        // FIRE closes the level's hint (popup 15). The check below proves no popup is still
        // active, so later keys reach the board.
        Emulator.key(Emulator.FIRE);
        assertFalse(screen.active);
    }

    // A push (UP) or pull back (DOWN) of a block in hand, once its move (phase 14) is shown.
    private static void push(int key) throws InterruptedException {
        Emulator.key(key);
        // Waiting for phase 14 to end means the next key or check sees the push's result, not its
        // animation.
        Emulator.waitUntil(() -> screen.gamePhase != 14);
    }

    /**
     * Pushes while a block is held (phase 6) and returns how many pushes it took. The cap of 20
     * means a block that never comes out fails the caller's count instead of hanging; 20 is then
     * returned.
     */
    private static int pushUntilOut() throws InterruptedException {
        int pushes = 0;
        while (screen.gamePhase == 6 && pushes < 20) {
            push(Emulator.UP);
            pushes++;
        }
        return pushes;
    }

    @Test
    public void aNewGameLoadsTheTutorialOrLevel1AndPaintsItsScreen() throws Exception {
        Emulator.newGame(true);
        assertEquals(0, screen.currentLevel);
        assertTrue(screen.lessonPanel.visible && screen.lessonPanel.shown);
        assertEquals(0, screen.currentPopupId);
        // No assertion follows: the check is only that painting the tutorial screen does not
        // throw.
        screen.renderer.paintScreen(Image.createImage(128, 128).getGraphics());

        Emulator.newGame(false);
        assertEquals(1, screen.currentLevel);
        assertEquals("1/18", new String(screen.levelNumberText));
        assertNull(screen.leftLabel);
        assertNull(screen.rightLabel);
        // The tower starts 18 rows high; taking a block out and placing it on top makes 19.
        assertEquals(18, screen.board.extent);
        assertEquals(15, screen.currentPopupId);
        Emulator.key(Emulator.FIRE);
        // With the hint closed, the tower's blocks fill the middle of the screen (a particle may
        // pass over a few pixels).
        Image shot = Image.createImage(128, 128);
        screen.renderer.paintScreen(shot.getGraphics());
        Image blocks = Image.createImage("/blocksenv1.png");
        int[] art = new int[blocks.getWidth() * blocks.getHeight()];
        blocks.getRGB(art, 0, blocks.getWidth(), 0, 0, blocks.getWidth(), blocks.getHeight());
        Set<Integer> colours = new HashSet<Integer>();
        for (int colour : art) {
            // Forcing full alpha lets art pixels and screen pixels match on colour alone, whatever
            // their alpha bits.
            colours.add(colour | 0xFF000000);
        }
        int[] column = new int[40];
        // Reads a column 1 pixel wide at x 56, covering y 10 to 49 (40 pixels).
        shot.getRGB(column, 0, 1, 56, 10, 1, 40);
        int tower = 0;
        for (int colour : column) {
            tower += colours.contains(colour | 0xFF000000) ? 1 : 0;
        }
        // 30 of the 40 pixels is the tolerance for a particle passing over the column.
        assertTrue(tower >= 30);
    }

    @Test
    public void aBlockTakenOutGoesOnTopAndTheTurnPassesButATightOnePushedTooFarFellsTheTower() throws Exception {
        level1();
        screen.board.rows[6].cells[1].value = 0;
        Emulator.key(Emulator.FIRE);
        assertEquals(6, screen.gamePhase);
        // A normal block in the middle of row 6 takes 11 pushes to come out.
        assertEquals(11, pushUntilOut());
        Emulator.waitUntil(() -> screen.gamePhase == 8);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.gamePhase == 3);
        assertEquals(2, screen.board.rows[6].blockCount);
        // The block on top opens a new row, index 18, holding just that one block.
        assertEquals(19, screen.board.extent);
        assertEquals(1, screen.board.rows[18].blockCount);
        assertEquals(1, screen.currentPlayer);
        assertTrue(screen.canScrollUp());

        // Same block, now tight. pushUntilOut stops once phase 6 ends, and the tower falls (phase
        // 19) rather than the block being placed.
        level1();
        screen.board.rows[6].cells[1].value = 2;
        Emulator.key(Emulator.FIRE);
        pushUntilOut();
        assertTrue(screen.towerUnstable);
        Emulator.waitUntil(() -> screen.gamePhase == 19);
    }

    @Test
    public void aStrainOf27AndOverMakesTheTowerUnstableUntilTheBlockIsPulledBack() throws Exception {
        level1();
        screen.board.rows[6].cells[1].value = 2;
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < 6; i++) {
            push(Emulator.UP);
        }
        // After 6 pushes the strain is 25, still under the limit; the 7th push brings it to 27.
        assertEquals(25, screen.towerStrain);
        assertFalse(screen.towerUnstable);
        push(Emulator.UP);
        assertEquals(27, screen.towerStrain);
        assertTrue(screen.towerUnstable);
        push(Emulator.DOWN);
        // Pulling back lowers the strain to 25 again, and the block stays held (phase 6).
        assertEquals(25, screen.towerStrain);
        assertFalse(screen.towerUnstable);
        assertEquals(6, screen.gamePhase);
    }

    @Test
    public void aPushedBlockComesOutSoonerWhereARowBesideItHasAGapAtThatEnd() throws Exception {
        level1();
        screen.board.rows[6].cells[1].value = 1;
        // With the block loose and lane 0 of row 7 empty, it comes out after 7 pushes.
        screen.board.rows[7].clearCell(0);
        Emulator.key(Emulator.FIRE);
        assertEquals(7, pushUntilOut());
    }

    @Test
    public void undoTakesBackThePullsOfAHeldBlockOneByOne() throws Exception {
        level1();
        Board block = screen.board.rows[6].cells[0];
        block.value = 1;
        // LEFT moves the cursor from the middle block to lane 0, the block kept in `block`.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        push(Emulator.UP);
        push(Emulator.UP);
        // Pushed through, the view turns to the end that sticks out and the block is held there.
        Emulator.waitUntil(() -> screen.gamePhase == 6 && screen.gripMode == 1);
        int[] at = new int[3];
        // Packs x into the high 16 bits and y into the low 16, so a position compares as one int.
        // This holds only while y stays within 0..65535; otherwise the OR overwrites x.
        at[0] = block.x << 16 | block.y;
        Emulator.key(Emulator.DOWN);
        at[1] = block.x << 16 | block.y;
        Emulator.key(Emulator.DOWN);
        at[2] = block.x << 16 | block.y;
        assertTrue(at[0] != at[1] && at[1] != at[2]);
        // Each UP takes back one pull. The third UP has nothing left to undo, so the block stays
        // at at[0].
        Emulator.key(Emulator.UP);
        assertEquals(at[1], block.x << 16 | block.y);
        Emulator.key(Emulator.UP);
        assertEquals(at[0], block.x << 16 | block.y);
        Emulator.key(Emulator.UP);
        assertEquals(at[0], block.x << 16 | block.y);
    }

    @Test
    public void theCursorSkipsHolesInARowAndPlacesTakenOnTop() throws Exception {
        level1();
        screen.board.rows[7].clearCell(1);
        // Lane 1 of row 7 is a hole, so moving up from the middle block lands on lane 0.
        Emulator.key(Emulator.UP);
        assertEquals(7, screen.activeTowerRow);
        assertEquals(0, screen.activeLane);
        // RIGHT from lane 0 skips the hole at lane 1.
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, screen.activeLane);
        // An empty place can't be taken.
        screen.board.rows[7].clearCell(2);
        Emulator.key(Emulator.FIRE);
        // Phase 3 is the turn waiting for a choice, the same phase the turn returns to once a
        // block is placed.
        assertEquals(3, screen.gamePhase);

        // Only lane 0 of the top row is left, so a block goes on top there at place 1, and the
        // next place to the left is 2, past lane 0.
        screen.board.rows[17].clearCell(1);
        screen.board.rows[17].clearCell(2);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, screen.activeLane);
        // The block is made loose so that it comes out.
        screen.board.rows[6].cells[1].value = 1;
        Emulator.key(Emulator.FIRE);
        pushUntilOut();
        // Phase 8 is the block waiting to be placed on top.
        Emulator.waitUntil(() -> screen.gamePhase == 8);
        assertEquals(17, screen.board.target);
        assertEquals(1, screen.board.x);
        Emulator.key(Emulator.LEFT);
        assertEquals(2, screen.board.x);
    }
}
