/*
 * Drives one game through its states. start loads images and either resumes a save or loads a
 * random puzzle and draws its intro, then makes the canvas current and starts a loop thread. Key
 * events and the once-a-second tick both run synchronized on this object, so handleKey, updateGame
 * and the drawing into the shared buffer never overlap. Subclasses supply drawing, key handling,
 * saving and the solved check, while this class turns the stage they set into a new puzzle or a
 * save and a solved board into a point. Setting loop to null is how stop ends the thread.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the game screen. Everything is drawn into one off-screen 240x320 image through
 * screenGraphics, also from the loop outside any paint; the full-screen canvas only copies that
 * image and hands keys to handleKey. A thread ticks once a second and calls updateGame.
 */
public abstract class GameScreen implements Runnable
{

    public static final int PHASE_BOARD = 0;   // whole board
    public static final int PHASE_MOVE = 1;   // after an arrow key
    public static final int PHASE_ENTRY = 2;   // after a digit key

    protected JiguzaguNumple app;
    protected GameContext context;
    // 2 = intro, 3 = solved, 5 = play, 6 = save asked for
    protected int state;
    // what handleKey asks for once it returns: 1 = new puzzle, 2 = save
    protected int stage;
    // 4 = board loaded from a save, 5 = board built from context.puzzle
    protected int mode;
    protected int phase;
    protected int frameTick;
    // seconds of play
    protected int timer;
    protected boolean paused;
    // set by drawBoard; the timer waits for it
    protected boolean ready;
    protected boolean labelsVisible;
    protected boolean inputEnabled;
    protected boolean saved;
    protected int levelIndex;
    protected int puzzleId;
    protected int animFrame;
    protected Graphics screenGraphics;
    protected final int keyPressedType = 1;
    // codes of the soft keys on a full-screen Canvas
    protected final int softKeyLeft = -6;
    protected final int softKeyRight = -7;

    /**
     * paint copies this image at the top left, so every drawing coordinate is in this 240x320
     * space.
     */
    private Image buffer = Image.createImage(240, 320);
    private Canvas canvas;
    // the running loop; null stops it
    private Thread loop;
    private Random random = new Random();

