/*
 * Reads and writes the per-project ToolbarState kept in project user data under
 * Keys.TOOLBAR_STATE. Each save stores a new state, taking any omitted flag from the current one.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.configuration.Keys
import com.intellij.openapi.actionSystem.AnActionEvent

fun AnActionEvent?.getToolbarState(): ToolbarState? {
    return this?.project?.getUserData(Keys.TOOLBAR_STATE)
}

/**
 * An omitted flag needs a stored state, or the !! throws. A null event or project skips the write
 * entirely.
 */
fun AnActionEvent?.saveToolbarState(
    canRun: Boolean? = null,
    canTrace: Boolean? = null,
) {
    val currentState = getToolbarState()
    this?.project?.putUserData(
        Keys.TOOLBAR_STATE,
        ToolbarState(
            canRun = canRun ?: currentState!!.canRun,
            canTrace = canTrace ?: currentState!!.canTrace,
        ),
    )
}
