/*
 * Writes any value to a file in two steps. A Jackson mapper first renders it into an in-memory
 * string, that text is logged at trace level, and then the text is handed to a FileAccessor for
 * the actual write. The factories configure either a YAML mapper or a default JSON mapper.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.intellij.openapi.application.ApplicationManager
import java.io.StringWriter
import java.nio.file.Path

class JacksonSerializer(
    private val fileAccessor: FileAccessor,
    private val mapper: ObjectMapper,
) : Serializer {
    override fun <IN> serialize(content: IN, path: Path) {
        val writer = StringWriter()
        // Rendering into memory first means a mapping failure throws before the file accessor is
        // called.
        mapper.writeValue(writer, content)

        // The logger is picked on each call: the IntelliJ logger when an application instance
        // exists, otherwise a logger that writes to standard output.
        val logger: LoggerFacade =
            if (ApplicationManager.getApplication() != null) IJLogger(JacksonSerializer::class.java)
            else SoutLogger(JacksonSerializer::class.java)
        logger.trace("writer: $writer")

        fileAccessor.writeContentToFile(path, writer.toString())
    }

    companion object {
        fun yamlSerializer(fileAccessor: FileAccessor): JacksonSerializer {
            val mapper = YAMLMapper()
            mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
            // With SPLIT_LINES disabled, long string values stay on one line in the YAML output
            // instead of being wrapped.
            mapper.disable(YAMLGenerator.Feature.SPLIT_LINES)

            return JacksonSerializer(fileAccessor, mapper)
        }

        /**
         * The JSON output uses a default ObjectMapper, with no Kotlin module and no extra
         * features.
         */
        fun jsonSerializer(fileAccessor: FileAccessor): JacksonSerializer {
            return JacksonSerializer(
                fileAccessor,
                mapper = ObjectMapper()
            )
        }
    }
}
