/*
 * Contract for a source whose read returns a value of type T.
 */
package alridor;

public interface Handle<T> {
    T read();
}
