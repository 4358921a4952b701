/*
 * Lays out the mock dialog's column section: one row holds the dialog's dynamic panel stretched to
 * fill, and the next row holds an add-column button, visible according to the dialog's editable
 * state.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.pririvo.flowix.jbplugin.internal.PGType
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel

internal class MockDialogColumnsGroup(private val dialog: MockDialog) : (Panel) -> Unit {
    override fun invoke(group: Panel) {
        group.row {
            cell(dialog.dynamicPanel).align(Align.FILL).resizableColumn()
        }
        group.row {
            button("+ Add Column") {
                // Applies the current UI values to the model before the rebuild, so text typed
                // into existing columns is kept.
                dialog.subPanel.apply()
                dialog.mock.fields.add(Field(typeOid = PGType.BIGINT.oid))
                dialog.rebuildDynamicPanel()
                val errors = dialog.subPanel.validateAll()
                // The new column starts as BIGINT, and OK is enabled only if the rebuilt panel
                // validates with no errors.
                dialog.switchOk(dialog, errors.isEmpty())
            }.visibleIf(dialog.editable)
        }
    }
}
