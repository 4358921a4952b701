/*
 * Splits one field's row into two nested panels, adding the content panel first and the
 * remove-action panel after it.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.ui.dsl.builder.Row

internal class FieldGroupRow(val dialog: MockDialog, val field: Field) : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.panel(FieldContentPanel(dialog, field))
        row.panel(FieldActionPanel(dialog, field))
    }
}
