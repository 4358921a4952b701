package com.pririvo.flowix.server.events;

/**
 * Event generated for the client to send messages to the user
 *
 * @param serializedData notification message
 */
public record NotificationEvent(String serializedData) implements Event {
    /**
     * The first character marks severity, "E" for errors and "N" otherwise. For example, "Edisk
     * full".
     */
    public NotificationEvent(final String message, final boolean error) {
        this((error ? "E" : "N") + message);
    }
}
