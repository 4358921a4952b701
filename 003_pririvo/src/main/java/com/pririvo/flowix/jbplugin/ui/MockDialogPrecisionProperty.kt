/*
 * Exposes a Field's precision as a mutable property reference. Reads cast the receiver back to
 * Field, and writes convert any Number to Int.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MockDialogPrecisionProperty(field: Field) :
    MutablePropertyReference0Impl(field, Field::class.java, "precision", "getPrecision()I", 0) {
    override fun get(): Any? = (receiver as Field).precision
    override fun set(value: Any?) {
        (receiver as Field).precision = (value as Number).toInt()
    }
}
