package welvonia.debuggee;

/** A boolean read from a volatile field, with the thread and operation that wrote it. */
class VolatileBooleanOut extends Operation {
	VolatileBooleanOut(long thread, long op, boolean value) {
		// The value is written as the word true or false.
		super("VolatileBooleanOut " + thread + " " + op + " " + value);
	}
}
