package net.calteno;

/**
 * The end of a Stream: receives each value that reaches it.
 */
public interface ValueConsumer<T> {
    void accept(T value);
}
