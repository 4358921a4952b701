/*
 * Contract for reading a file at a path into a value, or null.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import java.nio.file.Path

interface Deserializer<out OUT> {
    fun parse(path: Path): OUT?
}
