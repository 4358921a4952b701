/*
 * Builds a FlowixConfig from flowix.yaml read as a raw map, filling the database and flowix
 * sections separately. Each section is built inside runCatching. If any field in a section is
 * missing or malformed, the user gets an error notification and that whole section takes fixed
 * fallback values, while the other section is kept. A null raw map is the only case that makes
 * parse return null.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.configuration.DatabaseConfig
import com.altenex.flowix.jbplugin.configuration.FlowixConfig
import com.altenex.flowix.jbplugin.configuration.FlowixSection
import com.altenex.flowix.jbplugin.configuration.TracingConfig

import java.nio.file.Path

class FlowixConfigDeserializer(private val reader: RawReader) : Deserializer<FlowixConfig> {
    override fun parse(path: Path): FlowixConfig? {
        val map = reader.safeReadMap(path) ?: return null
        val database = map.safeReadSubMap("database")
        val flowix = map.safeReadSubMap("flowix")
        // Any failure here gives null, which later becomes an empty filter list. Examples are a
        // missing tracing key, where casting null to a non-null Map throws, or a value that is not
        // a map.
        val tracing = runCatching { flowix["tracing"] as Map<String, Any> }.getOrNull()

        val databaseSection = runCatching {
            DatabaseConfig(
                database.getStringValueStrict("host"),
                database.getIntValueStrict("port")
            )
        }.getOrElse {
            notifyError("Check database section in flowix.yaml: ${it.message}")
            DatabaseConfig("", -1)
        }

        val flowixSection = runCatching {
            // Example: if localPort is absent it becomes 10001, but if managePort is absent an
            // exception is thrown and the fallback is used. A non-Boolean value such as a quoted
            // string in a boolean field also throws, through the cast in getBooleanValue.
            FlowixSection(
                flowix.getIntValue("localPort", 10001),
                flowix.getIntValueStrict("managePort"),
                flowix.getBooleanValue("autonomousMode", false),
                logLevel = flowix.getStringValueStrict("logLevel"),
                maxHeapSize = flowix.getIntValueOrNull("maxHeapSize"),
                forceExit = flowix.getBooleanValue("forceExit", false),
                debug = flowix.getBooleanValue("debug", false),
                tracing = TracingConfig(tracing?.let { it.safeReadSubList("filters") } ?: listOf()),
            )
        }.getOrElse {
            notifyError("Check flowix section in flowix.yaml: ${it.message}")
            FlowixSection(
                10001,
                7777,
                false,
                false,
                null,
                logLevel = "INFO",
                tracing = TracingConfig(listOf("")),
                debug = false
            )
        }

        return FlowixConfig(databaseSection, flowixSection)
    }
}
