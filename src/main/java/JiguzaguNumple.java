/*
 * Creates one GameContext and one board screen the first time the MIDlet starts, and on destroy
 * stops that screen's loop and releases its images.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the number-place board once and stops it when destroyed.
 */
public class JiguzaguNumple extends MIDlet
{

    NumpleBoardScreen screen = null;

    protected void startApp()
    {
        // startApp runs again after a pause, when the game is already going.
        if (this.screen == null)
        {
            this.screen = new NumpleBoardScreen(this, new GameContext());
            this.screen.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // The screen is null if destroyApp comes before any startApp.
        if (this.screen != null)
        {
            this.screen.stop();
        }
    }
}
