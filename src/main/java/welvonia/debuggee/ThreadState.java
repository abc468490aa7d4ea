package welvonia.debuggee;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * One thread's log. Records wait in memory until dump appends them to logs/<thread id>; a log
 * that was closed is opened again by the next dump.
 */
class ThreadState {
	private final long id;
	private long op;
	private StringBuilder pending = new StringBuilder();
	private Writer out;
	/** Instrumented methods of this thread now running. */
	int frames;

	ThreadState(long id) {
		this.id = id;
	}

	long getId() {
		return id;
	}

	/** The number of the thread's current operation. */
	synchronized long getOp() {
		return op;
	}

	synchronized void add(Operation o) {
		// Numbers start at 1, so getOp gives 0 before the first add.
		op++;
		pending.append(op).append(' ').append(o).append('\n');
	}

	synchronized void dump() {
		try {
			if (out == null) {
				// Append mode, so a log reopened after close keeps its earlier records.
				out = new FileWriter("logs/" + id, true);
			}
			out.write(pending.toString());
			out.flush();
			// Cleared only after the write succeeds, so a failed dump keeps the records for the
			// next one.
			pending = new StringBuilder();
		}
		catch (IOException ioe) {
			System.err.println("Cannot write log of thread " + id + ": " + ioe);
		}
	}

	synchronized void close() {
		try {
			if (out != null) {
				out.close();
			}
		}
		catch (IOException ioe) {
		}
		out = null;
	}
}
