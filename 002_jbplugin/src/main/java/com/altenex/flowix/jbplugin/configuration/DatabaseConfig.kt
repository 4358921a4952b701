/*
 * Immutable value pairing a database host with its port number.
 */
package com.altenex.flowix.jbplugin.configuration

data class DatabaseConfig(val host: String, val port: Int)
