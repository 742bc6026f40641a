/*
 * Starts the game so a real screen is current, then puts a RemoteTextForm over it. It checks
 * loading over HTTP from local servers, that a failed or broken load leaves only the initial item,
 * and that OK, Cancel and dismiss restore the screen recorded by show. The form's form, command
 * and previous fields are read directly. One test serves a good reply with the JDK HttpServer, and
 * another writes a malformed chunked reply on a raw socket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 9 to 11: the text form over the game's screen, loading from a server on 127.0.0.1.
 */
public class RemoteTextFormTest
{

    private Displayable before;
    private RemoteTextForm form;

    @Before
    public void start() throws Exception
    {
        Phone.start("memory");
        Phone.sync();
        // Recorded so the tests can check the form returns to exactly this screen.
        this.before = Phone.display().getCurrent();
        assertNotNull(this.before);
        // "text" becomes the form's first item, and loads are expected to append after it.
        this.form = new RemoteTextForm(Phone.display().getDisplay(), "text", "Title", "OK", "Cancel");
    }

    @After
    public void stop() throws Exception
    {
        Phone.stop();
    }

    private String item(int index)
    {
        return ((StringItem) this.form.form.get(index)).getText();
    }

    @Test
    public void loadFromUrlAddsAnItemForEachPiece() throws Exception
    {
        // Port 0 picks a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/text", exchange ->
        {
            // The body is expected to split into three items, at the CR LF and at the '#'.
            byte[] body = "ab\r\ncd#ef".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            this.form.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/text");
            this.form.loadFromUrl();
        }
        finally
        {
            // The server stops before the asserts, so the load must be complete when loadFromUrl
            // returns.
            server.stop(0);
        }
        assertEquals("Title", this.form.form.getTitle());
        assertEquals(4, this.form.form.size());
        assertEquals("text", item(0));
        assertEquals("ab", item(1));
        assertEquals("cd", item(2));
        assertEquals("ef", item(3));
    }

    @Test
    public void aLoadWhoseReadFailsClosesTheConnection() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            this.form.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/text");
            // Loads on its own thread because the test must accept and answer the connection
            // meanwhile.
            Thread load = new Thread(this.form::loadFromUrl);
            load.start();
            try (Socket socket = server.accept())
            {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Reads the request headers up to the blank line.
                while (!request.readLine().isEmpty())
                {
                }
                // ZZ is not a valid chunk size, so reading the body fails after the headers.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nZZ\r\n".getBytes("UTF-8"));
                socket.getOutputStream().flush();
                load.join(5000);
                socket.setSoTimeout(3000);
                // -1 means the client closed its side; a 3 s read timeout would throw and fail the
                // test instead.
                assertEquals(-1, request.read());
            }
        }
        // Only the initial item remains, so nothing from the failed read was added.
        assertEquals(1, this.form.form.size());
    }

    @Test
    public void aFailedLoadLeavesTheFormAsItWas() throws Exception
    {
        // No URL is set yet, and this load must also leave the form unchanged.
        this.form.loadFromUrl();
        int port;
        // Opening and closing a socket gives a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        this.form.setUrl("http://127.0.0.1:" + port + "/text");
        this.form.loadFromUrl();
        assertEquals(1, this.form.form.size());
        assertEquals("text", item(0));
    }

    @Test
    public void okAndCancelGoBackToThePreviousScreenOrAnEmptyForm() throws Exception
    {
        // Each command is tried after a fresh show, and each must bring back the game screen.
        for (Command command : new Command[] {this.form.primaryCommand, this.form.secondaryCommand})
        {
            this.form.show();
            Phone.sync();
            assertSame(this.form.form, Phone.display().getCurrent());
            Phone.display().commandAction(command, this.form.form);
            Phone.sync();
            assertSame(this.before, Phone.display().getCurrent());
        }
        // With previous cleared, the primary command must show a new, empty Form rather than leave
        // the form up.
        this.form.previous = null;
        Phone.display().getDisplay().setCurrent(this.form.form);
        Phone.sync();
        Phone.display().commandAction(this.form.primaryCommand, this.form.form);
        Phone.sync();
        Displayable shown = Phone.display().getCurrent();
        assertTrue(shown instanceof Form);
        assertNotSame(this.form.form, shown);
        assertEquals(0, ((Form) shown).size());
    }

    @Test
    public void dismissGoesBackToThePreviousScreen() throws Exception
    {
        this.form.show();
        Phone.sync();
        // dismiss is called directly, not through a command.
        this.form.dismiss();
        Phone.sync();
        assertSame(this.before, Phone.display().getCurrent());
    }
}
