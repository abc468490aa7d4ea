package welvonia.debuggee;

/** A int read from a volatile field, with the thread and operation that wrote it. */
class VolatileIntOut extends Operation {
	VolatileIntOut(long thread, long op, int value) {
		// Short fields are logged here too, widened to int by the instrumenter.
		super("VolatileIntOut " + thread + " " + op + " " + value);
	}
}
