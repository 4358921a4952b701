package com.pririvo.flowix.server.events;

/**
 * An event that stops the client and server
 */
public record QuitEvent() implements Event {
}
