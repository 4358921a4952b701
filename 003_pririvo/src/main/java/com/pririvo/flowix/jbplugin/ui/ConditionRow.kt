/*
 * Builds a 50-column text field bound to the mock's condition, read-only unless the dialog is
 * editable, and rejected when left empty.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

class ConditionRow(private val dialog:MockDialog): (Row) -> Unit {
    override fun invoke(row: Row) {
            row.textField()
            .bindText(dialog.mock::condition)
            .columns(50)
            .applyToComponent { isEditable = dialog.editable.get() }
            .validation {
                mustBeNotEmpty(it.text, "The field must be filled in")
            }
    }
}
