package welvonia.debuggee;

/** Entry to a monitor, with the thread and operation that released it last. */
class MonitorEntered extends Operation {
	MonitorEntered(long owner, long owned) {
		// Owner first, then owned, both in decimal.
		super("MonitorEntered " + owner + " " + owned);
	}
}
