/*
 * Jackson converter that turns null or empty strings into null and returns every other string
 * unchanged.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

class CsvPathConverter : StdConverter<String, String>() {
    override fun convert(value: String?): String? {
        return if (value.isNullOrEmpty()) null else value
    }
}
