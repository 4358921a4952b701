/*
 * Top-level settings pairing the database connection with the Flowix-specific section.
 */
package com.pririvo.flowix.jbplugin.configuration

data class FlowixConfig(val database: DatabaseConfig, val flowix: FlowixSection)
