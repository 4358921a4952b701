/*
 * Describes a table column by name, position, oid, length, precision and scale, and resolves its
 * oid to a supported PGType.
 */
package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.internal.PGType

data class Field(
    var name: String = "",
    var position: Int = 0,
    var oid: Int = 0,
    var length: Int = 0,
    var precision: Int = 0,
    var scale: Int = 0,
) {

    fun unconstrained() = precision == 0 && scale == 0

    private fun toPgType(oid: Int): PGType {
        // Any oid that matches no entry in supportedTypes falls back to PGType.UNSPECIFIED.
        return PGType.supportedTypes.find { it.oid == oid } ?: PGType.UNSPECIFIED
    }

    fun pgType(): PGType {
        return toPgType(oid)
    }

    fun copy() = Field(name, position, oid, length, precision, scale)

}
