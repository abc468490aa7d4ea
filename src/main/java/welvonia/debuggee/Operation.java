package welvonia.debuggee;

/**
 * One record of a thread's log, written as one line.
 */
abstract class Operation {
	private final String line;

	Operation(String line) {
		// The line is fixed here, and toString returns it unchanged.
		this.line = line;
	}

	public String toString() {
		return line;
	}
}
