package com.pririvo.flowix.server.stats;

import java.util.UUID;

/**
 * Pairs a session id with an operating system name.
 */
public record TraceMetadata(UUID sessionId, String os) {
}
