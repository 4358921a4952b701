/*
 * Reads typed values by key from a loosely typed map, such as parsed YAML.
 */
package com.pririvo.flowix.jbplugin.data.serialization

fun Map<String, Any?>.getStringValue(key: String): String? {
    return this[key]?.toString()
}

/**
 * Unlike getStringValue, a missing or null value throws instead of returning null.
 */
fun Map<String, Any?>.getStringValueStrict(key: String): String {
    return this[key]?.toString() ?: throw IllegalArgumentException("Required field $key not found")
}


/**
 * Takes numbers directly, with decimals truncated by toInt, or parses strings. For example, "8080"
 * gives 8080, while "abc" or a missing key gives defaultValue.
 */
fun Map<String, Any?>.getIntValue(key: String, defaultValue: Int): Int {
    return this[key]?.let { value ->
        when {
            value is Number -> value.toInt()
            else -> try {
                value.toString().toInt()
            } catch (e: NumberFormatException) {
                defaultValue
            }
        }
    } ?: defaultValue
}

/**
 * Parses the same way as getIntValue, but gives null for missing or unparsable values.
 */
fun Map<String, Any?>.getIntValueOrNull(key: String): Int? {
    return this[key]?.let { value ->
        when {
            value is Number -> value.toInt()
            else -> try {
                value.toString().toInt()
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}

fun Map<String, Any?>.getBooleanValue(key: String, defaultValue: Boolean): Boolean {
    // Only a missing or null value uses defaultValue; a non-Boolean value such as the string
    // "true" throws ClassCastException.
    return this[key] as Boolean? ?: defaultValue
}
