/*
 * Tracing settings holding a list of filter strings.
 */
package com.pririvo.flowix.jbplugin.configuration

data class TracingConfig(val filters: List<String>);
