/*
 * Immutable flags that decide which toolbar actions are enabled.
 */
package com.altenex.flowix.jbplugin.actions

data class ToolbarState(
    val canRun: Boolean,
    val canTrace: Boolean
)
