package welvonia.debuggee;

/** Return from wait, with the thread and operation that released the monitor last. */
class WaitExited extends Operation {
	WaitExited(long owner, long owned) {
		super("WaitExited " + owner + " " + owned);
	}
}
