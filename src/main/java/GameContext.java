/*
 * Holds the puzzle state shared by the game screens. The constructor reads every decimal digit of
 * the puzzles.txt resource into one byte array, and loadPuzzle copies one fixed-size record of it
 * into level and the three 9x9 grids. The split methods turn a time or a count into source offsets
 * of sprite frames, so drawing code only copies image regions.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * State the screens share: the puzzle in play, its level and the solved count, plus the puzzle
 * data and the sprite frames of the numbers. puzzle and solution are indexed [row][column],
 * regions [column][row].
 */
public class GameContext
{

    /**
     * Digits a puzzle takes in the data: its level, then 81 region numbers, 81 puzzle digits and
     * 81 solution digits, each group row by row.
     */
    private static final int PUZZLE_DIGITS = 1 + 3 * 81;

    int level = 0;
    int difficulty = 0;
    // puzzles solved so far
    int points = 0;
    // 0 is an empty cell
    int[][] puzzle = new int[9][9];
    int[][] solution = new int[9][9];
    int[][] regions = new int[9][9];
    // last frame of the intro; the loop shows one frame a second
    int animFrameCount = 2;

    // the digits of puzzles.txt, everything else left out
    private byte[] puzzleData;

    public GameContext()
    {
        ByteArrayOutputStream digits = new ByteArrayOutputStream();
        try
        {
            InputStream in = getClass().getResourceAsStream("/puzzles.txt");
            int c;
            while ((c = in.read()) != -1)
            {
                // Any other character, such as a newline, is skipped, so only the order of the
                // digits in the file matters.
                if (c >= '0' && c <= '9')
                {
                    digits.write(c - '0');
                }
            }
            in.close();
        }
        catch (IOException e)
        {
        }
        // If an IOException occurs, the digits read before it are kept, and puzzleCount counts
        // only the complete records among them.
        this.puzzleData = digits.toByteArray();
    }

    public int puzzleCount()
    {
        // Integer division drops a trailing partial record; for example, 500 digits hold two
        // records of 244 (488), and the last 12 are ignored.
        return this.puzzleData.length / PUZZLE_DIGITS;
    }

    /**
     * Loads puzzle number id of the data into level, puzzle, solution and regions.
     */
    public void loadPuzzle(int id)
    {
        // id must be in 0 to puzzleCount() - 1, or the reads below run past the array.
        int start = id * PUZZLE_DIGITS;
        this.level = this.puzzleData[start];
        for (int row = 0; row < 9; row++)
        {
            for (int col = 0; col < 9; col++)
            {
                // cell is the offset of (row, col) in the region group, and the puzzle and
                // solution groups lie 81 and 162 digits further on. For example, id 0, row 1, col
                // 2 gives 12, 93 and 174.
                int cell = start + 1 + row * 9 + col;
                this.regions[col][row] = this.puzzleData[cell];
                this.puzzle[row][col] = this.puzzleData[cell + 81];
                this.solution[row][col] = this.puzzleData[cell + 162];
            }
        }
    }

    /**
     * The image of the resource "/" + name, or null when it can't be read.
     */
    public Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Frames {srcX, srcY} in nmple_time.png for mm:ss, each part with the given number of digits:
     * digit d at srcX 7*d, the colon at 70.
     */
    public short[][] splitTime(int seconds, byte digits)
    {
        // Holds one frame per digit of each part plus the colon. Minutes fill 0 to digits-1, the
        // colon sits at digits, and seconds come after it.
        short[][] frames = new short[digits * 2 + 1][];
        int minutes = seconds / 60;
        seconds = seconds % 60;
        // Fills from the last digit back, taking the lowest decimal digit of each part on every
        // pass. Higher minute digits that don't fit are dropped, so 6000 s (100 minutes) shows as
        // 00:00.
        for (int i = digits - 1; i >= 0; i--)
        {
            frames[i] = new short[] {(short) (7 * (minutes % 10)), 0};
            frames[digits + 1 + i] = new short[] {(short) (7 * (seconds % 10)), 0};
            minutes /= 10;
            seconds /= 10;
        }
        // For 69 s and 2 digits the frames are srcX 0, 7, 70, 0, 63.
        frames[digits] = new short[] {70, 0};
        return frames;
    }

    /**
     * Frames {9*d, 0} in nmple_seikai.png, least significant digit first, at least minDigits of
     * them.
     */
    public short[][] splitPoints(int points, byte minDigits)
    {
        int count = 0;
        // Counts decimal digits; 0 counts none, so minDigits alone decides its length.
        for (int rest = points; rest > 0; rest /= 10)
        {
            count++;
        }
        // Frames beyond count hold 0, padding the high end.
        short[][] frames = new short[Math.max(count, minDigits)][];
        for (int i = 0; i < frames.length; i++)
        {
            // For example, 120 yields digits 0, 2, 1, that is srcX 0, 18, 9.
            frames[i] = new short[] {(short) (9 * (points % 10)), 0};
            points /= 10;
        }
        return frames;
    }

    // srcX of the level's 18x18 frame in nmple_LEVEL12345.png
    public int levelToDigit(int level)
    {
        // Levels 1 to 5 map to srcX 0, 18, 36, 54 and 72.
        return (level - 1) * 18;
    }
}
