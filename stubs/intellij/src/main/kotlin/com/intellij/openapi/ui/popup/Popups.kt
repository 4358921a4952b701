// Stand-in for the IntelliJ Platform API (not the IDE's code): popups, shown as Swing popup menus.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

interface JBPopup {
    fun show(point: RelativePoint)
}

interface ListPopup : JBPopup

abstract class JBPopupFactory {
    enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

    abstract fun createActionGroupPopup(
        title: String?, actionGroup: ActionGroup, dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?, showDisabledActions: Boolean
    ): ListPopup

    companion object {
        private val instance = object : JBPopupFactory() {
            override fun createActionGroupPopup(
                title: String?, actionGroup: ActionGroup, dataContext: DataContext,
                selectionAidMethod: ActionSelectionAid?, showDisabledActions: Boolean
            ): ListPopup = ActionMenu(title, actionGroup, dataContext, showDisabledActions)
        }

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }
}

/**
 * One menu item per action of the group, as its update() leaves the presentation: hidden actions are left out, and
 * disabled ones too unless asked for. Choosing an item runs the action with the popup's data context.
 */
private class ActionMenu(title: String?, group: ActionGroup, context: DataContext, showDisabled: Boolean) : ListPopup {
    private val menu = JPopupMenu(title)

    init {
        group.getChildren(null).forEach { action ->
            val presentation = action.templatePresentation.clone()
            val event = AnActionEvent.createFromDataContext(PLACE, presentation, context)
            action.update(event)
            if (!presentation.isVisible || !(presentation.isEnabled || showDisabled)) return@forEach
            menu.add(JMenuItem(presentation.text, presentation.icon).apply {
                isEnabled = presentation.isEnabled
                addActionListener { action.actionPerformed(event) }
            })
        }
    }

    override fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)

    companion object {
        const val PLACE = "popup"
    }
}
