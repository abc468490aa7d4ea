package reactortest;

import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.BlockingEventQueue;
import reactor.Event;

/**
 * Puts the values 0 to count-1, tagged with itself, into a queue. An interrupted put is tried
 * again with the same value.
 */
class StressProducer extends TestRunnable {
	private final BlockingEventQueue<QueueTestData> queue;
	private final int count;
	/** The thread that runs this producer, for the test that interrupts it. */
	volatile Thread thread;

	StressProducer(BlockingEventQueue<QueueTestData> q, int c) {
		queue = q;
		count = c;
	}

	@Override
	public void runTest() {
		// Published for the interrupting thread. It is volatile so that thread sees it.
		thread = Thread.currentThread();
		int i = 0;
		while (i < count) {
			try {
				queue.put(new Event<QueueTestData>(new QueueTestData(i, this), null));
				// i moves on only after a put that returned, so no value is skipped.
				i++;
			}
			catch (InterruptedException ie) {
				// Not put: the same value is put again.
			}
		}
	}
}
