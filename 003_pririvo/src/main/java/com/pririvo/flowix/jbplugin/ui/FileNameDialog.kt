/*
 * Modal dialog with one text field. When OK is pressed, it passes the entered text to the
 * callback.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel

import javax.swing.JComponent
import javax.swing.JTextField

class FileNameDialog(
    project: Project,
    val callback: (String) -> Unit) : DialogWrapper(project) {

    /**
     * Assigned in createCenterPanel, which init() calls, so it is set before doOKAction reads it.
     */
    lateinit var field: Cell<JTextField>

    init {
        title = "Enter Folder Name"
        init()
    }

    override fun createCenterPanel(): JComponent {
        return panel {
            row {
                field = textField()
            }
        }
    }

    override fun doOKAction() {
        // The dialog closes first. The text is then passed on unvalidated and may be empty.
        super.doOKAction()

        val name = field.component.text
        callback.invoke(name)
    }
}
