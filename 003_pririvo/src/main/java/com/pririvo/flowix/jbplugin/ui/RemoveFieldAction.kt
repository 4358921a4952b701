/*
 * Removes one field from the dialog's mock, rebuilds the dynamic panel and enables OK only if the
 * rebuilt form validates.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

class RemoveFieldAction(val dialog: MockDialog, private val field: Field, icon: Icon) :
    AnAction(icon) {
    override fun actionPerformed(e: AnActionEvent) {
        // Writes the pending edits into the model first, so they survive the rebuild that follows.
        dialog.subPanel.apply()
        dialog.mock.fields.remove(field)
        dialog.rebuildDynamicPanel()
        val errors = dialog.subPanel.validateAll()
        with(dialog) {
            switchOk(errors.isEmpty())
        }
    }
}
