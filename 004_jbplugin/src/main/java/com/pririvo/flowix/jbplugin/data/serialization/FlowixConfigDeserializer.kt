/*
 * Builds a FlowixConfig from a raw map read from the given path, splitting it into database and
 * flowix sections. Each section is parsed in its own try block, so a bad field raises an error
 * notification and swaps in defaults for that section alone while the other section is kept. Null
 * is returned only when the reader yields no map.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import com.pririvo.flowix.jbplugin.configuration.DatabaseConfig
import com.pririvo.flowix.jbplugin.configuration.FlowixConfig
import com.pririvo.flowix.jbplugin.configuration.FlowixSection
import com.pririvo.flowix.jbplugin.configuration.TracingConfig
import com.pririvo.flowix.jbplugin.notifyError
import java.nio.file.Path

class FlowixConfigDeserializer(private val reader: RawReader) : Deserializer<FlowixConfig> {
    override fun parse(path: Path): FlowixConfig? {
        val configMap = reader.safeReadMap(path) ?: return null
        val database = configMap.safeReadSubMap("database")
        val flowix = configMap.safeReadSubMap("flowix")
        // Tracing is optional: a missing or non-map value becomes null, which gives an empty
        // filter list below.
        val tracing = flowix["tracing"] as? Map<*, *>

        val databaseSection = try {
            DatabaseConfig(
                host = database.getStringValueStrict("host"),
                port = database.getIntValueStrict("port")
            )
        } catch (e: Throwable) {
            notifyError("Check database section in flowix.yaml: ${e.message}")
            DatabaseConfig("", -1)
        }
        // localPort falls back to 10001 and maxHeapSize to null, but a missing managePort or
        // logLevel, or a non-Boolean flag, throws and triggers the fallback section.
        val flowixSection = try {
            FlowixSection(
                port = flowix.getIntValue("localPort", 10001),
                managePort = flowix.getIntValueStrict("managePort"),
                logLevel = flowix.getStringValueStrict("logLevel"),
                maxHeapSize = flowix.getIntValueOrNull("maxHeapSize"),
                forceExit = flowix.getBooleanValue("forceExit", false),
                debug = flowix.getBooleanValue("debug", false),
                tracing = TracingConfig(tracing?.safeReadSubList("filters") ?: emptyList())
            )
        } catch (e: Throwable) {
            notifyError("Check flowix section in flowix.yaml: ${e.message}")
            FlowixSection(
                port = 10001,
                managePort = 7777,
                forceExit = false,
                maxHeapSize = null,
                logLevel = "INFO",
                debug = false,
                tracing = TracingConfig(listOf(""))
            )
        }

        return FlowixConfig(
            databaseSection, flowixSection,
        )
    }
}
