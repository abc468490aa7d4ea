package welvonia.debuggee;

/** A long read from a volatile field, with the thread and operation that wrote it. */
class VolatileLongOut extends Operation {
	VolatileLongOut(long thread, long op, long value) {
		// Both numbers are 0 when no instrumented write came before this read.
		super("VolatileLongOut " + thread + " " + op + " " + value);
	}
}
