/*
 * Checks the failure messages of HangmanLoseQuickTest by running it against a local server thread.
 * The thread sends fixed lines and then either closes the connection or holds it open.
 */
package pritavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A hangman test fails, naming what it expected and what came, against a scripted server.
 */
public class PritaVexTest {
    /**
     * Discards the game output, which these tests do not check.
     */
    private static final HangmanLog LOG = new HangmanLog() {
	public void output(String remaining, String letters) { }
    };

    /** Sends the lines to the first player, then ends the connection, or keeps it open. */
    private int serve(final String lines, final boolean end) throws IOException {
	// Port 0 takes any free port, on the loopback address only, with a backlog of one.
	final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	new Thread() {
	    public void run() {
		try {
		    Socket s = ss.accept();
		    s.getOutputStream().write(lines.getBytes());
		    // Holding the socket for twice the read timeout makes the player's read fail before
		    // the connection ends.
		    if (!end) Thread.sleep(2 * PritaVex.READ_TIMEOUT);
		    s.close();
		    ss.close();
		}
		catch (Exception e) { }
	    }
	}.start();
	return ss.getLocalPort();
    }

    private String failure(String lines, boolean end) throws IOException {
	try {
	    new HangmanLoseQuickTest().run(LOG, serve(lines, end));
	}
	catch (HangmanFailureException e) {
	    return e.getMessage();
	}
	// The test is expected to throw; fail throws as well, so the return after it is never reached.
	fail("The test passed.");
	return null;
    }

    @Test
    public void wrongLineFails() throws IOException {
	// The second line repeats 3 where 2 is expected.
	assertEquals("Player expected \"------ 2\", got \"------ 3\".", failure("------ 3\n------ 3\n", true));
    }

    @Test
    public void earlyEndFails() throws IOException {
	assertEquals("Player expected \"------ 1\", but the connection ended.", failure("------ 3\n------ 2\n", true));
    }

    @Test
    public void connectionLeftOpenFails() throws IOException {
	String m = failure("------ 3\n------ 2\n------ 1\n------ 0\n", false);
	// Only the text before " (" is compared, since the rest depends on the exception.
	assertEquals("Player expected the end of the connection, but reading failed", m.substring(0, m.indexOf(" (")));
    }
}
