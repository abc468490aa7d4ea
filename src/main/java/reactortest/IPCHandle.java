package reactortest;

import java.util.LinkedList;

import alridor.Handle;

/**
 * In-memory handle that tests write to. The value given to the constructor marks the end: once
 * it is read, read returns null, the handle's last event. read also returns null when its
 * thread is interrupted, as the dispatcher does to a removed handler's reader.
 */
class IPCHandle<T> implements Handle<T> {
	private final LinkedList<T> values = new LinkedList<T>();
	private final T end;

	IPCHandle(T end) {
		this.end = end;
	}

	public synchronized void write(T value) {
		values.addLast(value);
		notifyAll();
	}

	@Override
	public synchronized T read() {
		try {
			// The loop waits again after a wakeup that left the list empty.
			while (values.isEmpty()) {
				wait();
			}
		}
		catch (InterruptedException ie) {
			// The interrupt flag is set again, so the caller still sees it after the null.
			Thread.currentThread().interrupt();
			return null;
		}
		T value = values.removeFirst();
		// The end value itself is never returned. end must not be null, or this throws.
		return end.equals(value) ? null : value;
	}
}
