package welvonia.debuggee;

/** The end of an operation that gives no value. */
class VoidOut extends Operation {
	VoidOut() {
		super("VoidOut");
	}
}
