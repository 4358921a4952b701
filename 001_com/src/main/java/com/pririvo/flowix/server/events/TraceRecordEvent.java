package com.pririvo.flowix.server.events;

/**
 * An event that informs the tracer to start gathering metrics
 */
public class TraceRecordEvent implements Event {
}
