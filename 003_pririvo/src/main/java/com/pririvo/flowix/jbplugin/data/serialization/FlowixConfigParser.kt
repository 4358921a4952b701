/*
 * Builds a FlowixConfig from a YAML file read through YamlReader. It takes the host and port from
 * the database section, and ports, flags, log level and tracing filters from the flowix section.
 * It returns null when the file cannot be read. A missing host or logLevel throws
 * IllegalArgumentException from getStringValueStrict.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.pririvo.flowix.jbplugin.configuration.DatabaseConfig
import com.pririvo.flowix.jbplugin.configuration.FlowixConfig
import com.pririvo.flowix.jbplugin.configuration.FlowixSection
import com.pririvo.flowix.jbplugin.configuration.TracingConfig
import java.nio.file.Path

class FlowixConfigParser(private val reader: YamlReader) : YamlParser<FlowixConfig> {
    override fun parse(path: Path): FlowixConfig? {
        val configMap = reader.safeReadMap(path) ?: return null
        val database = configMap.safeReadSubMap("database")
        val flowix = configMap.safeReadSubMap("flowix")
        // An absent tracing section leaves the filters as an empty list; the unchecked cast throws
        // if tracing is present but not a map.
        val tracing: Map<String, Any>? = flowix["tracing"] as Map<String, Any>?
        val databaseConfig = DatabaseConfig(
            host = database.getStringValueStrict("host"),
            port = database.getIntValue("port", 5432)
        )

        // Missing or non-numeric ports fall back to 10001 and 7777, missing flags fall back to
        // false, and maxHeapSize stays null.
        return FlowixConfig(
            databaseConfig,
            FlowixSection(
                localPort = flowix.getIntValue("localPort", 10001),
                managePort = flowix.getIntValue("managePort", 7777),
                forceExit = flowix.getBooleanValue("forceExit", false),
                maxHeapSize = flowix.getIntValueOrNull("maxHeapSize"),
                logLevel = flowix.getStringValueStrict("logLevel"),
                tracing = TracingConfig(tracing?.safeReadSubList("filters") ?: listOf()),
                debug = flowix.getBooleanValue("debug", false)
            )
        )
    }
}
