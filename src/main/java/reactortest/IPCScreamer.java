/*
 * Test task that, for each value 0 through 254 in order, writes it to handles 0 to 19, so the
 * array needs at least twenty entries.
 */
package reactortest;

import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.Dispatcher;

class IPCScreamer extends TestRunnable {
	private int id;
	private IntIPCHandle[] handles;
	Dispatcher d;

	public IPCScreamer(int i, Dispatcher di, IntIPCHandle[] h) {
		id = i;
		d = di;
		handles = h;
	}

	@Override
	public void runTest() {
		for (int j = 0; j < 255; j++) {
			for (int i = 0; i < 20; i++) {
				handles[i].write(j);
			}
		}
	}

	public String toString() {
		return "IPCScreamer "+id;
	}
}
