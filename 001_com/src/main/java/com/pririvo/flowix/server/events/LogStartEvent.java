package com.pririvo.flowix.server.events;

/**
 * Start logging activated in client
 */
public record LogStartEvent() implements Event {
}
