/*
 * Reads a file's text through FileAccessor and parses it with SnakeYAML's SafeConstructor, which
 * builds only standard maps, lists and scalars.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Path
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class SnakeYamlReader(private val fileAccessor: FileAccessor) : RawReader {

    override fun <T> readYaml(path: Path): T? {
        val currentText = fileAccessor.getContent(path)
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        return yaml.load(currentText)
    }

}
