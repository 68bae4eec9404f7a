package net.calteno;

/**
 * Handed to a Stream's source, which passes its values on through emit.
 */
public interface TaskSubscriber<T> {
    void emit(T value);
}
