/*
 * Builds a RemoteTextForm whose first item names the Text-URL application property, loads the text
 * at that URL into it, and then shows it over the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Example of RemoteTextForm: loads the text at the URL of the property Text-URL and shows it.
 */
public class RemoteTextFormExample extends MIDlet
{

    protected void startApp()
    {
        RemoteTextForm form = new RemoteTextForm(Display.getDisplay(this), "Text-URL: " + getAppProperty("Text-URL"), "RemoteTextForm", "OK", "Cancel");
        form.setUrl(getAppProperty("Text-URL"));
        // The load runs before show, so the form appears with the fetched pieces already added
        // after that first item.
        form.loadFromUrl();
        form.show();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
