/*
 * Base of a screen that swaps itself onto a Display and back. show records the current displayable
 * before replacing it, and close restores it, so close does nothing until show has run once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A screen that remembers what was on the display when it was shown, so that it can go back.
 */
public abstract class DisplayScreen
{

    protected Display display;
    // shown before this screen, or null
    protected Displayable previous = null;

    public DisplayScreen(Display display)
    {
        this.display = display;
    }

    protected abstract Displayable getDisplayable();

    public void show()
    {
        // Read before setCurrent; otherwise previous would be this screen's own displayable, and
        // close would not go back.
        this.previous = this.display.getCurrent();
        this.display.setCurrent(getDisplayable());
    }

    // takes this screen away by showing the previous one again, when there is one
    public void close()
    {
        if (this.previous != null)
        {
            this.display.setCurrent(this.previous);
        }
    }
}
