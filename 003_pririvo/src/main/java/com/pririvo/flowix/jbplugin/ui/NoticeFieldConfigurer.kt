package com.pririvo.flowix.jbplugin.ui

import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Row

/**
 * Notice field parameters without binding.
 * @param row
 * Configuration row reference.
 * @param notice
 * Context help text.
 */
internal class NoticeFieldConfigurer(private val row: Row, private val notice: String) :
    Function1<JBTextField, Unit> {
    override fun invoke(field: JBTextField) {
        // The placeholder shows only while the field is empty and sets no value.
        field.emptyText.setText("0")
        row.contextHelp(notice)
    }
}
