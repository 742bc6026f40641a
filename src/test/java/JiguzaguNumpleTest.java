/*
 * Plays the real MIDlet in the headless emulator through Phone. It presses keys on its display and
 * then reads the screen's fields, some through reflection, to check the intro, cursor, digit
 * entry, solving, new puzzles, saving and the timer. Each test starts the MIDlet with an RMS mode,
 * memory or file, the latter so a save outlives a restart, and @After destroys it so the next test
 * starts fresh. press waits for the event queue before returning, and the timer checks sleep
 * around the one-second tick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 8: the game played through MicroEmulator's keys.
 */
public class JiguzaguNumpleTest
{

    /**
     * The arrow and fire codes are resolved by the game through getGameAction; the soft key codes
     * equal GameScreen's -6 and -7.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    private NumpleBoardScreen screen;

    @After
    public void stop() throws Exception
    {
        Phone.stop();
    }

    private void start(String rms) throws Exception
    {
        // Keeps the board screen that startApp created.
        this.screen = Phone.start(rms).screen;
    }

    // waits out the intro
    private void awaitBoard() throws Exception
    {
        // Polls up to 60 times 100 ms, about 6 s, for the intro to end, then asserts so a timeout
        // fails the test.
        for (int i = 0; i < 60 && !this.screen.inputEnabled; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(5, this.screen.state);
        assertTrue(this.screen.inputEnabled);
    }

    private void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            Phone.display().keyPressed(key);
        }
        // One sync after all the keys, so their effects are visible before the caller's asserts.
        Phone.sync();
    }

    private int[][] grid(String name) throws Exception
    {
        // board and cellStates are private fields read by reflection. The array objects themselves
        // come back, so later presses show up in them.
        Field field = NumpleBoardScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[][]) field.get(this.screen);
    }

    // moves the cursor from where it is to (row, col) with the down and right keys
    private void moveTo(int row, int col) throws Exception
    {
        // Uses only down and right, relying on the wrap shown in arrowsMoveTheCursorAndWrap to
        // reach cells above or to the left.
        while (this.screen.selectedRow != row)
        {
            press(DOWN);
        }
        while (this.screen.selectedCol != col)
        {
            press(RIGHT);
        }
    }

    // first cell, row by row, whose given digit is (or, with given false, is not) set
    private int[] cell(boolean given)
    {
        for (int i = 0; i < 81; i++)
        {
            // Reads givens from context.puzzle rather than the board, so entered digits don't
            // change the answer.
            if ((this.screen.context.puzzle[i / 9][i % 9] != 0) == given)
            {
                return new int[] {i / 9, i % 9};
            }
        }
        throw new AssertionError();
    }

    @Test
    public void startShowsAPuzzleOfTheDataAfterItsIntro() throws Exception
    {
        start("memory");
        // Right after start the intro is showing (state 2) and input is off.
        assertEquals(2, this.screen.state);
        assertFalse(this.screen.inputEnabled);
        awaitBoard();
        // A fresh GameContext reloads the same record to compare with what the screen holds.
        GameContext data = new GameContext();
        data.loadPuzzle(this.screen.puzzleId);
        assertArrayEquals(data.puzzle, this.screen.context.puzzle);
        assertArrayEquals(data.puzzle, grid("board"));
        assertEquals(data.level, this.screen.context.level);
        // Both coordinates are non-negative, so a zero sum means the cursor starts at (0, 0).
        assertEquals(0, this.screen.selectedRow + this.screen.selectedCol);
        assertEquals(0, this.screen.context.points);
    }

    @Test
    public void arrowsMoveTheCursorAndWrap() throws Exception
    {
        start("memory");
        awaitBoard();
        int[][] board = grid("board");
        // From (0, 0), up and left wrap to row 8 and column 8.
        press(UP, LEFT);
        assertEquals(8, this.screen.selectedRow);
        assertEquals(8, this.screen.selectedCol);
        assertEquals(board[8][8], this.screen.selectedValue);
        // Down wraps to row 0, the first right to column 0 and the second to column 1.
        press(DOWN, RIGHT, RIGHT);
        assertEquals(0, this.screen.selectedRow);
        assertEquals(1, this.screen.selectedCol);
        assertEquals(board[0][1], this.screen.selectedValue);
    }

    @Test
    public void digitsCycleOnOpenCellsOnly() throws Exception
    {
        start("memory");
        awaitBoard();
        int[] open = cell(false);
        moveTo(open[0], open[1]);
        int[][] board = grid("board");
        int[][] states = grid("cellStates");
        // Pairs of (digit, state) after each press of 5: 5 with state 2, then 5 with state 3, then
        // 0 with state 1, so the same digit cycles the cell back to empty.
        int[] expected = {5, 2, 5, 3, 0, 1};
        for (int i = 0; i < expected.length; i += 2)
        {
            press('5');
            assertEquals(expected[i], board[open[0]][open[1]]);
            assertEquals(expected[i + 1], states[open[0]][open[1]]);
        }
        // A different digit replaces the entry with state 2, and 0 clears it to state 1.
        press('5', '7');
        assertEquals(7, board[open[0]][open[1]]);
        assertEquals(2, states[open[0]][open[1]]);
        press('0');
        assertEquals(0, board[open[0]][open[1]]);
        assertEquals(1, states[open[0]][open[1]]);

        int[] given = cell(true);
        moveTo(given[0], given[1]);
        int digit = board[given[0]][given[1]];
        // On a given cell, 0, another digit (d % 9 + 1 differs from d for 1 to 9) and d itself
        // must all leave the digit and state 0 unchanged.
        press('0', '0' + digit % 9 + 1, '0' + digit);
        assertEquals(digit, board[given[0]][given[1]]);
        assertEquals(0, states[given[0]][given[1]]);
    }

    @Test
    public void solvingCountsOnceStopsTheTimerAndDisablesSaving() throws Exception
    {
        start("memory");
        awaitBoard();
        int[][] solution = this.screen.context.solution;
        // Enters the solution into every open cell in row order; the last entry completes the
        // board.
        for (int i = 0; i < 81; i++)
        {
            if (this.screen.context.puzzle[i / 9][i % 9] == 0)
            {
                moveTo(i / 9, i % 9);
                press('0' + solution[i / 9][i % 9]);
            }
        }
        assertEquals(1, this.screen.context.points);
        assertEquals(3, this.screen.state);
        int timer = this.screen.timer;
        // The right soft key and a move after solving must neither save nor count the puzzle
        // again.
        press(SOFT_RIGHT, DOWN);
        assertFalse(this.screen.saved);
        assertEquals(1, this.screen.context.points);
        // Waits over a second, so a running timer would have ticked.
        Thread.sleep(1500);
        assertEquals(timer, this.screen.timer);
    }

    @Test
    public void fireAndLeftSoftKeyStartANewPuzzle() throws Exception
    {
        start("memory");
        awaitBoard();
        // Both keys are tried in turn in one run, each from the middle of play.
        for (int key : new int[] {FIRE, SOFT_LEFT})
        {
            // Lets the timer run so that its reset to 0 shows.
            Thread.sleep(1500);
            assertNotEquals(0, this.screen.timer);
            int[] open = cell(false);
            moveTo(open[0], open[1]);
            // A digit goes in first so the new board can be checked to be unchanged.
            press('1', key);
            assertEquals(2, this.screen.state);
            assertEquals(0, this.screen.timer);
            awaitBoard();
            assertArrayEquals(this.screen.context.puzzle, grid("board"));
            assertEquals(0, this.screen.selectedRow + this.screen.selectedCol);
        }
    }

    @Test
    public void aSavedGameContinuesAtTheNextStart() throws Exception
    {
        // Deletes scratchpad3.rs in every store folder under the user's .microemulator directory,
        // so no earlier save is resumed.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        for (File dir : stores.exists() ? stores.listFiles() : new File[0])
        {
            new File(dir, "scratchpad3.rs").delete();
        }
        start("file");
        awaitBoard();
        int[] open = cell(false);
        moveTo(open[0], open[1]);
        press('4', '4');
        // Points are set directly to check that they survive the save.
        this.screen.context.points = 3;
        // Waits past a tick so the saved timer is above 0.
        Thread.sleep(1200);
        press(SOFT_RIGHT);
        assertTrue(this.screen.saved);
        GameContext before = this.screen.context;
        int[][] board = grid("board");
        int[][] states = grid("cellStates");
        int timer = this.screen.timer;
        // Destroys the MIDlet; the next start reads the same file store.
        Phone.stop();

        start("file");
        // A resumed game skips the intro, with play state and input on at once.
        assertEquals(5, this.screen.state);
        assertTrue(this.screen.inputEnabled);
        assertArrayEquals(board, grid("board"));
        assertArrayEquals(states, grid("cellStates"));
        // Pressing 4 twice left the cell in state 3, which must come back unchanged.
        assertEquals(3, states[open[0]][open[1]]);
        assertArrayEquals(before.puzzle, this.screen.context.puzzle);
        assertArrayEquals(before.solution, this.screen.context.solution);
        assertArrayEquals(before.regions, this.screen.context.regions);
        assertEquals(before.level, this.screen.context.level);
        assertEquals(3, this.screen.context.points);
        assertEquals(open[0], this.screen.selectedRow);
        assertEquals(open[1], this.screen.selectedCol);
        assertTrue(timer > 0);
        assertEquals(timer, this.screen.timer);
    }

    @Test
    public void theTimerCountsSecondsInPlayOnly() throws Exception
    {
        start("memory");
        awaitBoard();
        Thread.sleep(2200);
        assertTrue(this.screen.timer >= 2);
        // Making another displayable current hides the canvas, so the timer must hold still.
        Display display = Phone.display().getDisplay();
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("other"));
        Phone.sync();
        int timer = this.screen.timer;
        Thread.sleep(1500);
        assertEquals(timer, this.screen.timer);
        display.setCurrent(canvas);
        // In 2.5 s of play the timer would tick twice, yet 3600 is expected: the test requires it
        // to stop counting at one hour.
        this.screen.timer = 3599;
        Thread.sleep(2500);
        assertEquals(3600, this.screen.timer);
    }
}
