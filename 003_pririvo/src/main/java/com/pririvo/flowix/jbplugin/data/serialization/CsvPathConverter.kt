/*
 * Jackson converter that turns a null or empty string into null and leaves others unchanged.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

class CsvPathConverter : StdConverter<String, String>() {
    override fun convert(value: String?): String? {
        return if (value.isNullOrEmpty()) null else value
    }
}
