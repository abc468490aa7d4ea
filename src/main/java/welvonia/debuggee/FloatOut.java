package welvonia.debuggee;

/** A float returned by a call to code that is not instrumented. */
class FloatOut extends Operation {
	FloatOut(float value) {
		// Java's float text, for example "FloatOut 0.5".
		super("FloatOut " + value);
	}
}
