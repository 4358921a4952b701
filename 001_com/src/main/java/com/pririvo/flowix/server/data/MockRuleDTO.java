/*
 * Carries a rule in its JSON shape, with id, condition and transactionState required and empty
 * optional fields omitted. toMockRuleBuilder turns it back into a MockRule builder. A null status
 * becomes empty text, and a missing or true enabled becomes ON_FLY while false becomes DISABLED,
 * so CORRUPTED never comes from here. rows and sourceFile are not set, so the builder defaults
 * apply.
 */
package com.pririvo.flowix.server.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

public record MockRuleDTO(
        @JsonProperty(required = true)
        UUID id,
        @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
        String name,
        @JsonProperty(required = true)
        String condition,
        @JsonProperty(required = true)
        String transactionState,
        String status,
        @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
        List<MockField> fields,
        @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
        String csvFile,
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        String delay,
        Boolean enabled
) {

    public MockRule.MockRuleBuilder toMockRuleBuilder() {
        return MockRule.builder()
                .id(id)
                .name(name)
                .condition(condition)
                .transactionState(transactionState)
                .status(status == null ? "" : status)
                .fields(fields)
                .csvFile(csvFile)
                .delay(delay)
                .state(enabled == null || enabled ? MockState.ON_FLY : MockState.DISABLED);
    }

}
