/*
 * Starts the backend through FlowixService, then opens the management connection through
 * ManagerService. Only when both succeed does it tell listeners to reload trace and mock files and
 * switch the toolbar to the running state. The connection is attempted after the server start. On
 * any failure the stored toolbar state is left as it was, so Run stays enabled for another try.
 */
package com.altenex.flowix.jbplugin.actions

import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.services.ManagerService
import com.altenex.flowix.jbplugin.submitEvent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

class RunAction : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        val flowix = project?.service<FlowixService>()
        val manager = project?.service<ManagerService>()

        // Start
        val serverStarted = flowix!!.start()
        // A false start leaves nothing to clean up; the user just sees the error.
        if (!serverStarted) {
            notifyError("Unable to start server")
            return
        }

        // Connect
        val managerConnected = manager?.connect() ?: false
        if (!managerConnected) {
            // The server started above is ended, so Run starts a new one.
            flowix.killServer()
            notifyError("Could not create management connection")
            return
        }

        // Notify
        e.project?.submitEvent(Topics.TRACE_FILES_RELOAD_EVENT)
        e.project?.submitEvent(Topics.MOCK_FILES_RELOAD_EVENT)

        // canRun false enables Stop and both log actions' checks; canTrace true makes LogStart the
        // enabled log action.
        e.saveToolbarState(canRun = false, canTrace = true)

        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        // With no stored state the action stays disabled.
        e.presentation.isEnabled = e.getToolbarState()?.canRun ?: false
    }
}
