// Stand-in for the IntelliJ Platform API (not the IDE's code): a button that runs an action.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Dimension
import javax.swing.JButton

/**
 * Shows the presentation as it stands when built: its text, or its icon when it has none (the plugin's own icons are
 * blank placeholders). A click runs the action with the data context at the button.
 */
class ActionButton(action: AnAction, presentation: Presentation, place: String, minimumSize: Dimension) : JButton() {
    init {
        if (presentation.text != null) text = presentation.text else icon = presentation.icon
        toolTipText = presentation.description ?: presentation.text
        isEnabled = presentation.isEnabled
        isVisible = presentation.isVisible
        setMinimumSize(minimumSize)
        addActionListener {
            val context = DataManager.getInstance().getDataContext(this)
            action.actionPerformed(AnActionEvent.createFromDataContext(place, presentation, context))
        }
    }
}
