package welvonia.debuggee;

/** Exit from an instrumented method by an exception. */
class MethodException extends Operation {
	MethodException(Throwable t) {
		// The throwable's id first, then its class name.
		super("MethodException " + ReferenceTable.getId(t) + " " + t.getClass().getName());
	}
}
