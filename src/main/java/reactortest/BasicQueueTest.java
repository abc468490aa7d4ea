/*
 * Both tests are started through ConcTestRunner from main. The one-thread test refills a queue of
 * capacity 3 each round and checks FIFO order across get and getAll. The two-thread test passes
 * characters through a queue of capacity 2 to a StringConsumer, with and without its pauses.
 */
package reactortest;

import java.util.List;

import junit.framework.TestCase;
import net.sourceforge.groboutils.junit.v1.MultiThreadedTestRunner;
import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.BlockingEventQueue;
import reactor.Event;

import welvonia.testee.ConcTestRunner;

/**
 * The event queue's operations, in one thread and between a producer and a StringConsumer.
 */
public class BasicQueueTest extends TestCase {
	public static final int ITERATIONS = 10;
	/**
	 * Set by main. testOperations resets its watchdog once per round.
	 */
	static ConcTestRunner runner;

	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(BasicQueueTest.class);
	}

	/** put, get, getAll, getSize and getCapacity keep FIFO order. */
	public void testOperations() throws InterruptedException {
		BlockingEventQueue<Integer> q = new BlockingEventQueue<Integer>(3);
		assertEquals(3, q.getCapacity());
		for (int i = 0; i < ITERATIONS; i++) {
			for (int j = 0; j < 3; j++) {
				// Round i puts i, i+1 and i+2. For example, round 4 puts 4, 5 and 6: get returns
				// 4, getAll returns 5 and 6, and the queue is empty for the next round.
				q.put(new Event<Integer>(i + j, null));
			}
			assertEquals(3, q.getSize());
			assertEquals(Integer.valueOf(i), q.get().getEvent());
			assertEquals(2, q.getSize());
			List<Event<? extends Integer>> rest = q.getAll();
			assertEquals(2, rest.size());
			assertEquals(Integer.valueOf(i + 1), rest.get(0).getEvent());
			assertEquals(Integer.valueOf(i + 2), rest.get(1).getEvent());
			assertEquals(0, q.getSize());
			runner.resetWatchdog();
		}
	}

	/** A string put through a small queue reads back whole, with and without the consumer's pauses. */
	public void testStringConsumer() throws Throwable {
		final String text = "The quick brown fox jumps over the lazy dog";
		// Each pass builds a new queue and consumer, so the pass with pauses starts from nothing
		// left over.
		for (boolean waiting : new boolean[] { false, true }) {
			final BlockingEventQueue<Character> q = new BlockingEventQueue<Character>(2);
			StringConsumer consumer = new StringConsumer(q, waiting);
			TestRunnable producer = new TestRunnable() {
				public void runTest() throws InterruptedException {
					for (char c : text.toCharArray()) {
						q.put(new Event<Character>(c, null));
					}
					// An event holding null follows the last character and marks the end of the
					// text.
					q.put(new Event<Character>(null, null));
				}
			};
			// runTestRunnables waits for both runnables, so the consumer's text is complete before
			// it is compared.
			new MultiThreadedTestRunner(new TestRunnable[] { producer, consumer }).runTestRunnables();
			assertEquals(text, consumer.toString());
		}
	}
}
