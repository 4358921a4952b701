/*
 * An event that carries mock rule ids mapped to boolean flags, serialized to a JSON string through
 * Utils.asJson.
 */
package com.pririvo.flowix.server.events;

import com.pririvo.flowix.server.postgresql.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.UUID;

/**
 * Inform client about loaded mocks
 *
 * @param serializedData serialized object
 */
public record LoadedMockEvent(String serializedData) implements Event {
    /**
     * A serialization failure propagates as a JsonProcessingException.
     */
    public LoadedMockEvent(final Map<UUID, Boolean> mockRules) throws JsonProcessingException {
        this(Utils.asJson(mockRules));
    }
}
