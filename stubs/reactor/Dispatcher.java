/*
 * Stand-in submission: the student's reactor (and referencereactor.jar). Not part of test1.jar.
 */
package reactor;

import java.util.HashMap;
import java.util.Map;

import alridor.EventHandler;

/**
 * Reads each registered handle in a thread of its own and dispatches the events, one at a time,
 * in the thread that calls handleEvents.
 */
public class Dispatcher {
	private final BlockingEventQueue<Object> queue = new BlockingEventQueue<Object>(10);
	private final Map<EventHandler<?>, Reader<?>> readers = new HashMap<EventHandler<?>, Reader<?>>();

	/** Reads one handle and queues its values; a null value is the handle's last event. */
	private class Reader<T> extends Thread {
		private final EventHandler<T> handler;
		private volatile boolean stopped;

		Reader(EventHandler<T> handler) {
			this.handler = handler;
		}

		public void run() {
			try {
				T value;
				do {
					value = handler.getHandle().read();
					if (stopped) {
						return;
					}
					queue.put(new Event<T>(value, handler));
				} while (value != null && !stopped);
			}
			catch (InterruptedException ie) {
				// Removed while waiting for room in the queue.
			}
		}
	}

	public void addHandler(EventHandler<?> handler) {
		Reader<?> reader = new Reader(handler);
		synchronized (readers) {
			readers.put(handler, reader);
		}
		reader.start();
	}

	public void removeHandler(EventHandler<?> handler) {
		Reader<?> reader;
		synchronized (readers) {
			reader = readers.remove(handler);
		}
		if (reader != null) {
			reader.stopped = true;
			reader.interrupt();
		}
	}

	/**
	 * Dispatches events until no handler is registered. Events of a handler that was removed are
	 * dropped.
	 */
	public void handleEvents() throws InterruptedException {
		while (true) {
			synchronized (readers) {
				if (readers.isEmpty()) {
					return;
				}
			}
			Event<?> event = queue.get();
			boolean registered;
			synchronized (readers) {
				registered = readers.containsKey(event.getHandler());
			}
			if (registered) {
				event.handle();
			}
		}
	}
}
