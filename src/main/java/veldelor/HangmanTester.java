package veldelor;

import welvonia.WelvoNia;
import welvonia.GradeWriter;
import welvonia.Log;
import welvonia.TestVM;

import pritavex.HangmanFailureException;
import pritavex.HangmanLog;
import pritavex.PritaVex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Class for managing a single test run of the hangman system.
 *
 * @see PritaVex
 */
public class HangmanTester {
    /** Pointer to testing context. */
    final WelvoNia conc;
    /** Pointer to global log. */
    final Log log;
    /** Pointer to the hangman test to run against the server. */
    final PritaVex ht;
    /** Pointer to VM in which the test is running. */
    final TestVM tvm;

    public HangmanTester(PritaVex t, final TestVM vm, WelvoNia ca) {
        conc = ca;
        log = conc.log;
        ht = t;
        tvm = vm;
    }

    /** Run the test. This routine exits when the VM running the hangman server terminates.
     *
     * @param description Named test for logging.
     * @param grade Output for the grade summary, or null.
     * @return true if the test succeeded.
     */
    public boolean run(String description, GradeWriter grade) {
	// The server's standard output is read directly here; the first line it prints must be its TCP
	// port, before any echo is started.
	BufferedReader pr = new BufferedReader(new InputStreamReader(tvm.getProcess().getInputStream()));
	log.output("TEST", "Server started, getting TCP port...");
	try {
	    // Read server port number
	    int port;
	    try {
	      String s = pr.readLine();
	      // A null first line (server exited) or non-numeric text both land in the catch below and
	      // become a hangman failure.
	      port = new Integer(s).intValue();
	    }
	    catch (Exception e) {
		throw new HangmanFailureException("Failed to read server port number from standard input: " + e.getMessage());
	    }
	    log.output("TEST", "Server TCP port: " + port);
	    // Echoing starts only after the port line has been consumed, so the echo never swallows
	    // it.
	    tvm.outStreamEcho();
	    ht.run(new HangmanLog() {
		    public void output(String source, String text) {log.output(source, text);}
		}, port);
            log.output("TEST", "Waiting for end of server process.");
	    
	    // A correct server ends on its own after the game; a server that has to be killed by the
	    // watchdog is marked aborted.
	    tvm.waitFor();
	    if (tvm.getAborted()) {
		throw new HangmanFailureException("Server did not quit at end of game.");
	    }
	    log.output("TASKS", "Success: " + description);
            try {
                if (grade!=null) grade.write("+ " + description + " OK.\n");
            }
	    catch (IOException ie) {throw new RuntimeException("Could not write grade output.",ie);}
	    return true;
	}
	catch (HangmanFailureException hfe) {
	    log.output("TEST", "Error: " + hfe.getMessage());
	    // An aborted VM means the run hit its time limit, so this is reported as not completed
	    // rather than as a failure.
	    if (tvm.getAborted()) {
		log.output("TASKS", "Did not complete: " + description);
                try {
                    if (grade!=null) grade.write("- " + description + " did not complete.\n");
                }
		catch (IOException ie) {throw new RuntimeException("Could not write grade output.",ie);}
		return false;
	    }
	    else {
		log.output("TASKS", "Failure: " + description);
                try {
                    if (grade!=null) {grade.write("- " + description + " failed.\n");grade.write("  " + hfe.getMessage() + "\n");}
                }
		catch (IOException ie) {throw new RuntimeException("Could not write grade output.",ie);}
		// The server may still be running after a protocol failure, so it is stopped here before
		// cleanup.
		tvm.abort();
		return false;
	    }
	} finally {
	  // Cleanup runs on every path, including success, so each test leaves no VM behind.
	  tvm.cleanUp();
	}
    }

}
