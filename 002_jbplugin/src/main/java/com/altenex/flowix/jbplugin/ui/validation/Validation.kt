/*
 * Extension functions on the IDE's ValidationInfoBuilder that check text typed into dialog fields
 * against a PostgreSQL column type given as PGType or taken from a Field. Each one returns null
 * when the text is acceptable, or a ValidationInfo carrying a user-facing message. Numeric checks
 * convert the text to Long, Double or BigDecimal and compare it with limits derived from the type.
 * Date and time checks parse with java.time, using the pattern from pgType.defaultFormat(). List,
 * array and range inputs are matched against regular expressions. The functions keep no state, so
 * callers can run them in any order.
 */
package com.altenex.flowix.jbplugin.ui.validation

import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.errPgType
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.UNSUPPORTED_NOTIFICATION
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.layout.ValidationInfoBuilder
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.format.DateTimeFormatter

fun ValidationInfoBuilder.mustBeNotEmpty(
    value: String,
    text: String = "Please specify a not empty value",
): ValidationInfo? {
    // Only a zero-length string fails; a value of spaces such as "  " is accepted.
    if (value.isEmpty()) {
        return error(text)
    }
    return null
}

fun ValidationInfoBuilder.mustBeInLongRange(
    value: String,
    range: LongRange,
): ValidationInfo? {
    // The && short-circuits, so toLong() runs only on text that isIntNumber() accepted.
    return errorIfFalse("Please specify a valid number in range $range") {
        value.isIntNumber() && value.toLong() in range
    }
}

fun ValidationInfoBuilder.mustBeValidSeq(
    value: String,
    pgType: PGType,
): ValidationInfo? {
    if (!value.isIntNumber() && !value.isFloatingNumber()) {
        return error("Please specify a valid number")
    }
    // Integer-based types, including their arrays and int ranges, are checked against
    // asIntJvmRange(). Real and double types are checked against asFloatingJvmRange(). The NUMERIC
    // family gets no range check here and returns null.
    return when (pgType) {
        PGType.SMALLINT,
        PGType.INTEGER,
        PGType.BIGINT,
        PGType.SMALLINT_ARRAY,
        PGType.INTEGER_ARRAY,
        PGType.BIGINT_ARRAY,
        PGType.INT4RANGE,
        PGType.INT8RANGE,
        -> {
            val range = pgType.asIntJvmRange()
            errorIfFalse("Please specify a valid number in range $range") {
                value.toLong() in range
            }
        }

        PGType.REAL,
        PGType.DOUBLE,
        PGType.REAL_ARRAY,
        PGType.DOUBLE_ARRAY,
        -> {
            val range = pgType.asFloatingJvmRange()
            errorIfFalse("Please specify a valid number in range $range") {
                value.toDouble() in range
            }
        }

        PGType.NUMERIC,
        PGType.NUMERIC_ARRAY,
        PGType.NUMRANGE,
        -> null

        else -> errPgType()
    }
}

fun ValidationInfoBuilder.mustBeValidMinAndMax(
    minValue: String,
    maxValue: String,
): ValidationInfo? {
    val intOutOfRange = {
        minValue.isIntNumber() && maxValue.isIntNumber() &&
            minValue.toLong() > maxValue.toLong()
    }
    val floatOutOfRange = {
        minValue.isFloatingNumber() && maxValue.isFloatingNumber() &&
            minValue.toDouble() > maxValue.toDouble()
    }
    return errorIfTrue("Min value must be equal or less than Max") {
        intOutOfRange() || floatOutOfRange()
    }
}

fun ValidationInfoBuilder.mustBeValidTimeFormat(
    value: String,
    pgType: PGType,
): ValidationInfo? {
    // The same pattern string is used both to parse and in the error message, so the message
    // always shows the format the parser expects.
    val formatter = DateTimeFormatter.ofPattern(pgType.defaultFormat())
    return errorIfThrow("Only this format is accepted: ${pgType.defaultFormat()}") {
        when (pgType) {
            PGType.DATE -> LocalDate.parse(value, formatter)
            PGType.TIME -> LocalTime.parse(value, formatter)
            PGType.TIMETZ -> OffsetTime.parse(value, formatter)
            PGType.TIMESTAMP -> LocalDateTime.parse(value, formatter)
            PGType.TIMESTAMPTZ -> OffsetDateTime.parse(value, formatter)
            else -> error("Wrong pg type")
        }
    }
}

