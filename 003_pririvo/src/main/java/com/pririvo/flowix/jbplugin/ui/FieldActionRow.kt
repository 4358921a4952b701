/*
 * Puts a remove-field button into a DSL row for one field.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.icons.AllIcons
import com.intellij.ui.dsl.builder.Row

internal class FieldActionRow(val dialog: MockDialog, val field: Field) : (Row) -> Unit {
    override fun invoke(row: Row) {
        // actButton is a member extension of MockDialog
        with(dialog) {
            val icon = AllIcons.Diff.Remove
            // The button runs RemoveFieldAction for this field and is shown only while
            // dialog.editable holds.
            row.actButton(RemoveFieldAction(dialog, field, icon)).visibleIf(dialog.editable)
        }
    }
}
