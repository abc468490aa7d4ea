package welvonia.debuggee;

/** Normal return from an instrumented method. */
class MethodExit extends Operation {
	MethodExit() {
		// Carries no value: the record is the bare word.
		super("MethodExit");
	}
}