fun ValidationInfoBuilder.mustBeValidSeq(
    min: String,
    max: String,
    pgType: PGType,
): ValidationInfo? {
    val formatter = DateTimeFormatter.ofPattern(pgType.defaultFormat())
    // runCatching turns any exception into the format message in getOrElse. That covers parse
    // failures from either bound and the IllegalStateException for an unlisted type.
    return runCatching {
        when (pgType) {
            PGType.DATE ->
                validate(
                    min = min,
                    max = max,
                    formatter = formatter,
                    parseFunc = { v: String, f: DateTimeFormatter ->
                        LocalDate.parse(
                            v,
                            f,
                        )
                    },
                    isAfterFunc = { minDt: LocalDate, maxDt: LocalDate ->
                        minDt.isAfter(
                            maxDt,
                        )
                    },
                )

            PGType.TIME ->
                validate(
                    min = min,
                    max = max,
                    formatter = formatter,
                    parseFunc = { v: String, f: DateTimeFormatter ->
                        LocalTime.parse(
                            v,
                            f,
                        )
                    },
                    isAfterFunc = { minDt: LocalTime, maxDt: LocalTime ->
                        minDt.isAfter(
                            maxDt,
                        )
                    },
                )

            PGType.TIMETZ ->
                validate(
                    min = min,
                    max = max,
                    formatter = formatter,
                    parseFunc = { v: String, f: DateTimeFormatter ->
                        OffsetTime.parse(
                            v,
                            f,
                        )
                    },
                    isAfterFunc = { minDt: OffsetTime, maxDt: OffsetTime ->
                        minDt.isAfter(
                            maxDt,
                        )
                    },
                )

            PGType.TIMESTAMP ->
                validate(
                    min = min,
                    max = max,
                    formatter = formatter,
                    parseFunc = { v: String, f: DateTimeFormatter ->
                        LocalDateTime.parse(
                            v,
                            f,
                        )
                    },
                    isAfterFunc = { minDt: LocalDateTime, maxDt: LocalDateTime ->
                        minDt.isAfter(
                            maxDt,
                        )
                    },
                )

            PGType.TIMESTAMPTZ ->
                validate(
                    min = min,
                    max = max,
                    formatter = formatter,
                    parseFunc = { v: String, f: DateTimeFormatter ->
                        OffsetDateTime.parse(
                            v,
                            f,
                        )
                    },
                    isAfterFunc = { minDt: OffsetDateTime, maxDt: OffsetDateTime ->
                        minDt.isAfter(
                            maxDt,
                        )
                    },
                )

            else -> throw IllegalStateException("Wrong pg type")
        }.let { invalid ->
            if (invalid) {
                error("Min must be less than Max")
            } else if (pgType in setOf(PGType.TIMETZ, PGType.TIMESTAMPTZ)) {
                // The last 6 characters hold the zone offset, e.g. "+03:00"
                val minTz = min.substring(min.length - 6)
                // Both strings have already parsed successfully at this point, so each is long
                // enough for the substring. For example, "+03:00" against "+00:00" is rejected
                // even when the instants are in order.
                val maxTz = max.substring(max.length - 6)
                if (minTz != maxTz) error("Timezone values must be identical") else null
            } else {
                null
            }
        }
    }.getOrElse {
        error("Only this format is accepted: ${pgType.defaultFormat()}")
    }
}

/**
 * Generic helper that parses both bounds with the same formatter and reports whether min lies
 * after max. min is parsed first, so a bad min throws before max is examined, and any exception
 * passes up to the caller's runCatching.
 */
private inline fun <T> validate(
    min: String,
    max: String,
    formatter: DateTimeFormatter,
    parseFunc: (String, DateTimeFormatter) -> T,
    isAfterFunc: (T, T) -> Boolean,
): Boolean {
    val minT = parseFunc(min, formatter)
    val maxT = parseFunc(max, formatter)
    return isAfterFunc(minT, maxT)
}

fun ValidationInfoBuilder.mustBeValidTimeList(
    value: String,
    pgType: PGType,
): ValidationInfo? {
    // Splits on commas, allowing at most one whitespace character on each side. "a , b" splits
    // cleanly, but "a  ,b" leaves a trailing space on "a", which then fails to parse.
    val dates = value.split("\\s?,\\s?".toRegex())
    val formatter = DateTimeFormatter.ofPattern(pgType.defaultFormat())
    return errorIfThrow("Please specify a valid date/time list: ${pgType.defaultFormat()}, ...") {
        // Every element has to parse. The first failure throws and turns the whole list into the
        // single error message.
        dates.forEach {
            when (pgType) {
                PGType.DATE -> LocalDate.parse(it, formatter)
                PGType.TIME -> LocalTime.parse(it, formatter)
                PGType.TIMETZ -> OffsetTime.parse(it, formatter)
                PGType.TIMESTAMP -> LocalDateTime.parse(it, formatter)
                PGType.TIMESTAMPTZ -> OffsetDateTime.parse(it, formatter)
                else -> errPgType()
            }
        }
    }
}

fun ValidationInfoBuilder.mustBeIntSeq(
    value: String,
): ValidationInfo? =
    errorIfFalse("Please specify a valid comma-separated list of numbers: 1,2,100...") {
        // The input must be a whole-string match. "1, -2,100" passes; an empty string or a
        // trailing comma fails.
        value.matches("-?\\d+(\\s?,\\s?-?\\d+)*".toRegex())
    }

