package welvonia.debuggee;

/** A int returned by a call to code that is not instrumented. */
class IntOut extends Operation {
	IntOut(int value) {
		// Signed decimal, for example "IntOut -5".
		super("IntOut " + value);
	}
}
