/*
 * Jackson converter that passes a string through unchanged, including null.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

class ConditionConverter : StdConverter<String, String>() {
    override fun convert(value: String?): String? {
        return value
    }
}
