/*
 * Builds a chain by wrapping sources: each operator returns a new Stream whose source calls the
 * previous one with a subscriber that transforms and forwards values. subscribe calls the
 * outermost source, the call travels inward to the original source, and each value travels back
 * out to the consumer. There is no completion or error signal, so an exception from a step is
 * thrown on whichever thread emitted. Every subscribe runs the whole chain again. For example,
 * timer(2, SECONDS).observeOn(MainSchedulers.mainThread()).subscribe(c) schedules on io, emits 0L
 * after 2000 ms and then posts c.accept(0L) to the main thread.
 */
package net.calteno;

import java.util.concurrent.TimeUnit;

/**
 * A small chain of steps over the values that one source emits. Nothing runs until subscribe.
 * subscribeOn picks where the source runs and observeOn where the steps after it run.
 */
public class Stream<T> {

    public interface Source<T> {
        void call(TaskSubscriber<? super T> emitter);
    }

    private final Source<T> source;

    private Stream(Source<T> source) {
        this.source = source;
    }

    public static <T> Stream<T> create(Source<T> source) {
        return new Stream<T>(source);
    }

    /** One value, emitted on the subscribing thread. */
    public static <T> Stream<T> just(final T value) {
        return create(new Source<T>() {
            @Override
            public void call(TaskSubscriber<? super T> emitter) {
                emitter.emit(value);
            }
        });
    }

    public static <T> Stream<T> of(T value) {
        return just(value);
    }

    /** The value 0 after the delay, emitted on an io thread. */
    public static Stream<Long> timer(final long delay, final TimeUnit unit) {
        return create(new Source<Long>() {
            @Override
            public void call(final TaskSubscriber<? super Long> emitter) {
                // Only the emission is delayed; subscribe itself returns at once.
                WorkSchedulers.io().schedule(new Runnable() {
                    @Override
                    public void run() {
                        emitter.emit(0L);
                    }
                }, unit.toMillis(delay));
            }
        });
    }

    public <R> Stream<R> map(final Mapper<? super T, ? extends R> mapper) {
        return create(new Source<R>() {
            @Override
            public void call(final TaskSubscriber<? super R> emitter) {
                source.call(new TaskSubscriber<T>() {
                    @Override
                    public void emit(T value) {
                        // Maps on the thread that emitted the value.
                        emitter.emit(mapper.apply(value));
                    }
                });
            }
        });
    }

    /** Passes on only the values for which the predicate gives true. */
    public Stream<T> filter(final Mapper<? super T, Boolean> predicate) {
        return create(new Source<T>() {
            @Override
            public void call(final TaskSubscriber<? super T> emitter) {
                source.call(new TaskSubscriber<T>() {
                    @Override
                    public void emit(T value) {
                        if (predicate.apply(value)) {
                            emitter.emit(value);
                        }
                    }
                });
            }
        });
    }

    public Stream<T> subscribeOn(final Scheduler scheduler) {
        return create(new Source<T>() {
            @Override
            public void call(final TaskSubscriber<? super T> emitter) {
                // Runs the upstream source call itself on the scheduler with no delay, so
                // subscribe returns before the source starts.
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        source.call(emitter);
                    }
                }, 0);
            }
        });
    }

    public Stream<T> observeOn(final Scheduler scheduler) {
        return create(new Source<T>() {
            @Override
            public void call(final TaskSubscriber<? super T> emitter) {
                source.call(new TaskSubscriber<T>() {
                    @Override
                    public void emit(final T value) {
                        // Each value is posted separately, so later steps and the consumer run on
                        // the scheduler's thread; a main-looper scheduler keeps the emission
                        // order.
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                emitter.emit(value);
                            }
                        }, 0);
                    }
                });
            }
        });
    }

    public void subscribe(final ValueConsumer<? super T> consumer) {
        source.call(new TaskSubscriber<T>() {
            @Override
            public void emit(T value) {
                consumer.accept(value);
            }
        });
    }
}
