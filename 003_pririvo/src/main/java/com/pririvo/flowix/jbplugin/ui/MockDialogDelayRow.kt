/*
 * Builds the mock dialog's delay row: a text field bound to the mock's delay string, with an
 * example comment and a notice. Validation accepts a single delay or a "min-max" range within the
 * dialog's limits. The field is enabled according to the dialog's editable state.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

internal class MockDialogDelayRow(private val dialog: MockDialog) : (Row) -> Unit {
    override fun invoke(row: Row) {
        val notice = "Specify a fixed delay or a range for a random delay. Valid values: 0-600000"
        row.textField().columns(25)
            .bindText(dialog.mock::delay)
            .comment("Example: 500, 500-900")
            .applyToComponent(NoticeFieldConfigurer(row, notice))
            .validation { textField ->
                // Accepts either a single delay or a "min-max" range
                val delayPattern = """\d+(-\d+)?""".toRegex()
                val value = textField.text
                // The regex must match the whole text. For "500-900", the split gives [500, 900],
                // and 500 is in 0..<900, so the first bound must be strictly below the second.
                val isValid = delayPattern.matches(value) && "-".let { symbol ->
                    (value.split(symbol).map { it.toLongOrNull() ?: -1L }).let {
                        if (it.size == 1) it[0] in 0..MockDialog.DELAY_MAX
                        else it[0] in 0..<it[1] && it[1] in 1..MockDialog.DELAY_MAX
                    }
                }
                // Empty text raises no error.
                if (value.isNotEmpty() && !isValid) error(notice) else null
            }
            .enabledIf(dialog.editable)
    }
}
