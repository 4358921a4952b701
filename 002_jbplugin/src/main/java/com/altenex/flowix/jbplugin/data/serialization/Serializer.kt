/*
 * Contract for writing a value of any type to a path.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path

interface Serializer {

    fun <IN> serialize(content: IN, path: Path)

}
