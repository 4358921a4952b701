/*
 * Builds one column's number row, an integer text field bound to the field's columnNumber.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.columns

internal class MockDialogFieldRow(
    private val field: Field,
    private val dialog: MockDialog
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            label("Number:")
            // Editability is read once when the row is built.
            textField().bindIntText(field::columnNumber).columns(3).applyToComponent { this.setEditable(dialog.editable.get()) }
        }
    }
}
