package com.pririvo.flowix.server.events;

/**
 * Server has intercepted a query
 *
 * @param querySize the size of the query
 */
public record QueryInterceptEvent(int querySize) implements Event {
}
