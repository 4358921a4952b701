/*
 * Non-modal dialog that asks whether anonymous usage statistics may be sent. It hands the answer
 * to the caller's callback as UserSettings.YES or UserSettings.NO.
 */
package com.altenex.flowix.jbplugin.ui

import com.altenex.flowix.jbplugin.services.UserSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent

class WelcomeDialog(project: Project, private val callback: (Int) -> Unit) : DialogWrapper(project) {
    init {
        // DialogWrapper.init() builds the content through createCenterPanel and createActions.
        init()
        title = "Flowix DB Tool"
        // Non-modal, so the IDE stays usable while the dialog is open, and the answer arrives only
        // through callback.
        isModal = false
    }

    override fun createCenterPanel(): JComponent = panel {
        row {
            text("""
                <p>
                To help us improve the plugin, you can allow sending anonymous usage statistics.
                </p><br>
                <p>The collected data includes:</p>
                <ul>
                <li>OS version, system locale, and time zone offset</li>
                <li>IDE version and plugin version</li>
                <li>Technical metrics of mock usage (e.g., counts, data transfer volume, used features, etc.).</li>
                <br>
                <p>We do not collect any personal data or project content.
                All information is aggregated and fully anonymized — request and response contents are never sent.
                </p>
            """.trimIndent())
        }
    }

    /**
     * Overriding this replaces the default OK and Cancel buttons. Both buttons close with
     * OK_EXIT_CODE, so only the callback value tells the two choices apart.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(
            object : DialogWrapperAction("Allow") {
                override fun doAction(e: ActionEvent?) {
                    callback(UserSettings.YES)
                    // The callback runs before the dialog closes. Closing the window any other way
                    // never calls the callback.
                    close(OK_EXIT_CODE)
                }
            },
            object : DialogWrapperAction("Dismiss") {
                override fun doAction(e: ActionEvent?) {
                    callback(UserSettings.NO)
                    close(OK_EXIT_CODE)
                }
            }
        )
    }
}
