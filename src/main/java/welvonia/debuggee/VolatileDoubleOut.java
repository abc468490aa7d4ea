package welvonia.debuggee;

/** A double read from a volatile field, with the thread and operation that wrote it. */
class VolatileDoubleOut extends Operation {
	VolatileDoubleOut(long thread, long op, double value) {
		// Written by Java's string conversion, for example 1.0E10 or NaN.
		super("VolatileDoubleOut " + thread + " " + op + " " + value);
	}
}
