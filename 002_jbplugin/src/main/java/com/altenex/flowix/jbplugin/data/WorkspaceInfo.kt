/*
 * Bundles an integer id with the IDE, OS, Java, locale, time zone and plugin version strings.
 */
package com.altenex.flowix.jbplugin.data

data class WorkspaceInfo(
    val id: Int,
    val ide: String,
    val ideVer: String,
    val os: String,
    val osVer: String,
    val java: String,
    val javaRuntime: String,
    val locale: String,
    val zoneId: String,
    val pluginVer: String
)
