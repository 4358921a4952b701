package com.pririvo.flowix.server;

import java.util.function.Consumer;

/**
 * Turns lambdas that throw checked exceptions into plain ones; a checked exception is rethrown
 * wrapped in a RuntimeException.
 */
public final class Throwing {
    private Throwing() {
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public static <T> Consumer<T> throwable(final ThrowingConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    public static Runnable throwable(final ThrowingRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Runs the supplier at once and returns its value.
     */
    public static <T> T throwable(final ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
