/*
 * Adds one row to the given DSL panel that holds both the content panel and the action panel for
 * one field.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Field
import com.intellij.ui.dsl.builder.Panel

internal class FieldGroupPanel(val dialog: MockDialog, val field: Field) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            FieldGroupRow(dialog, field).invoke(this)
        }
    }
}
