package welvonia.debuggee;

/** A boolean returned by a call to code that is not instrumented. */
class BooleanOut extends Operation {
	BooleanOut(boolean value) {
		// Written as "BooleanOut true" or "BooleanOut false".
		super("BooleanOut " + value);
	}
}
