/*
 * Writes a Field as a JSON object holding its name and an array of six integer attributes.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.pririvo.flowix.jbplugin.data.Field
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

class FieldSerializer : JsonSerializer<Field>() {
    override fun serialize(value: Field, gen: JsonGenerator, provider: SerializerProvider?) {
        gen.writeStartObject()

        // Write the name field
        gen.writeFieldName("name")
        gen.writeString(value.name)

        // Write the values array field
        gen.writeFieldName("values")
        // Position in this array is the only thing that identifies each attribute: object id,
        // column number, data type, data type size, type modifier, format. Offset 0 and length 6
        // cover all six, so any reordering changes the meaning for readers.
        gen.writeArray(
            intArrayOf(
                value.objectId,
                value.columnNumber,
                value.dataType,
                value.dataTypeSize,
                value.typeModifier,
                value.format
            ), 0, 6
        )

        gen.writeEndObject()
    }
}
