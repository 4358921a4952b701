/*
 * Adds one row to the given DSL panel and fills it with the action controls for one field.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.ui.dsl.builder.Panel

internal class FieldActionPanel(val dialog: MockDialog, val field: Field) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            FieldActionRow(dialog, field).invoke(this)
        }
    }
}
