/*
 * A single-method contract that checks a value and returns a ValidationResult.
 */
package com.pririvo.flowix.server;

@FunctionalInterface
public interface Validator<T> {
    ValidationResult validate(T value);
}
