/*
 * Three recorders, each with its own counter, share one dispatcher that runs in its own thread. A
 * writer thread writes round i to all three handles, pauses, and resets the watchdog. It then
 * writes -1 to each handle. Afterwards each recorder must hold 0 to 19 in order, followed by its
 * end.
 */
package reactortest;

import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;
import net.sourceforge.groboutils.junit.v1.MultiThreadedTestRunner;
import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.Dispatcher;

import welvonia.testee.ConcTestRunner;

/**
 * A dispatcher reads three handles that the test writes to, with pauses, and every value arrives.
 */
public class BasicReactorTest extends TestCase {
	public static final int ITERATIONS = 20;
	static ConcTestRunner runner;

	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(BasicReactorTest.class);
	}

	/**
	 * SleeplessReactorTest overrides this to do nothing, so the writer never sleeps between
	 * rounds.
	 */
	void pause() throws InterruptedException {
		Thread.sleep(10);
	}

	public void testReactor() throws Throwable {
		final Dispatcher d = new Dispatcher();
		final ReactorSemanticsTest.Recorder[] recorders = new ReactorSemanticsTest.Recorder[3];
		for (int i = 0; i < recorders.length; i++) {
			recorders[i] = new ReactorSemanticsTest.Recorder(d, new AtomicInteger());
			d.addHandler(recorders[i]);
		}
		TestRunnable dispatch = new TestRunnable() {
			public void runTest() throws InterruptedException {
				// The dispatcher reads the handles while the writer is still filling them.
				d.handleEvents();
			}
		};
		TestRunnable writer = new TestRunnable() {
			public void runTest() throws InterruptedException {
				for (int i = 0; i < ITERATIONS; i++) {
					for (ReactorSemanticsTest.Recorder r : recorders) {
						r.handle.write(i);
					}
					pause();
					runner.resetWatchdog();
				}
				for (ReactorSemanticsTest.Recorder r : recorders) {
					// Written after all rounds, so the end reaches each handle only after its last
					// value.
					r.handle.write(-1);
				}
			}
		};
		new MultiThreadedTestRunner(new TestRunnable[] { dispatch, writer }).runTestRunnables();
		for (ReactorSemanticsTest.Recorder r : recorders) {
			// assertAll(20) fails if any value is missing, out of order or repeated, or if the end
			// did not arrive.
			r.assertAll(ITERATIONS);
		}
	}
}
