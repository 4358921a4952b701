/*
 * Immutable holder for the list of tracing filter strings.
 */
package com.altenex.flowix.jbplugin.configuration

data class TracingConfig(val filters: List<String>)
