package welvonia;

/**
 * One package of user code to instrument, and how.
 */
public class Instrumentation {
	private final String packageName;
	/**
	 * Both options are false until set. The package name is fixed at construction.
	 */
	private boolean yielding;
	private boolean removeMutexes;

	public Instrumentation(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() { return packageName; }

	/** Inserts a call of DebugCalls.preDelay before each field access, call and monitor operation. */
	public void setYielding(boolean yielding) { this.yielding = yielding; }
	public boolean getYielding() { return yielding; }

	/** Turns monitorenter and monitorexit into pops and drops synchronized from methods. */
	public void setRemoveMutexes(boolean removeMutexes) { this.removeMutexes = removeMutexes; }
	public boolean getRemoveMutexes() { return removeMutexes; }
}
