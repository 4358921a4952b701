/*
 * Describes one result column by its type oid, size and PostgreSQL-style type modifier, and turns
 * that modifier into editable scale and precision. The modifier passed to the constructor is
 * decoded once into scale and precision. The typeModifier getter encodes them back, so edits to
 * scale or precision show up in the modifier, in copy and in equals and hashCode. Types missing
 * from PGType.supportedTypes decode to zero and encode to -1.
 */
package com.pririvo.flowix.jbplugin.data

import com.pririvo.flowix.jbplugin.data.serialization.FieldSerializer
import com.pririvo.flowix.jbplugin.internal.PGType
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonSerialize(using = FieldSerializer::class)
@JsonPropertyOrder("name", "objectId", "columnNumber", "dataType", "dataTypeSize", "typeModifier", "format")
class Field(
        var name: String = "",
        var objectId: Int = 0,
        var columnNumber: Int = 0,
        var dataType: Int = 0,
        var dataTypeSize: Int = 0,
        typeModifier: Int = -1,
        var format: Int = 0
) {
    /**
     * Must stay declared above scale and precision, because their initializers read it in
     * declaration order.
     */
    private val rawTypeModifier = typeModifier

    var scale = this.scaleToClient()
    var precision = this.precisionToClient()

    /**
     * When both are zero the raw value is returned unchanged, so a numeric column with no modifier
     * keeps -1.
     */
    val typeModifier: Int
        get() = if (scale != 0 || precision != 0) this.calculateTypeModifier() else rawTypeModifier

    private fun calculateTypeModifier(): Int {
        return when(this.toPgType(dataType)) {
            // For numeric(10,2) this gives (10 shl 16 or 2) + 4 = 655366.
            PGType.NUMERIC -> ((precision shl 16) or (scale and 0xFFFF)) + 4
            PGType.VARCHAR, PGType.BPCHAR, PGType.CHAR -> precision + 4
            // bit(8) gives 8.
            PGType.BIT, PGType.VARBIT -> precision
            else -> -1
        }
    }

    /**
     * Takes the low 16 bits after removing the offset of 4, so 655366 gives 2; -1 means no
     * modifier and gives 0.
     */
    private fun scaleToClient(): Int {
        return if (this.toPgType(dataType) == PGType.NUMERIC) {
            if (rawTypeModifier == -1) 0 else (rawTypeModifier - 4) and 0xFFFF
        } else 0
    }

    private fun precisionToClient(): Int {
        val unknownLength = 0
        return when(this.toPgType(dataType)) {
            // Takes the upper half: for 655366, (655362 and 0xFFFF.inv()) shr 16 = 10, because the
            // subtraction binds first and the infix and/shr then run left to right.
            PGType.NUMERIC -> if (rawTypeModifier == -1) 0 else (rawTypeModifier - 4) and 0xFFFF.inv() shr 16
            PGType.VARCHAR, PGType.BPCHAR, PGType.CHAR -> if  (rawTypeModifier == -1) unknownLength else rawTypeModifier - 4
            PGType.BIT -> rawTypeModifier
            PGType.VARBIT -> if (rawTypeModifier == -1) unknownLength else rawTypeModifier
            else -> unknownLength
        }
    }

    private fun toPgType(oid: Int): PGType? {
        return PGType.supportedTypes().firstOrNull { it.oid == oid }
    }

    fun pgType() = this.toPgType(dataType)

    /**
     * Passes the encoded typeModifier, so the copy decodes the current scale and precision rather
     * than the original raw value.
     */
    fun copy(): Field {
        return Field(
                name,
                objectId,
                columnNumber,
                dataType,
                dataTypeSize,
                typeModifier,
                format
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Field

        if (objectId != other.objectId) return false
        if (columnNumber != other.columnNumber) return false
        if (dataType != other.dataType) return false
        if (dataTypeSize != other.dataTypeSize) return false
        if (format != other.format) return false
        if (scale != other.scale) return false
        if (precision != other.precision) return false
        if (typeModifier != other.typeModifier) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = objectId
        result = 31 * result + columnNumber
        result = 31 * result + dataType
        result = 31 * result + dataTypeSize
        result = 31 * result + format
        result = 31 * result + scale
        result = 31 * result + precision
        result = 31 * result + typeModifier
        result = 31 * result + name.hashCode()
        return result
    }

}
