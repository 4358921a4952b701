package com.altenex.flowix.jbplugin.data.serialization

/**
 * Get string value, returns null if key not found or value is null
 */
fun Map<String, Any>.getStringValue(key: String): String? = this[key]?.toString()

/**
 * Get string value with strict enforcement, throws if key not found or value is null
 */
fun Map<String, Any>.getStringValueStrict(key: String): String = 
    this[key]?.toString() ?: error("Required field $key not found")

/**
 * Get int value with default fallback, default used when key is missing, value is null or can't be parsed
 * Example: getIntValue("port", 10001) returns 10001 if "port" not found
 */
fun Map<String, Any>.getIntValue(key: String, default: Int): Int =
    when (val value = this[key]) {
        // Unparsable text also falls back, so "abc" gives the default, and a Double 3.9 truncates
        // to 3.
        null -> default
        is Number -> value.toInt()
        else -> value.toString().toIntOrNull() ?: default
    }

/**
 * Get int value with strict enforcement, throws if key not found or value is null
 */
fun Map<String, Any>.getIntValueStrict(key: String): Int = 
    when (val value = this[key]) {
        // Non-numeric text throws NumberFormatException instead of using any default.
        null -> error("Required field $key not found")
        is Number -> value.toInt()
        else -> value.toString().toInt()
    }

/**
 * Get int value that can be null (for optional fields like maxHeapSize)
 */
fun Map<String, Any>.getIntValueOrNull(key: String): Int? =
    when (val value = this[key]) {
        // Unparsable text also gives null instead of throwing.
        null -> null
        is Number -> value.toInt()
        else -> value.toString().toIntOrNull()
    }

/**
 * Get boolean value with default
 */
fun Map<String, Any>.getBooleanValue(key: String, default: Boolean): Boolean =
    this[key] as Boolean? ?: default
