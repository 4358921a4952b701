/*
 * Toolbar action that enables logging through ManagerService, then sets canTrace to false so this
 * action turns off and LogStopAction turns on. It refreshes the toolbar so the switch shows at
 * once.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

class LogStartAction : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // BGT lets update run off the event thread; it reads only project user data.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project!!
        val manager = project.service<ManagerService>()
        manager.enableLog()

        e.saveToolbarState(canTrace = false)

        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        // Enabled only while the server runs (canRun false) and logging is off; no stored state
        // disables it.
        e.presentation.isEnabled = e.getToolbarState()?.run { canTrace && !canRun } ?: false
    }
}
