package welvonia.debuggee;

/** An object returned by a call to code that is not instrumented. */
class RefOut extends Operation {
	RefOut(Object value) {
		// An object seen again logs the same id as before.
		super("RefOut " + ReferenceTable.getId(value));
	}
}
