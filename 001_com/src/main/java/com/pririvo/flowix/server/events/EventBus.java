package com.pririvo.flowix.server.events;

import java.util.function.Consumer;

/**
 * The EventBus interface defines the operations to subscribe to and publish events.
 */
public interface EventBus {
    /**
     * Subscribe to a specific event type.
     *
     * @param eventType the class of the event to subscribe to
     * @param listener the listener function to be executed when the event is published
     * @param <T> the type of the event to subscribe to, must be a subclass of the Event interface
     */
    <T extends Event> void subscribe(Class<T> eventType, Consumer<T> listener);

    /**
     * Publish an event.
     *
     * @param event the event to be published
     * @param <T> the type of the event to publish, must be a subclass of the Event interface
     */
    <T extends Event> void publish(T event);
}
