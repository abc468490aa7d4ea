package welvonia.debuggee;

/** A long returned by a call to code that is not instrumented. */
class LongOut extends Operation {
	LongOut(long value) {
		// Decimal, with no suffix, for example "LongOut 42".
		super("LongOut " + value);
	}
}
