/*
 * Four producers each put 2000 tagged values into a queue of capacity 4 that three consumers
 * drain. The interrupts and getAlls hooks are switched on by subclasses. A helper waits until all
 * 8000 values have been received, resetting the watchdog 50 times along the way, and then puts one
 * end marker per consumer. Consumers track the last value seen per producer and share a set of
 * (source, value) pairs, so a repeated or out-of-order value fails the test.
 */
package reactortest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;
import net.sourceforge.groboutils.junit.v1.MultiThreadedTestRunner;
import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.BlockingEventQueue;
import reactor.Event;

import welvonia.testee.ConcTestRunner;

/**
 * Several producers and consumers share one small queue; each producer's values arrive once each
 * and, for each consumer, in order.
 */
public class QueueStressTestWithoutInterrupts extends TestCase {
	static final int PRODUCERS = 4, CONSUMERS = 3, VALUES = 2000;
	static ConcTestRunner runner;

	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(QueueStressTestWithoutInterrupts.class);
	}

	/** Whether a thread interrupts producers and consumers while they run. */
	boolean interrupts() {
		return false;
	}

	/** Whether consumers also take events with getAll. */
	boolean getAlls() {
		return false;
	}

	/**
	 * Resets the watchdog the given number of times, spread evenly as done counts up to total.
	 */
	static TestRunnable watchdog(final ConcTestRunner runner, final AtomicInteger done, final int total, final int resets) {
		return new TestRunnable() {
			public void runTest() throws InterruptedException {
				for (int k = 1; k <= resets; k++) {
					// Computed in long so total*k cannot overflow int. With total 8000 and 50
					// resets, k=1 waits for 160 values and k=50 waits for all 8000.
					while (done.get() < (long) total * k / resets) {
						Thread.sleep(5);
					}
					runner.resetWatchdog();
				}
			}
		};
	}

	/**
	 * A capacity of 4 against four producers makes puts block often.
	 */
	final BlockingEventQueue<QueueTestData> queue = new BlockingEventQueue<QueueTestData>(4);
	final AtomicInteger received = new AtomicInteger();
	/**
	 * Shared by every consumer, so each add is made under its lock.
	 */
	final Set<List<Object>> seen = new HashSet<List<Object>>();

	/** Takes values until it gets an end marker, one with no source. */
	class Consumer extends TestRunnable {
		/**
		 * volatile so the interrupting thread sees the value once runTest sets it. It stays null
		 * until then, and the interrupter skips a null thread.
		 */
		volatile Thread thread;
		final Map<StressProducer, Integer> last = new HashMap<StressProducer, Integer>();
		final Random random = new Random();

		public void runTest() throws InterruptedException {
			thread = Thread.currentThread();
			int ends = 0;
			// The loop ends after any batch that held at least one end marker. A getAll batch can
			// hold several markers, or values and a marker together.
			while (ends == 0) {
				List<Event<? extends QueueTestData>> events = new ArrayList<Event<? extends QueueTestData>>();
				try {
					if (getAlls() && random.nextBoolean()) {
						events.addAll(queue.getAll());
					}
					else {
						events.add(queue.get());
					}
				}
				catch (InterruptedException ie) {
					// An interrupted get or getAll is simply tried again. The seen set and the
					// received count catch any value lost or taken twice.
					continue;
				}
				for (Event<? extends QueueTestData> e : events) {
					QueueTestData d = e.getEvent();
					if (d.source == null) {
						ends++;
						continue;
					}
					// Each value must exceed the last one from the same producer. For example, 5
					// followed by 3 from one producer fails.
					Integer before = last.put(d.source, d.value);
					assertTrue("Value " + d.value + " after " + before, before == null || before < d.value);
					synchronized (seen) {
						assertTrue("Value " + d.value + " taken twice", seen.add(Arrays.<Object>asList(d.source, d.value)));
					}
					received.incrementAndGet();
				}
			}
			// End markers taken with getAll go back for the other consumers; a late interrupt is
			// cleared first.
			Thread.interrupted();
			// Starting at 1 keeps one marker for this consumer: if a getAll took three markers,
			// two are put back.
			for (int i = 1; i < ends; i++) {
				queue.put(new Event<QueueTestData>(new QueueTestData(-1, null), null));
			}
		}
	}

	public void testStress() throws Throwable {
		final List<TestRunnable> runs = new ArrayList<TestRunnable>();
		final List<TestRunnable> workers = new ArrayList<TestRunnable>();
		for (int i = 0; i < PRODUCERS; i++) {
			workers.add(new StressProducer(queue, VALUES));
		}
		for (int i = 0; i < CONSUMERS; i++) {
			workers.add(new Consumer());
		}
		runs.addAll(workers);
		// 4 producers times 2000 values gives 8000.
		final int total = PRODUCERS * VALUES;
		final TestRunnable watch = watchdog(runner, received, total, 50);
		runs.add(new TestRunnable() {
			public void runTest() throws Throwable {
				watch.runTest();
				for (int i = 0; i < CONSUMERS; i++) {
					// The markers are put only after every value has been received, so no marker
					// can overtake a value.
					queue.put(new Event<QueueTestData>(new QueueTestData(-1, null), null));
				}
			}
		});
		if (interrupts()) {
			runs.add(new TestRunnable() {
				public void runTest() throws InterruptedException {
					Random random = new Random();
					// Every millisecond it interrupts a randomly chosen producer or consumer,
					// until every value has arrived.
					while (received.get() < total) {
						Thread.sleep(1);
						TestRunnable w = workers.get(random.nextInt(workers.size()));
						Thread t = w instanceof Consumer ? ((Consumer) w).thread : ((StressProducer) w).thread;
						if (t != null) {
							t.interrupt();
						}
					}
				}
			});
		}
		new MultiThreadedTestRunner(runs.toArray(new TestRunnable[0])).runTestRunnables();
		// Exactly total values must arrive; the seen set has already rejected any duplicate.
		assertEquals(total, received.get());
	}
}
