package com.pririvo.flowix.server.events;

/**
 * Deactivate logging in server side.
 */
public class LogStopEvent implements Event {
}
