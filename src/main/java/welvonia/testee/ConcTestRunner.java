/*
 * JUnit 3 runner that runs one TestCase class, prints progress and defects to standard error, and
 * talks to a diagnostic server on a localhost socket when given a non-negative port. start runs
 * the suite, sends "Failure" if any error or failure occurred, writes each filtered trace to the
 * socket, then sends a newline, closes the writer and exits. Messages such as the watchdog reset
 * go through sendDiag.
 */
package welvonia.testee;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.runner.BaseTestRunner;

public class ConcTestRunner extends BaseTestRunner {

	private Socket diag;

	private Writer w;

	public ConcTestRunner(int port) {
		if (port >= 0) {
			try {
				diag = new Socket(InetAddress.getByName("localhost"), port);
				w = new OutputStreamWriter(diag.getOutputStream());
			}
			catch (Exception e) {
				throw new RuntimeException("Could not contact assess server.", e);
			}
		}
	}

	public ConcTestRunner(String[] args) {
		// The port comes from the first argument; a missing or non-numeric argument throws.
		this(Integer.parseInt(args[0]));
	}

	public ConcTestRunner() {
		this(-1);
	}

	private void printDefectHeader(TestFailure booBoo, int count) {
		System.err.println(booBoo.failedTest());
	}

	private void printDefectTrace(TestFailure booBoo) {
		System.err.print(BaseTestRunner.getFilteredTrace(booBoo.trace()));
	}

	/**
	 * Numbers defects from 1 within each list; a zero count skips the list even if the enumeration
	 * has elements.
	 */
	private void printDefects(Enumeration booBoos, int count, String type) {
		if (count == 0) {
			return;
		}
		int i = 1;
		while (booBoos.hasMoreElements()) {
			printDefect((TestFailure) booBoos.nextElement(), i);
			i++;
		}
	}

	private void printDefect(TestFailure booBoo, int count) {
		printDefectHeader(booBoo, count);
		try {
			// The trace goes to the server first, then the same filtered trace is echoed to
			// standard error.
			w.write(BaseTestRunner.getFilteredTrace(booBoo.trace()));
		}
		catch (IOException ie) {
			throw new RuntimeException("Lost server contact.", ie);
		}
		printDefectTrace(booBoo);
	}

	public <T extends TestCase> void start(Class<T> c) {
		TestSuite t = new TestSuite(c);
		TestResult result = new TestResult();
		System.err.println("TESTVM: Running test class: " + c);
		t.run(result);
		// The Failure line precedes all traces, so the server gets the verdict before details.
		if (result.errorCount() > 0 || result.failureCount() > 0) {
			sendDiag("Failure\n");
		}
		printDefects(result.errors(), result.errorCount(), "error");
		printDefects(result.failures(), result.failureCount(), "failure");
		try {
			w.write("\n");
			w.flush();
			w.close();
		}
		catch (IOException ie) {
			throw new RuntimeException("Lost server contact.", ie);
		}
		System.err.println("TESTVM: Completed test class: " + c);
		// Exit status is 0 whatever the outcome; the verdict travels over the socket.
		System.exit(0);
	}

	@Override
	public void testEnded(String testName) {
		System.err.println(testName + " complete.");
	}

	@Override
	public void testFailed(int status, Test test, Throwable t) {
		System.err.println(status + " " + test.toString() + t);
		t.printStackTrace();
	}

	@Override
	public void testStarted(String testName) {
		System.err.println(testName + " starting.");
	}

	@Override
	public void runFailed(String message) {
		System.err.println(message);
	}

	public void sendDiag(String message) {
		// Needs an installed security manager granting the diag permission; checkSecurityAccess
		// throws SecurityException when denied.
		System.getSecurityManager().checkSecurityAccess("diag");
		try {
			w.write(message);
			w.flush();
		}
		catch (IOException ie) {
			throw new RuntimeException("Lost server contact.", ie);
		}
	}

	public void resetWatchdog() {
		sendDiag("resetWatchdog\n");
	}

}
