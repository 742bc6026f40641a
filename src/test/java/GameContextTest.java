/*
 * Checks GameContext against hand-worked frame offsets and against the shipped puzzles.txt. One
 * test compares the first record with the file's text lines to pin the row and column order.
 * Another loads every record and verifies the Sudoku rules, plus that the regions are not the
 * plain 3x3 boxes. JUnit builds a new instance for each test, so the loadPuzzle calls within one
 * test reuse the same arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The sprite frames of the numbers and the shipped puzzle data.
 */
public class GameContextTest
{

    private final GameContext context = new GameContext();

    @Test
    public void timeIsSplitIntoMinutesColonAndSeconds()
    {
        // 0 s gives 00:00. Zero digits are srcX 0 and the colon is 70.
        assertArrayEquals(new short[][] {{0, 0}, {0, 0}, {70, 0}, {0, 0}, {0, 0}}, this.context.splitTime(0, (byte) 2));
        // 69 s is 1 min 9 s, so the digits 0, 1 and 0, 9 map to srcX 0, 7, 0, 63.
        assertArrayEquals(new short[][] {{0, 0}, {7, 0}, {70, 0}, {0, 0}, {63, 0}}, this.context.splitTime(69, (byte) 2));
        // 3599 s is 59:59, the largest time that fits in two minute digits.
        assertArrayEquals(new short[][] {{35, 0}, {63, 0}, {70, 0}, {35, 0}, {63, 0}}, this.context.splitTime(3599, (byte) 2));
        // 3600 s is 60 minutes, so the first minute digit is 6 (srcX 42).
        assertArrayEquals(new short[][] {{42, 0}, {0, 0}, {70, 0}, {0, 0}, {0, 0}}, this.context.splitTime(3600, (byte) 2));
    }

    @Test
    public void pointsAreSplitLeastSignificantFirstWithAMinimum()
    {
        // 0 still yields one frame when minDigits is 1.
        assertArrayEquals(new short[][] {{0, 0}}, this.context.splitPoints(0, (byte) 1));
        // 120 comes out reversed, as 0, 2, 1.
        assertArrayEquals(new short[][] {{0, 0}, {18, 0}, {9, 0}}, this.context.splitPoints(120, (byte) 1));
        // 7 is padded to three frames, with the upper two at 0.
        assertArrayEquals(new short[][] {{63, 0}, {0, 0}, {0, 0}}, this.context.splitPoints(7, (byte) 3));
    }

    @Test
    public void aPuzzleLandsRowFirstAndItsRegionsColumnFirst() throws Exception
    {
        BufferedReader data = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/puzzles.txt")));
        String[] lines = new String[13];
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = data.readLine();
        }
        int level = Integer.parseInt(lines[0]);
        String regionRow = lines[1];
        String puzzleRow = lines[12];
        this.context.loadPuzzle(0);
        assertEquals(level, this.context.level);
        for (int col = 0; col < 9; col++)
        {
            // Comparing regions[col][0] with the file's first region row shows regions are stored
            // transposed; puzzle[1][col] shows puzzle is not.
            assertEquals(regionRow.charAt(col) - '0', this.context.regions[col][0]);
            assertEquals(puzzleRow.charAt(col) - '0', this.context.puzzle[1][col]);
        }
    }

    @Test
    public void everyPuzzleKeepsTheRules()
    {
        // Needs at least three records.
        assertTrue(this.context.puzzleCount() >= 3);
        for (int id = 0; id < this.context.puzzleCount(); id++)
        {
            this.context.loadPuzzle(id);
            assertTrue(this.context.level >= 1 && this.context.level <= 5);
            // Bit masks of the digits seen per row, column and region. Region numbers run 1 to 9,
            // hence the size of 10.
            int[] rows = new int[9];
            int[] cols = new int[9];
            int[] regions = new int[10];
            int[] sizes = new int[10];
            boolean boxes = true;
            for (int row = 0; row < 9; row++)
            {
                for (int col = 0; col < 9; col++)
                {
                    int digit = this.context.solution[row][col];
                    int region = this.context.regions[col][row];
                    int given = this.context.puzzle[row][col];
                    // A given is either blank (0) or equal to the solution digit.
                    assertTrue(given == 0 || given == digit);
                    // Sets bit digit. A complete row has bits 1 to 9, which is 0x3FE.
                    rows[row] |= 1 << digit;
                    cols[col] |= 1 << digit;
                    regions[region] |= 1 << digit;
                    sizes[region]++;
                    // boxes stays true only if every cell shares the region of its box's top-left
                    // cell, that is, if the regions are the standard 3x3 boxes.
                    boxes &= region == this.context.regions[col / 3 * 3][row / 3 * 3];
                }
            }
            for (int i = 0; i < 9; i++)
            {
                assertEquals(0x3FE, rows[i]);
                assertEquals(0x3FE, cols[i]);
                // Region i+1 must be one connected group of 9 cells; a region split apart gives
                // fewer than 9.
                assertEquals(9, connected(this.context.regions, i + 1));
            }
            // The puzzles are jigsaw puzzles, so at least one region must differ from the boxes.
            assertFalse(boxes);
        }
    }

    // size of the connected part of the region that holds its first cell
    private static int connected(int[][] regions, int region)
    {
        // Flood fill over cell numbers 0 to 80, with cell = row*9 + col read through
        // regions[col][row]. A cell is marked seen when pushed, so it is pushed at most once and
        // 81 slots suffice.
        int[] stack = new int[81];
        boolean[] seen = new boolean[81];
        int top = 0;
        // Stops at the first cell of the region in row order. If no cell holds it, top stays 0 and
        // the result is 0.
        for (int i = 0; i < 81 && top == 0; i++)
        {
            if (regions[i % 9][i / 9] == region)
            {
                stack[top++] = i;
                seen[i] = true;
            }
        }
        int count = 0;
        while (top > 0)
        {
            int cell = stack[--top];
            count++;
            // Up and down can fall outside 0 to 80 and are filtered below. Left and right become
            // -1 at a row's edges so they don't wrap; cell 9's left neighbour would otherwise be
            // 8, the end of row 0.
            int[] next = {cell - 9, cell + 9, cell % 9 > 0 ? cell - 1 : -1, cell % 9 < 8 ? cell + 1 : -1};
            for (int n : next)
            {
                if (n >= 0 && n < 81 && !seen[n] && regions[n % 9][n / 9] == region)
                {
                    seen[n] = true;
                    stack[top++] = n;
                }
            }
        }
        return count;
    }
}
