/*
 * Generic Deserializer that hands the whole file to a Jackson mapper; the factories pair a JSON or
 * YAML mapper with the Kotlin module so Kotlin classes bind through their constructors.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.nio.file.Path

class JacksonDeserializer<T>(
    private val cl: Class<T>,
    private val mapper: ObjectMapper,
) : Deserializer<T> {
    override fun parse(path: Path): T? {
        // Jackson errors on malformed or mismatched input reach the caller as exceptions.
        return mapper.readValue(path.toFile(), cl)
    }

    companion object {
        fun <T> jsonDeserializer(cl: Class<T>): JacksonDeserializer<T> {
            val mapper = ObjectMapper()
                .registerModule(KotlinModule.Builder().build())

            return JacksonDeserializer(cl, mapper)
        }

        fun <T> yamlDeserializer(cl: Class<T>): JacksonDeserializer<T> {
            val mapper = YAMLMapper()
                .registerModule(KotlinModule.Builder().build())

            return JacksonDeserializer(cl, mapper)
        }
    }
}
