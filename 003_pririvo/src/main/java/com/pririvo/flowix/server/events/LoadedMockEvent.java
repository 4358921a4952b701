/*
 * Event that carries a map of UUID keys to boolean mock-rule flags, stored only as JSON text.
 */
package com.pririvo.flowix.server.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

public record LoadedMockEvent(String serializedData) implements Event {
    public LoadedMockEvent(Map<UUID, Boolean> mockRules) throws JsonProcessingException {
        // Each call makes a new ObjectMapper; UUID keys become JSON field names, and a
        // serialization failure surfaces as the checked exception.
        this(new ObjectMapper().writeValueAsString(mockRules));
    }
}
