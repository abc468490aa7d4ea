package welvonia.debuggee;

/** The start of an operation whose result the next record gives. */
class OperationStart extends Operation {
	OperationStart() {
		// Carries nothing itself. The next record holds the result.
		super("OperationStart");
	}
}