fun ValidationInfoBuilder.mustBeFloatingSeq(value: String): ValidationInfo? {
    return errorIfFalse("Please specify a valid comma-separated list of numbers: 0.1,2.3,...") {
        // The fraction part is optional, so integers such as "3" are accepted alongside "0.1". A
        // leading-dot value like ".5" fails because at least one digit is required before the dot.
        value.matches("-?\\d+(\\.\\d+)?(\\s?,\\s?-?\\d+(\\.\\d+)?)*".toRegex())
    }
}

fun ValidationInfoBuilder.mustBeStringSeq(value: String): ValidationInfo? {
    return errorIfFalse("Please specify a valid comma-separated list of strings: val1,val2...") {
        // \w matches only letters, digits and underscore, so "val1, val_2" passes but "a b" or
        // "x-y" fails. Whitespace is allowed around commas and at both ends.
        value.matches("^\\s*\\w+(?:\\s*,\\s*\\w+)*\\s*$".toRegex())
    }
}

fun ValidationInfoBuilder.mustBeValidFloatingStep(
    value: String,
    field: Field,
): ValidationInfo? {
    // defaultMax comes from the field's type and bounds the step from above. The same value is put
    // in the message so the user sees the limit.
    val defaultMax = field.pgType().defaultMax(field)
    val errMsg = "Please specify a valid positive number less or equal than $defaultMax"
    val pgType = field.pgType()
    return errorIfTrue(errMsg) {
        if (value.isFloatingNumber()) {
            // signum() <= 0 rejects zero as well as negatives, so a step of "0" fails.
            val negative = BigDecimal(value).signum() <= 0
            val moreThanMax = BigDecimal(value) > BigDecimal(defaultMax)
            val outOfScale =
                if (pgType == PGType.NUMERIC && !field.unconstrained()) {
                    // For BigDecimal("12.345") precision is 5 and scale is 3. The value fails if
                    // either exceeds the field's declared precision or scale, but only for
                    // constrained NUMERIC columns.
                    val pr = BigDecimal(value).precision()
                    val sc = BigDecimal(value).scale()
                    pr > field.precision || sc > field.scale
                } else {
                    false
                }
            negative || moreThanMax || outOfScale
        } else {
            // Text that isFloatingNumber() rejects is always an error.
            true
        }
    }
}

fun ValidationInfoBuilder.mustBeIntArray(value: String): ValidationInfo? {
    return errorIfFalse("Please specify a valid comma-separated list of arrays: {1},{1,2,3},{}...") {
        // Each array is a braced, comma-separated list of integers, and arrays are joined by
        // commas with optional single spaces. "{1,2},{}" passes, and "{}" alone is allowed by the
        // \d* in the first element.
        value.matches("""\{-?\d*(\s?,\s?-?\d+)*}\s?(,\s?\{-?\d*(\s?,\s?-?\d+)*})*""".toRegex())
    }
}

fun ValidationInfoBuilder.mustBeFloatingArray(value: String): ValidationInfo? {
    return errorIfFalse("Please specify a valid comma-separated list of arrays: {1,1.1},{1.23,2.12,3.2123},{}...") {
        value.matches("""\{-?\d*(\.\d+)?(\s?,\s?-?\d+(\.\d+)?)*}\s?(,\s?\{-?\d*(\.\d+)?(\s?,\s?-?\d+(\.\d+)?)*})*""".toRegex())
    }
}

fun ValidationInfoBuilder.mustBeIntRange(value: String): ValidationInfo? {
    return errorIfFalse("Please specify a valid comma-separated list of ranges: [1,2],(-11,0],[,]...") {
        // Each range uses "[" or "(" to open and "]" or ")" to close, and either bound may be
        // omitted. "[1,2],(-11,0]" and "[,]" both pass. Spaces are not allowed inside a range.
        value.matches("""[(\[](-?\d+)?,(-?\d+)?[)\]]\s?(,\s?[(\[](-?\d+)?,(-?\d+)?[)\]])*""".toRegex())
    }
}

fun ValidationInfoBuilder.mustBeNumRange(value: String): ValidationInfo? {
    return errorIfFalse("Please specify a valid comma-separated list of ranges: [1.23,2],(-11.23,0.33],[,]...") {
        // This is the same shape as the integer range check, except that each bound may have a
        // fractional part, so "[1.23,2]" passes.
        value.matches("""[(\[](-?\d+(\.\d+)?)?,(-?\d+(\.\d+)?)?[)\]]\s?(,\s?[(\[](-?\d+(\.\d+)?)?,(-?\d+(\.\d+)?)?[)\]])*""".toRegex())
    }
}

fun ValidationInfoBuilder.mustBeUnsupportedVal(value: String): ValidationInfo? {
    return errorIfFalse(UNSUPPORTED_NOTIFICATION) {
        // Empty input is accepted. Otherwise the value must be one or more double-quoted non-empty
        // strings separated by commas, such as "\"a\", \"b\"". trim() strips the spaces around the
        // literal before it is compiled into a regex.
        value.isEmpty() || value.matches(" \"[^\"]+\"(\\s?,\\s?\"[^\"]+\")* ".trim().toRegex())
    }
}
