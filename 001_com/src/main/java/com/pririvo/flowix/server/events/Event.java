package com.pririvo.flowix.server.events;

/**
 * The Event interface represents a generic event in the system.
 * <p>
 * Events are used for communication between different components of the system. Each event should implement this
 * interface.
 */
public interface Event {
}
