/*
 * Holds the per-column settings for data generation, read and written by Jackson. A theme string
 * such as "person.name" is split on the first dot into rootTheme "person" and subTheme "name". The
 * serialized theme getter joins them again, and gives "" when either part is null or empty.
 */
package com.altenex.flowix.jbplugin.data

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class DataGenOptions @JsonCreator constructor(
    val columnName: String,
    var format: String = "",
    var min: String,
    var max: String,
    theme: String,
    values: String,
) {

    /**
     * Fills format, min and max from the defaults of the field's PGType, with an empty theme and
     * empty values.
     */
    constructor(field: Field) : this(
        field.name,
        field.pgType().defaultFormat(),
        field.pgType().defaultMin(field),
        field.pgType().defaultMax(field),
        theme = "",
        values = "",
    )

    @get:JsonIgnore
    var rootTheme: String? = theme.substringBefore(".").ifEmpty { null }

    @get:JsonIgnore
    var subTheme: String? = theme.substringAfter(".").ifEmpty { null }

    @get:JsonProperty
    val theme get() = if (rootTheme.isNullOrEmpty() || subTheme.isNullOrEmpty()) {
        ""
    } else {
        "$rootTheme.$subTheme"
    }

    var values: String = values.dropSpaces()
        set(value) {
            field = value.dropSpaces()
        }

    /**
     * For example, " a, b,c " becomes "a,b,c".
     */
    fun String.dropSpaces() = replace(", ", ",").trim()


}
