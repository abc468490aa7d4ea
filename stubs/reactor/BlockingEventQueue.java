/*
 * Stand-in submission: the student's reactor (and referencereactor.jar). Not part of test1.jar.
 */
package reactor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import alridor.BlockingQueue;

/**
 * Bounded FIFO queue of events. get waits while it is empty and put while it is full; an
 * interrupted wait leaves the queue as it was.
 */
public class BlockingEventQueue<T> implements BlockingQueue<Event<? extends T>> {
	private final LinkedList<Event<? extends T>> events = new LinkedList<Event<? extends T>>();
	private final int capacity;

	public BlockingEventQueue(int capacity) {
		this.capacity = capacity;
	}

	public synchronized int getSize() {
		return events.size();
	}

	public int getCapacity() {
		return capacity;
	}

	public synchronized Event<? extends T> get() throws InterruptedException {
		while (events.isEmpty()) {
			wait();
		}
		notifyAll();
		return events.removeFirst();
	}

	public synchronized List<Event<? extends T>> getAll() {
		List<Event<? extends T>> all = new ArrayList<Event<? extends T>>(events);
		events.clear();
		notifyAll();
		return all;
	}

	public synchronized void put(Event<? extends T> event) throws InterruptedException {
		while (events.size() >= capacity) {
			wait();
		}
		events.addLast(event);
		notifyAll();
	}
}
