package com.pririvo.flowix.server.events;

/**
 * Sent by client once it is up and running
 */
public record ClientReadyEvent() implements Event {
}
