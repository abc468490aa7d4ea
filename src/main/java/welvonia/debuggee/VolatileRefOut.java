package welvonia.debuggee;

/** An object read from a volatile field, with the thread and operation that wrote it. */
class VolatileRefOut extends Operation {
	VolatileRefOut(long thread, long op, Object value) {
		// Logged as its ReferenceTable id, so null gives 0.
		super("VolatileRefOut " + thread + " " + op + " " + ReferenceTable.getId(value));
	}
}
