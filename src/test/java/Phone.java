/*
 * Wraps MicroEmulator's headless launcher so tests can start the JiguzaguNumple MIDlet with a
 * chosen RMS mode, reach its display to send keys and commands, wait for queued events and destroy
 * it. Every call goes through MIDletBridge's current MIDlet, so only one instance is in play at a
 * time.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game MIDlet in MicroEmulator's Headless host, as the phone would.
 */
public class Phone
{

    static JiguzaguNumple start(String rms) throws Exception
    {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "JiguzaguNumple"});
        return (JiguzaguNumple) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // returns once the events posted so far are handled
    static void sync() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        // After 5 s this returns without failing; the caller's asserts then show a stuck queue.
        done.await(5, TimeUnit.SECONDS);
    }

    static void stop() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }
}
