/*
 * Toolbar action that disables logging through ManagerService, then sets canTrace back to true so
 * LogStartAction becomes the enabled one. It refreshes the toolbar so the change shows at once.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

class LogStopAction : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project!!
        val manager = project.service<ManagerService>()
        manager.disableLog()

        e.saveToolbarState(canTrace = true)

        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        // Enabled only while the server runs (canRun false) and logging is on (canTrace false); no
        // stored state disables it.
        e.presentation.isEnabled = e.getToolbarState()?.run { !canTrace && !canRun } ?: false
    }
}
