package welvonia.debuggee;

/**
 * Added to instrumented classes: the thread and operation that last released the object's
 * monitor.
 */
public interface Instrumented {
	/**
	 * The thread that last released the monitor, as a long.
	 */
	long $_$getLastOwner();
	long $_$getLastOwned();
	void $_$setLastOwner(long owner);
	void $_$setLastOwned(long owned);
}
