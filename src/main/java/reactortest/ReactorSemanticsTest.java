package reactortest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import alridor.EventHandler;
import alridor.Handle;
import reactor.Dispatcher;

import welvonia.testee.ConcTestRunner;

/**
 * What the dispatcher promises: handlers run one at a time in the thread that called
 * handleEvents, in order per handle, not after their removal, and a null event ends a handle.
 */
public class ReactorSemanticsTest extends TestCase {
	static ConcTestRunner runner;

	public static void main(String[] args) {
		runner = new ConcTestRunner(args);
		runner.start(ReactorSemanticsTest.class);
	}

	/**
	 * Records the values of its handle and the threads that handled them, and removes itself at
	 * the handle's end.
	 */
	static class Recorder implements EventHandler<Integer> {
		final IntIPCHandle handle = new IntIPCHandle();
		final List<Integer> values = new ArrayList<Integer>();
		final Set<Thread> threads = new HashSet<Thread>();
		final Dispatcher dispatcher;
		final AtomicInteger handled;
		/**
		 * These flags are set only inside handleEvent and read only after handleEvents returns.
		 */
		boolean ended, removed, calledAfterRemoval, overlapped;
		/** Removed by this recorder when it handles the value removeAt. */
		Recorder other;
		int removeAt = -1;
		/**
		 * Counts handler calls in progress across all recorders. A count above 1 means two
		 * overlapped.
		 */
		static final AtomicInteger running = new AtomicInteger();

		Recorder(Dispatcher d, AtomicInteger handled) {
			dispatcher = d;
			this.handled = handled;
		}

		public Handle<Integer> getHandle() {
			return handle;
		}

		public void handleEvent(Integer value) {
			overlapped |= running.incrementAndGet() > 1;
			threads.add(Thread.currentThread());
			// removed already set here means a removed handler was called.
			calledAfterRemoval |= removed;
			if (value == null) {
				ended = true;
				// Set before removeHandler, so any later call to this handler is caught.
				removed = true;
				dispatcher.removeHandler(this);
			}
			else {
				values.add(value);
				handled.incrementAndGet();
				// The default removeAt of -1 never matches, since -1 is the end and arrives as
				// null.
				if (value == removeAt) {
					other.removed = true;
					dispatcher.removeHandler(other);
				}
			}
			running.decrementAndGet();
		}

		/** Checks that the values 0 to count-1 arrived in order and then the end. */
		void assertAll(int count) {
			assertEquals(count, values.size());
			for (int i = 0; i < count; i++) {
				assertEquals(Integer.valueOf(i), values.get(i));
			}
			assertTrue("The handle's end did not arrive.", ended);
		}
	}

	public void testSemantics() throws InterruptedException {
		Dispatcher d = new Dispatcher();
		AtomicInteger handled = new AtomicInteger();
		Recorder a = new Recorder(d, handled), b = new Recorder(d, handled), c = new Recorder(d, handled);
		// a and b get 100 values each. c gets only its end.
		for (int i = 0; i < 100; i++) {
			a.handle.write(i);
			b.handle.write(i);
		}
		a.handle.write(-1);
		c.handle.write(-1);
		// a removes b while b's events still wait to be dispatched.
		a.other = b;
		a.removeAt = 50;
		d.addHandler(a);
		d.addHandler(b);
		d.addHandler(c);
		d.handleEvents();

		for (Recorder r : new Recorder[] { a, b, c }) {
			// Every handler must have run only in this thread.
			assertEquals("Handlers ran in other threads.", Collections.singleton(Thread.currentThread()), r.threads);
			assertFalse("Handlers ran at the same time.", r.overlapped);
			assertFalse("A removed handler was called.", r.calledAfterRemoval);
		}
		a.assertAll(100);
		// c gets no values, only its end.
		c.assertAll(0);
		// b lost its remaining values when it was removed. What it did get must still be 0 upward,
		// in order.
		for (int i = 0; i < b.values.size(); i++) {
			assertEquals(Integer.valueOf(i), b.values.get(i));
		}
		// No end was ever written to b, so ended must stay false.
		assertFalse(b.ended);
	}
}
