/*
 * Jackson converter that returns each string unchanged, null included.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

class ConditionConverter : StdConverter<String, String>() {
    override fun convert(value: String?): String? {
        return value
    }
}
