package welvonia.debuggee;

/** A char read from a volatile field, with the thread and operation that wrote it. */
class VolatileCharOut extends Operation {
	VolatileCharOut(long thread, long op, char value) {
		// The char is written as itself, not as its number.
		super("VolatileCharOut " + thread + " " + op + " " + value);
	}
}
