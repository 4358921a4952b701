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

class JacksonSerializer(private val fileAccessor: FileAccessor, private val mapper: ObjectMapper) : Serializer {

    override fun <IN: Any> serialize(content: IN, path: Path) {
        val writer = StringWriter()
        // The content is serialised into memory first, so a serialisation failure leaves the
        // target file untouched.
        mapper.writeValue(writer, content)
        // With no IntelliJ application running, logging goes through SoutLogger instead of
        // IJLogger.
        val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) {
            IJLogger(JacksonSerializer::class.java)
        } else SoutLogger(JacksonSerializer::class.java)
        logger.trace("writer: $writer")

        fileAccessor.writeContentToFile(path, writer.toString())
    }

    companion object {
        fun yamlSerializer(fileAccessor: FileAccessor): JacksonSerializer {
            val mapper =
                YAMLMapper().also {
                    it.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                    // Long string values stay on one line instead of being wrapped.
                    it.disable(YAMLGenerator.Feature.SPLIT_LINES)
                }

            return JacksonSerializer(fileAccessor, mapper)
        }

        fun jsonSerializer(fileAccessor: FileAccessor): JacksonSerializer {
            // This is a plain mapper without the Kotlin module, since it only writes values.
            val mapper = ObjectMapper()
            return JacksonSerializer(fileAccessor, mapper)
        }
    }
}
