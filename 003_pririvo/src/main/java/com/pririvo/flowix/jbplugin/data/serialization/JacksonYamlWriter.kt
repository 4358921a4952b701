/*
 * Turns any value into YAML text with Jackson in memory, logs that text at trace level, then
 * passes it to the FileAccessor to write at the given path. A new mapper is built on every call.
 * When no IntelliJ application exists, such as outside the IDE, logging goes to a console logger;
 * otherwise it goes to the IDE logger.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.intellij.openapi.application.ApplicationManager
import java.io.StringWriter
import java.nio.file.Path

class JacksonYamlWriter(private val fileAccessor: FileAccessor) : YamlWriter {
    override fun <IN> writeYaml(content: IN, path: Path) {
        val mapper = YAMLMapper().apply {
            enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
            // Keeps long string values on one line instead of folding them across several lines.
            disable(YAMLGenerator.Feature.SPLIT_LINES)
        }
        val writer = StringWriter()
        mapper.writeValue(writer, content)

        val logger: LoggerFacade = if (ApplicationManager.getApplication() == null)
            SoutLogger(JacksonYamlWriter::class.java)
        else
            IJLogger(JacksonYamlWriter::class.java)
        logger.trace("writer: $writer")

        fileAccessor.writeContentToFile(path, writer.toString())

    }
}
