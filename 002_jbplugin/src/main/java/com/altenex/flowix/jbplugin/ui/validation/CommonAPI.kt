/*
 * Helpers for IntelliJ UI validation: text checks for integers and decimals, plus builder wrappers
 * that turn a failed or throwing check into an error ValidationInfo, or null when it passes.
 * validateIfState runs a validation only for a matching generation type.
 */
package com.altenex.flowix.jbplugin.ui.validation

import com.altenex.flowix.jbplugin.ui.datagen.DataGenStateHolder
import com.altenex.flowix.jbplugin.ui.datagen.GenType
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.layout.ValidationInfoBuilder
import java.math.BigDecimal

/**
 * Whole-string match with an optional minus, so "-12" passes but "+12" and "1.0" fail.
 */
fun String.isIntNumber() = matches(Regex("-?\\d+"))
fun String.isFloatingNumber() = try {
    BigDecimal(this)
    true
} catch (_: Throwable) {
    false
}

fun ValidationInfoBuilder.errorIfFalse(message: String, condition: () -> Boolean) = try {
    // A false result makes check throw, and the catch turns it into the error, as does any
    // exception from the condition itself.
    check(condition())
    null
} catch (_: Throwable) {
    error(message)
}

fun ValidationInfoBuilder.errorIfTrue(message: String, condition: () -> Boolean) = try {
    check(!condition())
    null
} catch (_: Throwable) {
    error(message)
}

fun ValidationInfoBuilder.errorIfThrow(message: String, runnable: () -> Unit) = try {
    runnable()
    null
} catch (_: Throwable) {
    error(message)
}

fun ValidationInfoBuilder.validateIfState(state: DataGenStateHolder, type: GenType, validation: ValidationInfoBuilder.() -> ValidationInfo?): ValidationInfo? {
    return if (state.type == type) validation() else null
}
