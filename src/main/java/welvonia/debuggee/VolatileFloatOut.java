package welvonia.debuggee;

/** A float read from a volatile field, with the thread and operation that wrote it. */
class VolatileFloatOut extends Operation {
	VolatileFloatOut(long thread, long op, float value) {
		// A NaN or infinite float is written as NaN or Infinity.
		super("VolatileFloatOut " + thread + " " + op + " " + value);
	}
}
