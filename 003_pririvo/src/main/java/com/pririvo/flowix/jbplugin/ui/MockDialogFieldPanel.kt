/*
 * Builds one column's name row, bound to the field's name. Each validation run also sets the
 * dialog's OK state. An empty name, or a name that another field in the mock already has, disables
 * OK and returns an error.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

internal class MockDialogFieldPanel(
    private val field: Field,
    private val dialog: MockDialog
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            label("Name:")
            textField()
                .bindText(field::name)
                .columns(12)
                .applyToComponent {
                    setSize(50, 50)
                    setEditable(dialog.editable.get())
                }
                .validation { textField ->
                    var result: ValidationInfo? = mustBeNotEmpty(textField.text)
                    if (result != null)
                        dialog.switchOk(dialog, false)
                    else if (dialog.mock.fields.any { it != field && it.name == textField.text }) {
                        dialog.switchOk(dialog, false)
                        result = error("Duplicate column name: '${textField.text}'")
                    } else
                        dialog.switchOk(dialog, true)
                    result
                }
        }
    }
}
