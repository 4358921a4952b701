/*
 * Adds a status combo over PGConstants.STATUS_LIST and a hidden rows-count field to a row, both
 * bound to dialog.mock. The combo stores statusTag on apply and is enabled only while
 * dialog.editable holds.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.internal.PGConstants
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

/**
 * Configuration of the statuses combo and rows count.
 */
private class StatusRow(private val dialog: MockDialog) :
    Function1<Row, Unit> {
    override fun invoke(row: Row) {
        val model = CollectionComboBoxModel(
            PGConstants.STATUS_LIST,
            dialog.mock.statusTag,
        )
        row.comboBox(model)
            .columns(8)
            .bindItem({ dialog.mock.statusTag }) { s ->
                dialog.mock.statusTag = s!!
            }
            .validation { builder, box ->
                if (box.getModel()
                        .getSelectedItem() in setOf("SELECT", "SHOW", "FETCH") && dialog.mock.fields.isEmpty()
                )
                    // Selecting SELECT, SHOW or FETCH while mock.fields is empty fails validation;
                    // any other status passes.
                    builder.error("At least one column must be added")
                else null
            }
            .enabledIf(dialog.editable)
        row.textField()
            .columns(9)
            .bindText(dialog.mock::statusCount)
            .applyToComponent {
                toolTipText = "rows count"
                // Editability is read once when the row is built, so later changes to
                // dialog.editable do not reach this field.
                isEditable = dialog.editable.get()
            }
            .visible(false)
    }
}
