/*
 * Runs the play screen of a 9×9 digit puzzle on a 240×240 canvas. It keeps the player's board and
 * a per-cell state grid, and turns key presses into cursor moves and digit entries. handleKey
 * changes the model, sets phase and asks for a repaint. paint then picks a full redraw
 * (drawBoard), a cursor-move repaint (finishMove) or a digit-entry repaint (drawSelection). Board
 * and states come from context.puzzle in newPuzzle or from the "scratchpad3" record store in
 * loadGame, and saveGame writes them back in the same field order. isSolved compares the board
 * with context.solution, and region borders are drawn from context.regions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class NumpleBoardScreen extends GameScreen
{

    /**
     * Top-left corner of the 170-px square that fillArea clears for the board. Cells start 3 px
     * inside it, at x = 36 + col*19 and y = 61 + row*19, so the cell in column 8, row 8 spans x
     * 188–206 and y 213–231.
     */
    private static final int BOARD_X = 33;
    private static final int BOARD_Y = 58;

    /**
     * Player's digits indexed [row][col], with 0 for an empty cell. It stays null until newPuzzle
     * or loadGame allocates it, and drawBoard builds it through newPuzzle when mode is 5 and it is
     * still null.
     */
    private int[][] board = null;
    // 0 = given digit, 1 = empty, 2 = entered digit, 3 = small red mark
    private int[][] cellStates = new int[9][9];

    /**
     * Cursor column and row; the wrapping arrow handlers in handleKey keep each in 0..8, and both
     * are saved and restored with the game.
     */
    int selectedCol = 0;
    int selectedRow = 0;
    /**
     * Cursor position before the last arrow move; finishMove uses it to paint the old row or
     * column back to plain tiles.
     */
    int previousCol = 0;
    int previousRow = 0;
    int reserved1 = 0;
    int reserved2 = 0;
    int reserved3 = 0;
    int reserved4 = 0;
    /**
     * Last digit key pressed, 1–9; key 0 leaves it as it was.
     */
    int inputDigit = 0;
    /**
     * Digit whose every occurrence drawFilledCells emphasizes, 0 meaning none. Digit keys set it,
     * finishMove sets it to the digit under the new cursor, and emptying a cell resets it to 0.
     */
    int selectedValue = 0;

    private Image levelLogoImage;
    private Image answerBoxImage;
    private Image timeBgImage;
    private Image levelDigitsImage;
    private Image answerDigitsImage;
    private Image blackTextboxImage;
    private Image blueTextboxImage;
    private Image redDigitsImage;
    private Image backgroundImage;

    private Image frame1Image;
    private Image frame2Image;
    /**
     * Large-digit strip used by drawFilledCells; digit d is taken at source offset d*9 with width
     * 9, like the black and blue strips.
     */
    private Image currentDigitalImage;
    /**
     * Cell tile strip used at source offsets 0 (plain cell), 19 (cursor cell) and 38 (cursor row
     * and column).
     */
    private Image boxImage;

    /**
     * Set by handleKey when a cell is emptied and cleared by drawSelection, which then leaves out
     * its drawFilledCells pass.
     */
    private boolean clearPending = false;
    private Image lineWImage;
    private Image lineHImage;

    /**
     * finishMove works only while this is true and canMove is false; it clears this during its
     * repaint and sets it again at the end.
     */
    private boolean moveReady = true;   // true = accept arrow key move
    /**
     * False during drawBoard's first drawCellStates pass, where all tiles were just painted. It is
     * true afterward, so partial repaints put a plain tile under entered digits before adding any
     * highlight.
     */
    private boolean drawBoxes = false;   // true = redraw the box behind entered digits
    /**
     * Each arrow key clears this and finishMove sets it back, so a second arrow press that arrives
     * before that repaint is ignored.
     */
    private boolean canMove = true;   // true = key movement is allowed

    /**
     * Leaves board null; resetCounters sets state and frameTick to 0.
     */
    public NumpleBoardScreen(JiguzaguNumple app, GameContext ctx)
    {
        super(app, ctx);
        resetCounters();
    }

    /**
     * Zeroes state and frameTick; updateGame does not advance the timer while state is 0.
     */
    public void resetCounters()
    {
        state = 0;
        frameTick = 0;
    }

    /**
     * While not paused, counts up to 3600 and redraws the time digits over a white 37×16 patch at
     * (169, 24). The digits are split before the increment, so the drawn value is the count from
     * before this tick.
     */
    protected void updateTimer()
    {
        short[][] frames = context.splitTime(this.timer, (byte) 2);
        if (!this.paused)
        {
            // At 3600 the counter stops and the same time keeps being drawn.
            if (this.timer < 3600)
            {
                this.timer++;
            }

            this.screenGraphics.setColor(255, 255, 255);
            this.screenGraphics.fillRect(169, 24, 37, 16);
            // The time digit image is fetched through context.loadImage on every tick rather than
            // kept in a field.
            Image timeDigitsImage = context.loadImage("nmple_time.png");

            for (int i = 0; i < frames.length; i++)
            {
                // Each entry of frames is passed as the source offsets of one 7×14 time digit,
                // placed 7 px apart starting at x = 170.
                drawSprite(timeDigitsImage, 170 + (i * 7), 25, frames[i][0], frames[i][1], 7, 14);
            }

            refreshTimer();
        }
    }

    private void drawBoard(Graphics g)
    {

        // With mode 5 a missing board is built from context.puzzle; in the other modes the board
        // that is already present is drawn.
        if (mode != 1)
        {
            if (mode == 5)
            {
                if (this.board == null)
                {
                    newPuzzle();
                }
            }
            else if (mode == 4)
            {
            }
        }

        fillArea(g, 0, 0, 240, 240);
        // ready lets updateGame start advancing the timer.
        ready = true;

        // Draw static UI
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(levelLogoImage, 30, 6, Graphics.LEFT | Graphics.TOP);
        drawSprite(levelDigitsImage, 105, 6, context.levelToDigit(context.level), 0, 18, 18);
        g.drawImage(answerBoxImage, 30, 26, Graphics.LEFT | Graphics.TOP);

        // Score digits from splitPoints are laid out right to left, 9 px apart, starting at x =
        // 120.
        short[][] scoreFrames = context.splitPoints(context.points, (byte) 1);

        for (int i = 0; i < scoreFrames.length; i++)
        {
            drawSprite(answerDigitsImage, 120 - (i * 9), 32, scoreFrames[i][0], scoreFrames[i][1], 9, 14);
        }

        g.drawImage(this.timeBgImage, 155, 7, Graphics.LEFT | Graphics.TOP);
        fillArea(g, BOARD_X, BOARD_Y, 170, 170);

        // Only passes 0 and 3 draw anything. Pass 3 uses offset 169 (60*3 - 11), so frame1Image
        // lands at y = 58 and 227, and frame2Image at x = 33 and 202.
        for (int i = 0; i < 4; i++)
        {
            if (i == 0)
            {
                g.drawImage(this.frame1Image, 36, BOARD_Y + 60 * i, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.frame2Image, BOARD_X + 60 * i, BOARD_Y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                if (i == 3)
                {
                    g.drawImage(this.frame1Image, 36, BOARD_Y + 60 * i - 11, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(this.frame2Image, BOARD_X + 60 * i - 11, BOARD_Y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // frame1Image pieces at the top edge (y = 58) and the bottom edge (y = 228), each at x =
        // 33 and x = 39.
        g.drawImage(this.frame1Image, BOARD_X, BOARD_Y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.frame1Image, 39, BOARD_Y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.frame1Image, BOARD_X, 228, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.frame1Image, 39, 228, Graphics.LEFT | Graphics.TOP);

        // Plain tiles go on all 81 cells first, so the highlight passes below only need to
        // overwrite.
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 0, 0, 19, 19);
            }
        }

        // Each pass paints one cell of the cursor's row and one of its column, so after nine
        // passes both lines are highlighted; the cursor cell is painted twice before it gets its
        // own tile.
        for (int i = 0; i < 9; i++)
        {
            drawSprite(boxImage, 36 + i * 19, 61 + (this.selectedRow * 19), 38, 0, 19, 19);
            drawSprite(boxImage, 36 + (this.selectedCol * 19), 61 + i * 19, 38, 0, 19, 19);
        }

        drawSprite(boxImage, 36 + (this.selectedCol * 19), 61 + (this.selectedRow * 19), 19, 0, 19, 19);
        // drawCellStates and drawFilledCells each end with drawGridLines as well, because the
        // tiles they repaint can cover the region borders.
        drawGridLines(g);
        this.drawBoxes = false;
        drawCellStates(g);
        this.drawBoxes = true;
        // Emphasizes every cell that holds selectedValue, on top of the state-coloured digits.
        drawFilledCells(g);

        labelsVisible = true;
        inputEnabled = true;
        // The left soft key is labelled 菜单 (menu) and the right one 保存 (save).
        setSoftKeyLabel(softKeyLeft, "菜单");
        setSoftKeyLabel(softKeyRight, "保存");
    }

    /**
     * Repaints every cell whose digit equals selectedValue, and none when that value is 0. The
     * tile depends on position: cursor tile, row/column highlight or plain. The digit comes from
     * currentDigitalImage, except a marked cell under the cursor, which keeps its small red digit.
     * Example: with selectedValue 4, a 4 in the cursor's row gets tile offset 38 and the digit at
     * source x 36.
     */
    private void drawFilledCells(Graphics g)
    {
        int cellVal = 0;

        // i walks columns (x) and j rows (y), so the board is read as board[j][i].
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                cellVal = board[j][i];

                if ((cellVal == selectedValue) && (cellVal != 0))
                {
                    if ((this.selectedCol == i) && (this.selectedRow == j))
                    {
                        drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 19, 0, 19, 19);
                    }
                    else
                    {
                        if ((this.selectedCol == i) || (this.selectedRow == j))
                        {
                            drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 38, 0, 19, 19);
                        }
                        else
                        {
                            drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 0, 0, 19, 19);
                        }
                    }

                    if ((this.selectedCol == i) && (this.selectedRow == j) && (this.cellStates[j][i] == 3))
                    {
                        // Red digits are 4 px wide and begin at digit 1, so 5 is taken from source
                        // x 16 and drawn 7 px right and 6 px down inside the cell.
                        drawSprite(redDigitsImage, 36 + i * 19 + 7, 61 + j * 19 + 6, (cellVal - 1) * 4, 0, 4, 7);
                    }
                    else
                    {
                        // Digit d is at source x d*9, for example 7 at 63, and is drawn 5 px right
                        // and 2 px down inside the cell.
                        drawSprite(currentDigitalImage, 36 + i * 19 + 5, 61 + j * 19 + 2, cellVal * 9, 0, 9, 14);
                    }
                }
            }
        }
        drawGridLines(g);
    }

    /**
     * Redraws digits by state. Given cells are drawn in black, entered cells in blue over a tile
     * that shows the cursor row/column highlight, and marked cells as a small red digit over a
     * plain or highlighted tile. Empty cells are skipped, so they keep whatever tile was painted
     * before.
     */
    private void drawCellStates(Graphics g)
    {
        int cellVal = 0;

        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                if (this.cellStates[j][i] == 0)
                {
                    cellVal = board[j][i];
                    // No tile is repainted under a given digit; it is drawn over whatever tile is
                    // already there.
                    drawSprite(this.blackTextboxImage, 36 + i * 19 + 5, 61 + j * 19 + 2, cellVal * 9, 0, 9, 14);
                }
                else
                {
                    if (this.cellStates[j][i] == 2)
                    {
                        cellVal = board[j][i];

                        // Skipped in drawBoard's pass, where the tiles are fresh; in later passes
                        // it resets the tile to plain so a highlight from the old cursor line
                        // disappears.
                        if (this.drawBoxes)
                        {
                            drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 0, 0, 19, 19);
                        }

                        if ((this.selectedCol == i) || (this.selectedRow == j))
                        {
                            drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 38, 0, 19, 19);
                        }

                        // Blue digits use the same 9-px slices and in-cell offsets as the black
                        // ones.
                        drawSprite(blueTextboxImage, 36 + i * 19 + 5, 61 + j * 19 + 2, cellVal * 9, 0, 9, 14);
                    }
                    else
                    {
                        if (this.cellStates[j][i] == 3)
                        {
                            cellVal = board[j][i];
                            if ((this.selectedCol == i) || (this.selectedRow == j))
                            {
                                drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 38, 0, 19, 19);
                            }
                            else
                            {
                                drawSprite(boxImage, 36 + i * 19, 61 + j * 19, 0, 0, 19, 19);
                            }
                            // A marked cell always gets a tile first, so no older large digit
                            // shows around the small red one.
                            drawSprite(this.redDigitsImage, 36 + i * 19 + 7, 61 + j * 19 + 6, (cellVal - 1) * 4, 0, 4, 7);
                        }
                    }
                }
            }
        }
        drawGridLines(g);
    }

    /**
     * Incremental repaint after an arrow move. It acts only when an arrow key has cleared canMove
     * and no repaint of that move is in progress, and it always redraws the region borders.
     */
    private void finishMove(Graphics g)
    {
        if ((this.moveReady) && (!this.canMove))
        {
            this.moveReady = false;
            // The digit under the new cursor becomes the emphasized value, so moving onto a 3
            // emphasizes every 3.
            this.selectedValue = board[this.selectedRow][this.selectedCol];
            int i;
            // An unchanged column means a vertical move, including the wrap from row 8 to row 0,
            // so only the old and new rows need new tiles. Otherwise the move was horizontal, and
            // the old column is cleared while the new one is highlighted.
            if (this.selectedCol == this.previousCol)
            {
                for (i = 0; i < 9; i++)
                {
                    drawSprite(boxImage, 36 + i * 19, 61 + this.previousRow * 19, 0, 0, 19, 19);
                    drawSprite(boxImage, 36 + i * 19, 61 + this.selectedRow * 19, 38, 0, 19, 19);
                }
            }
            else
            {
                for (i = 0; i < 9; i++)
                {
                    drawSprite(boxImage, 36 + this.previousCol * 19, 61 + i * 19, 0, 0, 19, 19);
                    drawSprite(boxImage, 36 + this.selectedCol * 19, 61 + i * 19, 38, 0, 19, 19);
                }
            }
            
            // The old cursor cell still lies in the new cursor's row or column, but the loop above
            // painted it plain, so it gets the highlight tile back; the new cursor cell then gets
            // the cursor tile.
            drawSprite(boxImage, 36 + this.previousCol * 19, 61 + this.previousRow * 19, 38, 0, 19, 19);
            drawSprite(boxImage, 36 + this.selectedCol * 19, 61 + this.selectedRow * 19, 19, 0, 19, 19);
            // Painting tiles erases the digits on them, so every non-empty cell is drawn again,
            // followed by the emphasized digits when a value is selected.
            drawCellStates(g);
            if (this.selectedValue != 0)
            {
                drawFilledCells(g);
            }
            // Re-enables the arrow keys in handleKey.
            this.moveReady = true;
            this.canMove = true;
        }
        drawGridLines(g);
    }

    /**
     * Repaint after a digit key. It redraws all digits, puts the cursor tile on the current cell
     * and draws its entered or marked digit again on top, then calls finishMove, which only acts
     * if a move is pending.
     */
    private void drawSelection(Graphics g)
    {
        drawCellStates(g);
        int cellVal = this.board[this.selectedRow][this.selectedCol];

        // The cursor tile covers the digit that drawCellStates just drew for this cell, so states
        // 2 and 3 are redrawn below.
        drawSprite(this.boxImage, 36 + this.selectedCol * 19, 61 + this.selectedRow * 19, 19, 0, 19, 19);

        if (this.cellStates[this.selectedRow][this.selectedCol] == 2)
        {

            drawSprite(this.blueTextboxImage, 36 + this.selectedCol * 19 + 5, 61 + this.selectedRow * 19 + 2, cellVal * 9, 0, 9, 14);

        }
        else if (this.cellStates[this.selectedRow][this.selectedCol] == 3)
        {
            drawSprite(this.redDigitsImage, 36 + this.selectedCol * 19 + 7, 61 + this.selectedRow * 19 + 6, (cellVal - 1) * 4, 0, 4, 7);
        }

        // After a clear selectedValue is 0, so drawFilledCells would match nothing and is left
        // out.
        if (this.clearPending)
        {
            this.clearPending = false;
            finishMove(g);
        }
        else
        {
            finishMove(g);
            drawFilledCells(g);
        }

        drawGridLines(g);
    }

    /**
     * Picks the redraw by phase: full board, move repaint or entry repaint; any other phase draws
     * nothing here.
     */
    protected void paint(Graphics g)
    {

        if (phase == PHASE_BOARD)
        {
            drawBoard(g);
        }
        else
        {
            if (phase == PHASE_MOVE)
            {
                finishMove(g);
            }

            else if (phase == PHASE_ENTRY)
            {
                drawSelection(g);
            }
        }
    }

    protected void loadImages()
    {
        // Input stays off from here until drawBoard finishes and enables it again.
        this.inputEnabled = false;

        this.frame1Image = context.loadImage("nmple_textbox_frame-1.png");
        this.frame2Image = context.loadImage("nmple_textbox_frame-2.png");
        this.lineHImage = context.loadImage("line-h.png");
        this.lineWImage = context.loadImage("line-w.png");
        this.boxImage = context.loadImage("nmple_box.png");
        this.levelDigitsImage = context.loadImage("nmple_LEVEL12345.png");
        this.timeBgImage =context.loadImage("nmple_time_bg.png");
        this.levelLogoImage = context.loadImage("nmple_levellogo.png");
        this.answerBoxImage = context.loadImage( "nmple_seikaibox.png");
        this.answerDigitsImage = context.loadImage("nmple_seikai.png");
        this.blackTextboxImage = context.loadImage("nmple_textbox_blk-all.png");
        this.blueTextboxImage = context.loadImage("nmple_textbox_blue-all.png");
        this.redDigitsImage = context.loadImage("nmple_sred-all.png");
        this.currentDigitalImage = context.loadImage("CurrentDigital.png");
        this.backgroundImage = context.loadImage("zgnmple_bg_all.png");
    }

    /**
     * Drops this screen's references to most images; currentDigitalImage and backgroundImage keep
     * theirs. loadImages has to run again before drawBoard or drawIntro can draw.
     */
    protected void releaseImages()
    {
        this.frame1Image = null;
        this.frame2Image = null;
        this.lineHImage = null;
        this.lineWImage = null;
        this.boxImage = null;
        this.levelLogoImage = null;
        this.answerBoxImage = null;
        this.timeBgImage = null;
        this.levelDigitsImage = null;
        this.answerDigitsImage = null;
        this.blackTextboxImage = null;
        this.blueTextboxImage = null;
        this.redDigitsImage = null;
    }

    protected void deactivate()
    {
        // Key presses are ignored until drawBoard enables input again.
        this.inputEnabled = false;
    }

    /**
     * Writes the whole game to one record of the "scratchpad3" store, creating the store if
     * needed, and sets saved to report the outcome. The layout is the level as a byte, difficulty
     * and points as ints, then per row nine ints each of board, cellStates, puzzle, solution and
     * regions, then six trailing ints. That totals 1 + 8 + 9*45*4 + 24 = 1653 bytes. loadGame
     * reads the same order, so the two methods must change together.
     */
    public void saveGame()
    {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        RecordStore store = null;

        try
        {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            int row = 0;
            int col = 0;
            out.writeByte(context.level);
            out.writeInt(context.difficulty);
            out.writeInt(context.points);

            // Rows are interleaved: all five arrays are written for row 0 before row 1 begins.
            for (row = 0; row < 9; ++row)
            {
                for (col = 0; col < 9; ++col)
                {
                    out.writeInt(board[row][col]);
                }

                for (col = 0; col < 9; ++col)
                {
                    out.writeInt(this.cellStates[row][col]);
                }

                for (col = 0; col < 9; ++col)
                {
                    out.writeInt(context.puzzle[row][col]);
                }

                for (col = 0; col < 9; ++col)
                {
                    out.writeInt(context.solution[row][col]);
                }


                for (col = 0; col < 9; ++col)
                {
                    out.writeInt(context.regions[row][col]);
                }
            }

            // selectedValue is stored too, so the same digits stay emphasized after a load.
            out.writeInt(this.selectedCol);
            out.writeInt(this.selectedRow);
            out.writeInt(this.previousCol);
            out.writeInt(this.previousRow);
            out.writeInt(this.timer);
            out.writeInt(this.selectedValue);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("scratchpad3", true);
            out.close();
            bytes.close();
            // In a new store the first record gets id 1, since record ids start at 1; later saves
            // overwrite that record.
            if (store.getNumRecords() < 1)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            // Reached only when the write succeeded; any failure sets saved to false.
            saved = true;
        }
        catch (Exception e)
        {
            // On any failure it closes whatever was opened, and errors from closing are ignored.
            saved = false;
            try
            {
                if (out != null)
                {
                    out.close();
                }

                if (bytes != null)
                {
                    bytes.close();
                }

                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception closeError)
            {
            }
        }

        bytes = null;
        out = null;
        store = null;
        // Hints the VM to reclaim the buffers.
        System.gc();
    }

    /**
     * Restores the state written by saveGame and returns true. It returns false when the store is
     * missing or empty, the stored level is not positive, or any read fails. Fields are read in
     * exactly saveGame's order.
     */
    protected boolean loadGame()
    {
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        // New zero-filled arrays replace the board, states, puzzle and solution before anything is
        // read, so a failed load leaves them empty or partly filled. context.regions is not
        // reallocated and must already be a 9×9 array.
        this.board = new int[9][9];
        this.cellStates = new int[9][9];
        context.puzzle = new int[9][9];
        context.solution = new int[9][9];

        try
        {
            // With createIfNecessary false, opening a store that does not exist throws, and the
            // catch below returns false.
            store = RecordStore.openRecordStore("scratchpad3", false);
            if (store.getNumRecords() <= 0)
            {
                store.closeRecordStore();
                return false;
            }

            byte[] record = store.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            context.level = in.readByte();
            // A level of 0 or below counts as no saved game.
            if (context.level <= 0)
            {
                in.close();
                store.closeRecordStore();
                return false;
            }

            context.difficulty = in.readInt();
            context.points = in.readInt();
            int row = 0;
            int col = 0;

            for (row = 0; row < 9; ++row)
            {
                for (col = 0; col < 9; ++col)
                {
                    this.board[row][col] = in.readInt();
                }

                for (col = 0; col < 9; ++col)
                {
                    this.cellStates[row][col] = in.readInt();
                }


                for (col = 0; col < 9; ++col)
                {
                    context.puzzle[row][col] = in.readInt();
                }

                for (col = 0; col < 9; ++col)
                {
                    context.solution[row][col] = in.readInt();
                }

                for (col = 0; col < 9; ++col)
                {
                    context.regions[row][col] = in.readInt();
                }
            }

            this.selectedCol = in.readInt();
            this.selectedRow = in.readInt();
            this.previousCol = in.readInt();
            this.previousRow = in.readInt();
            this.timer = in.readInt();
            this.selectedValue = in.readInt();
            in.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }

                if (bytes != null)
                {
                    bytes.close();
                }

                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception closeError)
            {
            }

            return false;
        }
    }

    /**
     * Copies context.puzzle into a new board: non-zero digits become given cells (state 0) and
     * zeros become empty cells (state 1). The cursor goes back to the top-left, the timer to 0,
     * and the top-left digit becomes the emphasized value (0, meaning none, if that cell is
     * empty).
     */
    protected void newPuzzle()
    {
        this.board = new int[9][9];
        this.cellStates = new int[9][9];

        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                this.board[i][j] = context.puzzle[i][j];
                if (context.puzzle[i][j] != 0)
                {
                    this.cellStates[i][j] = 0;
                }
                else
                {
                    this.cellStates[i][j] = 1;
                }
            }
        }
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.previousCol = 0;
        this.previousRow = 0;
        this.selectedValue = context.puzzle[0][0];
        this.timer = 0;
    }

    /**
     * True only when no cell is empty or marked and every digit, given ones included, equals
     * context.solution. A marked cell fails the check even when its digit is right.
     */
    protected boolean isSolved()
    {

        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                int cellState = cellStates[i][j];
                if (cellState == 1 || cellState == 3)
                {
                    return false;
                }
                if (board[i][j] != context.solution[i][j])
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only key presses are handled, and nothing while inputEnabled is false.
     */
    public void handleKey(int keyType, int keyCode)
    {
        int cellVal;
        if (inputEnabled)
        {

            // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so this range test matches exactly
            // the ten number keys.
            if ((keyType == keyPressedType) && (keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
            {
                // Keys 1–9 set both the digit to enter and the emphasized value; key 0 goes to
                // default.
                switch (keyCode)
                {
                    case Canvas.KEY_NUM1:
                        this.inputDigit = 1;
                        this.selectedValue = 1;
                        break;
                    case Canvas.KEY_NUM2:
                        this.inputDigit = 2;
                        this.selectedValue = 2;
                        break;
                    case Canvas.KEY_NUM3:
                        this.inputDigit = 3;
                        this.selectedValue = 3;
                        break;
                    case Canvas.KEY_NUM4:
                        this.inputDigit = 4;
                        this.selectedValue = 4;
                        break;
                    case Canvas.KEY_NUM5:
                        this.inputDigit = 5;
                        this.selectedValue = 5;
                        break;
                    case Canvas.KEY_NUM6:
                        this.inputDigit = 6;
                        this.selectedValue = 6;
                        break;
                    case Canvas.KEY_NUM7:
                        this.inputDigit = 7;
                        this.selectedValue = 7;
                        break;
                    case Canvas.KEY_NUM8:
                        this.inputDigit = 8;
                        this.selectedValue = 8;
                        break;
                    case Canvas.KEY_NUM9:
                        this.inputDigit = 9;
                        this.selectedValue = 9;
                        break;
                    default:
                        // key 0 clears the cell
                        if (this.cellStates[this.selectedRow][this.selectedCol] != 0)
                        {
                            this.board[this.selectedRow][this.selectedCol] = 0;
                            this.cellStates[this.selectedRow][this.selectedCol] = 1;
                            this.selectedValue = 0;
                            this.clearPending = true;
                            requestRepaint();

                            return;
                        }
                }

                // Reached for keys 1–9, and for key 0 on a given cell, where nothing below changes
                // anything.
                cellVal = this.board[this.selectedRow][this.selectedCol];
                // Given cells are never changed. A digit different from the cell's current one
                // resets its state to empty, so the switch makes it a fresh entry, while the same
                // digit again moves the cycle on. Example: on an empty cell, 5 enters a blue 5; 5
                // again turns it into a red mark; 5 once more clears it; 7 on a marked 5 enters a
                // blue 7.
                if (this.cellStates[this.selectedRow][this.selectedCol] != 0)
                {
                    if (this.inputDigit != cellVal)
                    {
                        this.cellStates[this.selectedRow][this.selectedCol] = 1;
                    }
                    this.board[this.selectedRow][this.selectedCol] = this.inputDigit;
                    this.phase = PHASE_ENTRY;
                }
                // repeated presses cycle: empty -> entered -> marked -> empty
                switch (this.cellStates[this.selectedRow][this.selectedCol])
                {
                    // Given cells keep state 0 and get no repaint.
                    case 0:
                        this.cellStates[this.selectedRow][this.selectedCol] = 0;
                        break;
                    case 1:
                        this.cellStates[this.selectedRow][this.selectedCol] = 2;
                        requestRepaint();
                        break;
                    case 2:
                        this.cellStates[this.selectedRow][this.selectedCol] = 3;
                        requestRepaint();
                        break;
                    case 3:
                        // Clearing goes through clearPending just as key 0 does, so drawSelection
                        // leaves out the emphasis pass.
                        this.board[this.selectedRow][this.selectedCol] = 0;
                        this.cellStates[this.selectedRow][this.selectedCol] = 1;
                        this.selectedValue = 0;

                        this.clearPending = true;
                        requestRepaint();
                }

            }
            else
            {
                // The fire key and the left soft key run the same reset to state 5 with a new random
                // puzzle id.
                if ((keyType == keyPressedType) && (isGameKey(keyCode, Canvas.FIRE) || keyCode == this.softKeyLeft))
                {
                    resetBoard();
                    this.state = 5;
                    this.levelIndex = 0;
                    this.stage = 1;
                    this.puzzleId = randomPuzzleId();
                    requestRepaint();
                }
                else
                {
                    // The right soft key does nothing once isLevelOver reports true; otherwise it
                    // moves to state 6 with stage 2.
                    if ((keyType == keyPressedType) && (keyCode == this.softKeyRight))
                    {
                        if (isLevelOver())
                        {
                            return;
                        }
                        this.state = 6;
                        this.stage = 2;
                        requestRepaint();
                    }
                    else
                    {
                        // The cursor wraps at the edges, so down from row 8 goes to row 0.
                        if ((keyType == keyPressedType) && isGameKey(keyCode, Canvas.DOWN))
                        {
                            // Each arrow key works only while canMove is true. It clears canMove
                            // and records the old position for finishMove, so presses that arrive
                            // before that repaint are dropped.
                            if (this.canMove)
                            {
                                this.canMove = false;
                                this.phase = PHASE_MOVE;
                                this.previousRow = this.selectedRow;
                                this.previousCol = this.selectedCol;
                                if (this.selectedRow != 8)
                                {
                                    this.selectedRow += 1;
                                }
                                else
                                {
                                    this.selectedRow = 0;
                                }

                                requestRepaint();
                            }
                        }
                        else
                        {
                            if ((keyType == keyPressedType) && isGameKey(keyCode, Canvas.UP))
                            {
                                if (this.canMove)
                                {
                                    this.canMove = false;
                                    this.phase = PHASE_MOVE;
                                    this.previousRow = this.selectedRow;
                                    this.previousCol = this.selectedCol;
                                    // Up from row 0 wraps to row 8; left and right wrap between
                                    // columns 0 and 8 in the same way.
                                    if (this.selectedRow != 0)
                                    {
                                        this.selectedRow--;
                                    }
                                    else
                                    {
                                        this.selectedRow = 8;
                                    }
                                    requestRepaint();
                                }
                            }
                            else
                            {
                                if ((keyType == keyPressedType) && isGameKey(keyCode, Canvas.LEFT))
                                {
                                    if (this.canMove)
                                    {
                                        this.canMove = false;
                                        this.phase = PHASE_MOVE;
                                        this.previousRow = this.selectedRow;
                                        this.previousCol = this.selectedCol;
                                        if (this.selectedCol != 0)
                                        {
                                            this.selectedCol--;
                                        }
                                        else
                                        {
                                            this.selectedCol = 8;
                                        }
                                        requestRepaint();
                                    }
                                }
                                else
                                {
                                    if ((keyType == keyPressedType) && isGameKey(keyCode, Canvas.RIGHT))
                                    {
                                        if (this.canMove)
                                        {
                                            this.canMove = false;
                                            this.phase = PHASE_MOVE;
                                            this.previousRow = this.selectedRow;
                                            this.previousCol = this.selectedCol;
                                            if (this.selectedCol != 8)
                                            {
                                                this.selectedCol++;
                                            }
                                            else
                                            {
                                                this.selectedCol = 0;
                                            }
                                            requestRepaint();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * Draws the board as a still picture with no cursor or emphasis: header, current time, frame,
     * plain tiles and given digits in black. In one row it also shows the solution digits of the
     * non-given cells in blue.
     */
    protected void drawIntro(Graphics g)
    {

        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(levelLogoImage, 30, 6, Graphics.LEFT | Graphics.TOP);
        drawSprite(levelDigitsImage, 105, 6, this.context.levelToDigit(this.context.level), 0, 18, 18);
        g.drawImage(this.answerBoxImage, 30, 26, Graphics.LEFT | Graphics.TOP);

        short[][] scoreFrames = context.splitPoints(this.context.points, (byte) 1);

        int digit;
        for (digit = 0; digit < scoreFrames.length; ++digit)
        {
            this.drawSprite(this.answerDigitsImage, 120 - digit * 9, 32, scoreFrames[digit][0], scoreFrames[digit][1], 9, 14);
        }

        g.drawImage(this.timeBgImage, 155, 7, Graphics.LEFT | Graphics.TOP);
        // The time is drawn from the current timer without advancing it.
        Image timeDigitsImage = this.context.loadImage("nmple_time.png");
        short[][] timeFrames = this.context.splitTime(this.timer, (byte) 2);

        int i;
        for (i = 0; i < timeFrames.length; ++i)
        {
            this.drawSprite(timeDigitsImage, 170 + i * 7, 25, timeFrames[i][0], timeFrames[i][1], 7, 14);
        }


        this.fillArea(g, BOARD_X, BOARD_Y, 170, 170);


        for (i = 0; i < 4; ++i)
        {
            if (i == 0)
            {
                g.drawImage(this.frame1Image, 36, BOARD_Y + 60 * i, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.frame2Image, BOARD_X + 60 * i, BOARD_Y, Graphics.LEFT | Graphics.TOP);
            }
            else if (i == 3)
            {
                g.drawImage(this.frame1Image, 36, BOARD_Y + 60 * i - 11, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.frame2Image, BOARD_X + 60 * i - 11, BOARD_Y, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.drawImage(this.frame1Image, BOARD_X, BOARD_Y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.frame1Image, 39, BOARD_Y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.frame1Image, BOARD_X, 228, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.frame1Image, 39, 228, Graphics.LEFT | Graphics.TOP);


        for (i = 0; i < 9; ++i)
        {
            for (int row = 0; row < 9; ++row)
            {
                this.drawSprite(this.boxImage, 36 + i * 19, 61 + row * 19, 0, 0, 19, 19);
            }
        }


        int cellVal = 0;
        // one random row also shows its solution digits
        int revealRow = Math.abs((new Random()).nextInt()) % 9;
        for (i = 0; i < 9; ++i)
        {
            for (int row = 0; row < 9; ++row)
            {
                if (this.cellStates[row][i] == 0)
                {
                    cellVal = this.board[row][i];
                    this.drawSprite(this.blackTextboxImage, 36 + i * 19 + 5, 61 + row * 19 + 2, cellVal * 9, 0, 9, 14);
                }
                else if (row == revealRow)
                {
                    // Only the drawing changes; board and cellStates are left as they are.
                    cellVal = this.context.solution[row][i];
                    this.drawSprite(this.blueTextboxImage, 36 + i * 19 + 5, 61 + row * 19 + 2, cellVal * 9, 0, 9, 14);
                }
            }
        }

        this.drawGridLines(g);
    }

    // draws thick lines where neighbouring cells belong to different regions
    private void drawGridLines(Graphics g)
    {
        // Here i picks the x position and j the y position, and regions is read as regions[i][j].
        // Neighbours outside 0..8 are skipped, so the outer edge gets no lines from this method.
        // Each differing pair is drawn from both sides at the same spot: if regions[2][4] and
        // regions[2][5] differ, both cells draw lineWImage at x = 74, y = 154.
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                int neighbor = j - 1;
                if (neighbor > -1 && this.context.regions[i][j] != this.context.regions[i][neighbor])
                {
                    // Horizontal border along the top edge of cell j, starting 2 px above it.
                    g.drawImage(this.lineWImage, 36 + i * 19, 61 + j * 19 - 2, Graphics.LEFT | Graphics.TOP);
                }

                neighbor = j + 1;
                if (neighbor < 9 && this.context.regions[i][j] != this.context.regions[i][neighbor])
                {
                    g.drawImage(this.lineWImage, 36 + i * 19, 61 + neighbor * 19 - 2, Graphics.LEFT | Graphics.TOP);
                }

                neighbor = i - 1;
                if (neighbor > -1 && this.context.regions[i][j] != this.context.regions[neighbor][j])
                {
                    // Vertical border along the left edge of column i, 1 px to its left.
                    g.drawImage(this.lineHImage, 36 + i * 19 - 1, 61 + j * 19, Graphics.LEFT | Graphics.TOP);
                }

                neighbor = i + 1;
                if (neighbor < 9 && this.context.regions[i][j] != this.context.regions[neighbor][j])
                {
                    g.drawImage(this.lineHImage, 36 + neighbor * 19 - 1, 61 + j * 19, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Runs once per tick. After drawBoard sets ready, the timer advances in every state except 0–3
     * and 10–14. State 2 instead steps animFrame, which wraps back to 0 once it passes
     * context.animFrameCount (with a count of 3 it runs 1, 2, 3, 0), and then calls advanceFrame.
     */
    protected void updateGame()
    {

        if ((this.state != 14) && (this.state != 0) && (this.state != 1) && (this.state != 2) && (this.state != 3) && (this.state != 12) && (this.state != 10) && (this.state != 11) && (this.state != 13) && (this.ready))
        {
            updateTimer();
        }
        else if (this.state == 2)
        {
            this.animFrame += 1;
            if (this.animFrame > this.context.animFrameCount)
            {
                this.animFrame = 0;
            }
            advanceFrame();
        }
    }
}
