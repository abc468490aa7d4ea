/*
 * dispatchers() is 1 here and 4 in a subclass; each dispatcher calls handleEvents in its own
 * thread. Handle i goes to dispatcher i mod that count. The screamers run together in a nested
 * runner, and only when all have finished is -1 written to every handle. The watchdog follows the
 * shared counter up to 5 × 20 × 255 = 25500 handled values.
 */
package reactortest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;
import net.sourceforge.groboutils.junit.v1.MultiThreadedTestRunner;
import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.Dispatcher;

import welvonia.testee.ConcTestRunner;

/**
 * IPCScreamers write 0 to 254 to 20 handles at once; each handler gets every screamer's values,
 * in order per screamer.
 */
public class ReactorStressTest extends TestCase {
	static final int SCREAMERS = 5, HANDLES = 20, VALUES = 255;
	static ConcTestRunner runner;

	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(ReactorStressTest.class);
	}

	int dispatchers() {
		return 1;
	}

	public void testStress() throws Throwable {
		AtomicInteger handled = new AtomicInteger();
		List<TestRunnable> runs = new ArrayList<TestRunnable>();
		Dispatcher[] ds = new Dispatcher[dispatchers()];
		for (int i = 0; i < ds.length; i++) {
			final Dispatcher d = new Dispatcher();
			ds[i] = d;
			runs.add(new TestRunnable() {
				public void runTest() throws InterruptedException {
					d.handleEvents();
				}
			});
		}
		final IntIPCHandle[] handles = new IntIPCHandle[HANDLES];
		ReactorSemanticsTest.Recorder[] recorders = new ReactorSemanticsTest.Recorder[HANDLES];
		for (int i = 0; i < HANDLES; i++) {
			// With 4 dispatchers, handles 0, 4, 8, 12 and 16 go to dispatcher 0, handles 1, 5, 9
			// and so on to dispatcher 1.
			recorders[i] = new ReactorSemanticsTest.Recorder(ds[i % ds.length], handled);
			handles[i] = recorders[i].handle;
			ds[i % ds.length].addHandler(recorders[i]);
		}
		final TestRunnable[] screamers = new TestRunnable[SCREAMERS];
		for (int i = 0; i < SCREAMERS; i++) {
			screamers[i] = new IPCScreamer(i, ds[i % ds.length], handles);
		}
		runs.add(new TestRunnable() {
			public void runTest() throws Throwable {
				new MultiThreadedTestRunner(screamers).runTestRunnables();
				for (IntIPCHandle h : handles) {
					// The nested runner has returned by this point, so no screamer's value can
					// follow the end.
					h.write(-1);
				}
			}
		});
		runs.add(QueueStressTestWithoutInterrupts.watchdog(runner, handled, SCREAMERS * HANDLES * VALUES, 50));
		new MultiThreadedTestRunner(runs.toArray(new TestRunnable[0])).runTestRunnables();

		for (ReactorSemanticsTest.Recorder r : recorders) {
			// Each screamer writes v before v+1, so no v+1 may come before as many v as arrived.
			int[] count = new int[VALUES];
			for (int v : r.values) {
				// For example, the sequence 0, 0, 1 passes, because count[0] is 2 and count[1] is
				// 0 when 1 arrives. A 1 before any 0 fails.
				assertTrue("Value " + v + " came too early.", v == 0 || count[v - 1] > count[v]);
				count[v]++;
			}
			for (int v = 0; v < VALUES; v++) {
				// Every value must arrive exactly SCREAMERS times, that is 5, at every handle.
				assertEquals("Value " + v + " arrived wrongly often.", SCREAMERS, count[v]);
			}
			assertTrue(r.ended);
		}
	}
}
