/*
 * Single-method contract that reads the file at a path into a value or null.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path

fun interface Deserializer<OUT> {
    fun parse(path: Path): OUT?
}
