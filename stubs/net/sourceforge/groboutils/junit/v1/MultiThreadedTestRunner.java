/*
 * Replaces GroboUtils, which no registry serves: only what the project calls.
 */
package net.sourceforge.groboutils.junit.v1;

/**
 * Runs TestRunnables in threads of their own, waits for all of them and rethrows the first
 * failure. A failure interrupts the other threads, so that they stop waiting.
 */
public class MultiThreadedTestRunner {
	private final TestRunnable[] runnables;
	private Throwable failure;

	public MultiThreadedTestRunner(TestRunnable[] runnables) {
		this.runnables = runnables;
	}

	public void runTestRunnables() throws Throwable {
		final Thread[] threads = new Thread[runnables.length];
		for (int i = 0; i < runnables.length; i++) {
			final TestRunnable r = runnables[i];
			threads[i] = new Thread(r.toString()) {
				public void run() {
					try {
						r.runTest();
					}
					catch (Throwable t) {
						fail(t, threads);
					}
				}
			};
		}
		for (Thread t : threads) {
			t.start();
		}
		for (Thread t : threads) {
			t.join();
		}
		if (failure != null) {
			throw failure;
		}
	}

	private synchronized void fail(Throwable t, Thread[] threads) {
		if (failure != null) {
			return;
		}
		failure = t;
		for (Thread other : threads) {
			if (other != Thread.currentThread()) {
				other.interrupt();
			}
		}
	}
}
