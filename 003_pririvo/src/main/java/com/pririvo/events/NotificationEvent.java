/*
 * Holds a notification as one string: the message prefixed with E for an error, or N otherwise.
 */
package com.pririvo.events;

public record NotificationEvent(String serializedData) implements Event {
    public NotificationEvent(String message, boolean error) {
        this(error ? "E" + message : "N" + message);
    }
}
