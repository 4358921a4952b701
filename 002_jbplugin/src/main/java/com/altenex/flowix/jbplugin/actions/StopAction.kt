/*
 * Toolbar action that asks ManagerService to stop the server and then stops FlowixService. It then
 * sets canRun back to true so Run is enabled again, and refreshes the toolbar.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

class StopAction : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project!!
        val flowix = project.service<FlowixService>()
        val manager = project.service<ManagerService>()
        manager.stopServer()
        flowix.stop()

        // canTrace is kept from the stored state; Run sets it to true again on the next start.
        e.saveToolbarState(canRun = true)

        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        // Enabled only while the server runs; no stored state disables it.
        e.presentation.isEnabled = e.getToolbarState()?.run { !canRun } ?: false
    }
}
