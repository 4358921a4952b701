/*
 * Immutable Flowix settings: ports, mode and exit flags, optional heap size, logging, tracing
 * filters.
 */
package com.altenex.flowix.jbplugin.configuration

data class FlowixSection(
  val localPort: Int,
  val managePort: Int,
  val autonomousMode: Boolean,
  val forceExit: Boolean,
  val maxHeapSize: Int?,
  val logLevel: String,
  val tracing: TracingConfig,
  val debug: Boolean,
)
