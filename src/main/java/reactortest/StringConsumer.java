/*
 * Test task that takes character events from a BlockingEventQueue and appends each payload to a
 * buffer, which toString returns. When waiting is set, it sleeps 0 to 9 milliseconds before each
 * get.
 */
package reactortest;

import java.util.Random;

import net.sourceforge.groboutils.junit.v1.TestRunnable;

import reactor.BlockingEventQueue;
import reactor.Event;

class StringConsumer extends TestRunnable {
	int position = 0;
	StringBuffer data = new StringBuffer();
	Random r = new Random();
	boolean waiting;
	BlockingEventQueue<Character> queue;

	public StringConsumer(BlockingEventQueue<Character> q, boolean w) {
		waiting = w;
		queue = q;
	}

	public String toString() {
		return data.toString();
	}

	@Override
	public void runTest() {
		while (true) {
			Event<? extends Character> e;
			try {
				if (waiting) {
					Thread.sleep(r.nextInt(10));
				}
				e = queue.get();
			}
			catch (InterruptedException ie) {
				data.append("--- Interrupted ---");
				return;
			}
			// A null payload is the only normal exit from the loop; an interrupt instead appends a
			// marker and stops.
			if (e.getEvent() == null) {
				return;
			}
			data.append(e.getEvent());
		}
	}
}
