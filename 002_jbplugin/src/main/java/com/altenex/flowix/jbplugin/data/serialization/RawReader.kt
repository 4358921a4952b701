/*
 * Reads a YAML file into whatever object type the caller expects.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path

interface RawReader {

    fun <OUT> readYaml(path: Path): OUT?

}
