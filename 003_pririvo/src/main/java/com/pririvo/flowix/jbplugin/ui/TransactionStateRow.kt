/*
 * Builds a combo box of the transaction states, bound to the mock's transactionState and enabled
 * only while the dialog's editable flag holds. The setter's !! assumes an item is selected when
 * the form is applied.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.internal.PGConstants
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns

class TransactionStateRow(private val dialog: MockDialog):  (Row) -> Unit{
    override fun invoke(row: Row) {
        row.comboBox(PGConstants.TRANSACTION_STATE_LIST)
            .columns(8)
            .bindItem(
                { dialog.mock.transactionState },
                { dialog.mock.transactionState = it!! })
            .enabledIf(dialog.editable)
            .applyToComponent {
                // Runs once while the row is built and adds a help icon explaining the 'I', 'T'
                // and 'E' codes.
                row.contextHelp(
                    "'I' if idle (not in a transaction block); " +
                            "'T' if in a transaction block; or 'E' if in a failed transaction block (queries will be rejected)"
                )
            }
    }

}
