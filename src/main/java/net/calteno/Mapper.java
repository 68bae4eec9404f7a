package net.calteno;

/**
 * One step of a Stream: turns a value into another, or into a Boolean for filter.
 */
public interface Mapper<T, R> {
    R apply(T value);
}
