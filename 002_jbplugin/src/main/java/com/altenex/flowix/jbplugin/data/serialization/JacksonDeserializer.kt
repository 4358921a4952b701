/*
 * Reads a whole file into an object of a given class with a Jackson mapper. The two factories
 * build a JSON or a YAML mapper, each with the Kotlin module registered so Kotlin constructors can
 * be bound.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.nio.file.Path

class JacksonDeserializer<T : Any>(private val cl: Class<T>, private val mapper: ObjectMapper) : Deserializer<T> {
    override fun parse(path: Path): T? {
        // Parse and I/O errors propagate as exceptions from readValue instead of being turned into
        // null.
        return mapper.readValue(path.toFile(), cl)
    }

    companion object {
        fun <T: Any> jsonDeserializer(cl: Class<T>): JacksonDeserializer<T> {
            val mapper = ObjectMapper().registerModule(
                KotlinModule.Builder()
                    .build()
            )
            return JacksonDeserializer(cl, mapper)
        }

        fun <T: Any> yamlDeserializer(cl: Class<T>): JacksonDeserializer<T> {
            val mapper =
                YAMLMapper().registerModule(
                    KotlinModule.Builder()
                        .build()
                )
            return JacksonDeserializer(cl, mapper)
        }
    }
}
