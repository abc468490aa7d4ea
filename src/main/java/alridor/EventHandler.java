/*
 * Contract pairing a Handle that supplies events with a method that handles one event.
 */
package alridor;

public interface EventHandler<T> {
    Handle<T> getHandle();
    void handleEvent(T event);
}
