/*
 * Before dispatching starts, each of 10 handles already holds 500 values and then -1, and all
 * recorders share one handled counter. The dispatcher thread sleeps, then handles events.
 * Meanwhile a watchdog helper resets the watchdog 20 times as the counter rises to 5000. Finally
 * each recorder must show 0 to 499 in order, followed by its end.
 */
package reactortest;

import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;
import net.sourceforge.groboutils.junit.v1.MultiThreadedTestRunner;
import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.Dispatcher;

import welvonia.testee.ConcTestRunner;

/**
 * Far more events wait than the dispatcher's queue holds: the readers must wait, and none may be
 * lost.
 */
public class ReactorOverflowTest extends TestCase {
	public static final int ITERATIONS = 20;
	static final int HANDLES = 10, VALUES = 500;
	static ConcTestRunner runner;

	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(ReactorOverflowTest.class);
	}

	public void testOverflow() throws Throwable {
		final Dispatcher d = new Dispatcher();
		AtomicInteger handled = new AtomicInteger();
		ReactorSemanticsTest.Recorder[] recorders = new ReactorSemanticsTest.Recorder[HANDLES];
		for (int i = 0; i < HANDLES; i++) {
			recorders[i] = new ReactorSemanticsTest.Recorder(d, handled);
			for (int j = 0; j < VALUES; j++) {
				recorders[i].handle.write(j);
			}
			// Written last, so the end follows all of the handle's values.
			recorders[i].handle.write(-1);
			d.addHandler(recorders[i]);
		}
		TestRunnable dispatch = new TestRunnable() {
			public void runTest() throws InterruptedException {
				// The readers fill the queue before anything is taken out.
				Thread.sleep(500);
				d.handleEvents();
			}
		};
		// With 5000 values and 20 resets, the watchdog is reset after every 250 handled values.
		TestRunnable watch = QueueStressTestWithoutInterrupts.watchdog(runner, handled, HANDLES * VALUES, ITERATIONS);
		new MultiThreadedTestRunner(new TestRunnable[] { dispatch, watch }).runTestRunnables();
		for (ReactorSemanticsTest.Recorder r : recorders) {
			r.assertAll(VALUES);
		}
	}
}
