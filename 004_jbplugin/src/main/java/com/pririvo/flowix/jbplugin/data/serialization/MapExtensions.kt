/*
 * Typed lookups over a raw string-keyed map, in strict forms that throw on a missing key and
 * lenient forms that fall back.
 */
package com.pririvo.flowix.jbplugin.data.serialization

fun Map<String, Any?>.getStringValue(key: String): String? {
    return this[key]?.toString()
}

fun Map<String, Any?>.getStringValueStrict(key: String): String {
    val value = this[key] ?: error("Required field $key not found")
    return value.toString()
}

fun Map<String, Any?>.getIntValue(key: String, defaultValue: Int): Int {
    val value = this[key]
    return when (value) {
        is Number -> value.toInt()
        else -> try {
            // A missing key arrives here as null, and its string "null" fails toInt, so the
            // default is returned; "8080" gives 8080.
            value.toString().toInt()
        } catch (e: NumberFormatException) {
            defaultValue
        }
    }
}

fun Map<String, Any?>.getIntValueStrict(key: String): Int {
    val value = this[key] ?: error("Required field $key not found")
    return when (value) {
        is Number -> value.toInt()
        else -> value.toString().toInt()
    }
}

fun Map<String, Any?>.getIntValueOrNull(key: String): Int? {
    val value = this[key]
    return when (value) {
        is Number -> value.toInt()
        else -> try {
            value.toString().toInt()
        } catch (e: NumberFormatException) {
            null
        }
    }
}

fun Map<String, Any?>.getBooleanValue(key: String, defaultValue: Boolean): Boolean {
    // A non-Boolean value, such as the string "true", throws ClassCastException instead of using
    // the default.
    return this[key] as Boolean? ?: defaultValue
}