    public GameScreen(JiguzaguNumple app, GameContext context)
    {
        this.app = app;
        this.context = context;
        // All drawing goes through this Graphics of the buffer, so it works the same from the loop
        // thread and from key events. The canvas only shows it after a repaint.
        this.screenGraphics = this.buffer.getGraphics();
        this.canvas = new Canvas()
        {
            protected void paint(Graphics g)
            {
                g.drawImage(GameScreen.this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            protected void keyPressed(int keyCode)
            {
                // Runs on the event thread and waits on the lock while a tick is inside
                // updateGame.
                GameScreen.this.keyPressed(keyCode);
            }

            protected void showNotify()
            {
                // paused follows visibility. The timer test expects no counting while another
                // displayable covers the canvas.
                GameScreen.this.paused = false;
            }

            protected void hideNotify()
            {
                GameScreen.this.paused = true;
            }
        };
        this.canvas.setFullScreenMode(true);
    }

    /**
     * Shows the saved game if there is one, else the intro of a random puzzle, and starts the
     * loop.
     */
    public synchronized void start()
    {
        // Loaded before either branch, since both draw at once.
        loadImages();
        if (loadGame())
        {
            this.mode = 4;
            this.state = 5;
            this.phase = PHASE_BOARD;
            // A resumed game skips the intro and draws the whole board straight away.
            requestRepaint();
        }
        else
        {
            // loadGame left zeroed arrays behind, so a puzzle of the data replaces them.
            this.puzzleId = randomPuzzleId();
            startPuzzle();
        }
        // The canvas becomes current only after the first frame is in the buffer, so its first
        // paint shows it.
        Display.getDisplay(this.app).setCurrent(this.canvas);
        // Started last. run compares loop on every tick, so a thread from an earlier start quits
        // once loop points elsewhere.
        this.loop = new Thread(this);
        this.loop.start();
    }

    public synchronized void stop()
    {
        // run sees the mismatch after its current sleep and returns. Because the check runs under
        // the same lock, no tick reaches updateGame once stop has returned.
        this.loop = null;
        deactivate();
        releaseImages();
    }

    public void run()
    {
        while (true)
        {
            try
            {
                // Sleeps outside the lock so keys are handled meanwhile. Ticks come about one
                // second apart plus the time updateGame takes.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
            synchronized (this)
            {
                if (this.loop != Thread.currentThread())
                {
                    return;
                }
                this.frameTick++;
                updateGame();
            }
        }
    }

    /**
     * Hands the key to handleKey, then carries out what it asked for: a new puzzle or a save. A
     * key that completes the puzzle counts it as solved and stops the timer.
     */
    synchronized void keyPressed(int keyCode)
    {
        // keyPressedType is 1, so handleKey only ever receives presses from here.
        handleKey(this.keyPressedType, keyCode);
        // stage is read and reset after handleKey, under the same lock, so each new puzzle or save
        // happens exactly once.
        if (this.stage == 1)
        {
            this.stage = 0;
            startPuzzle();
        }
        else if (this.stage == 2)
        {
            this.stage = 0;
            saveGame();
            // Once saved, the state goes back to play from 6.
            this.state = 5;
        }
        else if (!isLevelOver() && isSolved())
        {
            this.context.points++;
            // State 3 keeps isLevelOver true until startPuzzle sets state 2.
            this.state = 3;
            this.phase = PHASE_BOARD;
            requestRepaint();
        }
    }

    /**
     * Loads puzzle puzzleId and shows its intro; input and the timer wait for drawBoard.
     */
    private void startPuzzle()
    {
        // Overwrites the context arrays before newPuzzle, which builds the board from
        // context.puzzle (mode 5).
        this.context.loadPuzzle(this.puzzleId);
        newPuzzle();
        this.mode = 5;
        this.state = 2;
        this.animFrame = 0;
        // Keys stay off and ready stays false through the intro; by the field comment, drawBoard
        // sets ready.
        this.inputEnabled = false;
        this.ready = false;
        // Draws frame 0 here so the canvas has something to show; later frames come from
        // advanceFrame.
        drawIntro(this.screenGraphics);
        this.canvas.repaint();
    }

    /**
     * Shows the next intro frame, or the board once animFrame has wrapped to 0.
     */
    protected void advanceFrame()
    {
        // Frame 0 was already drawn by startPuzzle, so a 0 here means the intro has wrapped.
        if (this.animFrame == 0)
        {
            this.state = 5;
            this.phase = PHASE_BOARD;
            requestRepaint();
        }
        else
        {
            drawIntro(this.screenGraphics);
            this.canvas.repaint();
        }
    }

    protected void requestRepaint()
    {
        // The whole buffer is redrawn before the repaint request, so the copy never lags behind
        // the state.
        paint(this.screenGraphics);
        this.canvas.repaint();
    }

    // shows the timer's digits
    protected void refreshTimer()
    {
        // Only the 37x16 area at (169, 24) is repainted, so the timer digits must already be drawn
        // into the buffer there.
        this.canvas.repaint(169, 24, 37, 16);
    }

    // clears what belongs to the old game
    protected void resetBoard()
    {
        this.timer = 0;
        this.saved = false;
    }

    protected int randomPuzzleId()
    {
        // Random.nextInt throws for a bound of 0, so the data must hold at least one full record.
        return this.random.nextInt(this.context.puzzleCount());
    }

    // true from solving a puzzle until the next one
    protected boolean isLevelOver()
    {
        return this.state == 3;
    }

    // draws the w x h part of image at (srcX, srcY) at (x, y)
    protected void drawSprite(Image image, int x, int y, int srcX, int srcY, int w, int h)
    {
        // srcX and srcY select a frame in a sprite sheet, such as the offsets the GameContext
        // split methods return.
        this.screenGraphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
    }

    protected void fillArea(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(255, 255, 255);
        g.fillRect(x, y, w, h);
    }

    // the label of a soft key, at the bottom left or right below the board
    protected void setSoftKeyLabel(int key, String text)
    {
        boolean left = key == this.softKeyLeft;
        // Each label owns one 120-pixel half of the 22-pixel strip at y 298. Clearing it first
        // removes the old label.
        fillArea(this.screenGraphics, left ? 0 : 120, 298, 120, 22);
        this.screenGraphics.setColor(0, 0, 0);
        // Anchored at the bottom, 2 pixels in from the outer edge of its half.
        this.screenGraphics.drawString(text, left ? 2 : 238, 318, Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
    }

    protected boolean isGameKey(int keyCode, int action)
    {
        // Compares game actions, so any key the device maps to that action matches.
        return this.canvas.getGameAction(keyCode) == action;
    }

    protected abstract void paint(Graphics g);

    protected abstract void loadImages();

    protected abstract void releaseImages();

    protected abstract void deactivate();

    protected abstract void saveGame();

    protected abstract boolean loadGame();

    protected abstract void newPuzzle();

    protected abstract boolean isSolved();

    protected abstract void handleKey(int keyType, int keyCode);

    protected abstract void drawIntro(Graphics g);

    protected abstract void updateGame();

    protected abstract void resetCounters();
}
