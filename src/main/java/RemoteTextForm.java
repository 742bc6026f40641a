/*
 * Shows a form with optional text and up to two commands, and can fill itself with text fetched by
 * an HTTP GET from the address given to setUrl. loadFromUrl reads the response in 1024-byte
 * chunks, splits each chunk with readLine at '#', '\n' and '\r', and appends each piece to the
 * form. Either command switches the display back to the previous screen through returnToPrevious.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class RemoteTextForm extends DisplayScreen implements CommandListener
{

    private String url = null;
    protected Form form;
    protected Command secondaryCommand;
    protected Command primaryCommand;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALT = 1;

    public RemoteTextForm(Display display, String text)
    {
        this(display, text, null, null, null);
    }

    /**
     * Null or empty labels add no command. The left label gets an OK command and the right a
     * CANCEL command, both with priority 1.
     */
    public RemoteTextForm(Display display, String text, String title, String left, String right)
    {
        super(display);
        this.form = new Form(title);
        this.form.setCommandListener(this);
        if (left != null && !left.equals(""))
        {
            this.primaryCommand = new Command(left, Command.OK, 1);
            this.form.addCommand(this.primaryCommand);
        }

        if (right != null && !right.equals(""))
        {
            this.secondaryCommand = new Command(right, Command.CANCEL, 1);
            this.form.addCommand(this.secondaryCommand);
        }

        if (text != null && !text.equals(""))
        {
            this.form.append(text);
        }

    }

    /**
     * Errors while connecting or reading are swallowed, and whatever was appended so far stays on
     * the form. Each chunk is split on its own from position 0, so a piece that crosses a
     * 1024-byte boundary becomes two form items.
     */
    public void loadFromUrl()
    {
        HttpConnection c = null;
        InputStream in = null;
        try
        {
            c = (HttpConnection) Connector.open(this.url);
            c.setRequestMethod("GET");
            in = c.openInputStream();
            byte[] buffer = new byte[1024];

            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0)
            {
                int[] position = new int[1];
                position[0] = 0;

                String line;
                while ((line = this.readLine(buffer, position, read)) != null)
                {
                    this.form.append(line);
                }
            }
        }
        catch (Exception e)
        {
        }

        // The stream and the connection are closed whether the load succeeded or not.
        try
        {
            if (in != null)
            {
                in.close();
            }

            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception closeError)
        {
        }

        this.close();
    }

    public void dismiss()
    {
        this.close();
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Both commands do the same thing; any other command is ignored.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == this.primaryCommand)
        {
            this.returnToPrevious();
        }
        else if (command == this.secondaryCommand)
        {
            this.returnToPrevious();
        }
    }

    protected Displayable getDisplayable()
    {
        return this.form;
    }

    /**
     * Does nothing unless this form is the screen now shown, so a late command cannot pull the
     * display away from another screen. With no previous screen, an empty untitled form is shown.
     */
    public void returnToPrevious()
    {
        if (this.display.getCurrent() != this.getDisplayable())
        {
            return;
        }

        if (this.previous != null)
        {
            this.display.setCurrent(this.previous);
        }
        else
        {
            this.display.setCurrent(new Form(""));
        }
    }

    // Reads the next piece of text up to '#', '\n' or '\r' and advances position[0] past up to two separators.
    protected String readLine(byte[] data, int[] position, int length)
    {
        // Returns null at the end of the data or when data is null; otherwise it returns the text
        // up to the next separator, which may be empty. Example: for "ab#\r\ncd" the calls give
        // "ab" (skipping "#\r"), then "" (skipping "\n"), then "cd", then null.
        if (position[0] == length)
        {
            return null;
        }
        else
        {
            int count = 0;
            String line = null;
            int separators = 0;

            if (data != null)
            {
                for (; position[0] + count < length && data[position[0] + count] != '#' && data[position[0] + count] != '\n' && data[position[0] + count] != '\r'; ++count)
                {
                }

                if (position[0] + count < length && (data[position[0] + count] == '#' || data[position[0] + count] == '\n' || data[position[0] + count] == '\r'))
                {
                    ++count;
                    ++separators;
                }

                if (position[0] + count < length && (data[position[0] + count] == '#' || data[position[0] + count] == '\n' || data[position[0] + count] == '\r'))
                {
                    ++count;
                    ++separators;
                }

                try
                {
                    // The consumed separators are left out of the piece; if UTF-8 were not
                    // supported, line would stay null while the position still advances.
                    line = new String(data, position[0], count - separators, "utf-8");
                }
                catch (UnsupportedEncodingException e)
                {
                }

                position[0] += count;
            }

            return line;
        }
    }
}
