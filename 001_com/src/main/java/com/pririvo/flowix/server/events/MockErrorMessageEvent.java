package com.pririvo.flowix.server.events;

import com.pririvo.flowix.server.postgresql.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Set;
import java.util.UUID;

/**
 * Send detailed error event about the mock
 *
 * @param serializedData serialized data about information
 */
public record MockErrorMessageEvent(String serializedData) implements Event {
    public MockErrorMessageEvent(final UUID mockId, final Set<String> errors) throws JsonProcessingException {
        // The payload is a two-element JSON array: the mock id, then all errors joined with no
        // separator, in the set's iteration order.
        this(Utils.asJson(new String[]{mockId.toString(), String.join("", errors)}));
    }
}
