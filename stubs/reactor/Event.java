/*
 * Stand-in submission: the student's reactor (and referencereactor.jar). Not part of test1.jar.
 */
package reactor;

import alridor.EventHandler;

/**
 * A value read from a handle, and the handler it goes to.
 */
public class Event<T> {
	private final T event;
	private final EventHandler<T> handler;

	public Event(T event, EventHandler<T> handler) {
		this.event = event;
		this.handler = handler;
	}

	public T getEvent() {
		return event;
	}

	public EventHandler<T> getHandler() {
		return handler;
	}

	public void handle() {
		handler.handleEvent(event);
	}
}
