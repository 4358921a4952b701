/*
 * A marker event with no fields; it can be published on any EventBus.
 */
package com.pririvo.flowix.server.events;

public record MockInterceptEvent() implements Event {
}
