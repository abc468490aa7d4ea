package welvonia.debuggee;

/** Entry to an instrumented method. */
class MethodEnter extends Operation {
	MethodEnter(String name) {
		// The name is written as given.
		super("MethodEnter " + name);
	}
}
