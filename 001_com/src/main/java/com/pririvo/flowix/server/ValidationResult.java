/*
 * An immutable validation outcome in which only the shared ACCEPTED instance counts as accepted.
 */
package com.pririvo.flowix.server;

import java.util.Collections;
import java.util.Set;

public record ValidationResult(Set<String> errors) {
    public static final ValidationResult ACCEPTED = new ValidationResult(Collections.emptySet());

    public boolean accepted() {
        // This checks identity, so a new result with an empty set is still not accepted.
        return this == ACCEPTED;
    }

    public boolean notAccepted() {
        return !accepted();
    }
}
