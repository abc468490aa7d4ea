package welvonia.debuggee;

/** A byte read from a volatile field, with the thread and operation that wrote it. */
class VolatileByteOut extends Operation {
	VolatileByteOut(long thread, long op, byte value) {
		// The byte is written as a signed decimal, from -128 to 127.
		super("VolatileByteOut " + thread + " " + op + " " + value);
	}
}
