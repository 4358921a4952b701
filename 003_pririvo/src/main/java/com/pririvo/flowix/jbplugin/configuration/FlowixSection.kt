/*
 * Flowix runtime settings; maxHeapSize is nullable, so an absent heap size stays null.
 */
package com.pririvo.flowix.jbplugin.configuration

data class FlowixSection(
    val localPort: Int,
    val managePort: Int,
    val forceExit: Boolean,
    val maxHeapSize: Int?,
    val logLevel: String,
    val tracing: TracingConfig,
    val debug: Boolean
)
