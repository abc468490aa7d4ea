package welvonia;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The assessment log. Lines come from the main thread and from echo threads at once; each is
 * written whole as "source: text".
 */
public class Log {
	private PrintWriter out;
	private int echoes;

	/**
	 * @param ca the assessment that logs here
	 * @param fileName file to write; the log goes to standard error if it cannot be opened
	 */
	public Log(WelvoNia ca, String fileName) {
		try {
			out = new PrintWriter(new FileWriter(fileName));
		} catch(IOException ioe) {
			System.err.println("Cannot open log " + fileName + ": " + ioe.getMessage());
			// Falls back to standard error, so output still has somewhere to write.
			out = new PrintWriter(System.err);
		}
	}

	public synchronized void output(String source, String text) {
		// Lines that arrive after close are dropped.
		if(out == null) return;
		out.println(source + ": " + text);
		// Flushed per line, so the log stays complete if the process dies.
		out.flush();
	}

	synchronized void echoStarted() {
		// One count per echo thread. waitFinished waits for this to reach zero.
		echoes++;
	}

	synchronized void echoEnded() {
		echoes--;
		notifyAll();
	}

	/**
	 * Waits until every echo thread has copied its stream to the end.
	 */
	public synchronized void waitFinished() {
		while(echoes > 0) {
			try {
				wait();
			} catch(InterruptedException ie) {
				// An interrupt ends the wait early, maybe with echo threads still running, and the
				// catch clears the flag.
				return;
			}
		}
	}

	public synchronized void close() {
		if(out != null) out.close();
		// After close, output drops lines, and a second close does nothing.
		out = null;
	}
}
