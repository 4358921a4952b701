// Stand-in for the IntelliJ Platform API (not the IDE's code): plain Swing components under the platform's names.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Color
import java.awt.Graphics
import javax.swing.JCheckBox
import javax.swing.JScrollPane
import javax.swing.JTextField

open class JBScrollPane : JScrollPane()

/** A text field that paints [emptyText] in grey while it holds no text. */
open class JBTextField : JTextField {
    val emptyText = StatusText()

    constructor() : super()
    constructor(columns: Int) : super(columns)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty() && emptyText.text.isNotEmpty()) {
            g.color = Color.GRAY
            g.font = font
            val i = insets
            g.drawString(emptyText.text, i.left + 2, i.top + g.fontMetrics.ascent)
        }
    }
}

open class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
