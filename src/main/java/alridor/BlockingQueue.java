/*
 * Contract for a capacity-limited queue whose get and put may wait interruptibly.
 */
package alridor;

import java.util.List;

public interface BlockingQueue<T> {
	T get() throws InterruptedException;
	void put(T t) throws InterruptedException;
	List<T> getAll();
	int getCapacity();
	int getSize();
}
