package com.pririvo.flowix.server.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Event bus that runs each listener of a published event as its own task on the given pool, so
 * the publisher does not wait for its listeners until the pool is shut down.
 */
@RequiredArgsConstructor
public final class AsyncEventBus implements EventBus {
    private static final Logger LOGGER = Logger.getLogger(AsyncEventBus.class.getName());

    private final ExecutorService executor;

    private final Map<Class<?>, List<Consumer<? super Event>>> listeners = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void subscribe(final Class<T> eventType, final Consumer<T> listener) {
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>())
                .add(e -> listener.accept((T) e));
    }

    @Override
    public <T extends Event> void publish(final T event) {
        for (final var listener : listeners.getOrDefault(event.getClass(), List.of())) {
            final Runnable task = () -> {
                try {
                    listener.accept(event);
                } catch (final Exception e) {
                    LOGGER.log(Level.SEVERE, "Listener of " + event.getClass().getSimpleName() + " failed", e);
                }
            };
            try {
                executor.execute(task);
            } catch (final RejectedExecutionException e) {
                // The pool is shut down, e.g. by the first QuitEvent listener while this loop still
                // hands out the others (the Q1 reply, the last statistics): they run here instead.
                task.run();
            }
        }
    }
}
