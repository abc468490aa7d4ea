package welvonia.debuggee;

/** A double returned by a call to code that is not instrumented. */
class DoubleOut extends Operation {
	DoubleOut(double value) {
		// Java's double text, for example "DoubleOut 1.0E10" or "DoubleOut NaN".
		super("DoubleOut " + value);
	}
}
