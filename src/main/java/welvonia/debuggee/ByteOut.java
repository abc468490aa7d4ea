package welvonia.debuggee;

/** A byte returned by a call to code that is not instrumented. */
class ByteOut extends Operation {
	ByteOut(byte value) {
		// Signed decimal, for example "ByteOut -1".
		super("ByteOut " + value);
	}
}
