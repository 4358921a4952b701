// Stand-in for the IntelliJ Platform API (not the IDE's code): actions, their groups, toolbars and data contexts.
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String? = null) : Cloneable {
    var description: String? = null
    var icon: Icon? = null
    var isEnabled = true
    var isVisible = true

    public override fun clone(): Presentation = super.clone() as Presentation
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    constructor(icon: Icon?) : this(null, null, icon)

    val templatePresentation = Presentation(text).also {
        it.description = description
        it.icon = icon
    }

    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}

    open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

abstract class ActionGroup : AnAction() {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

/**
 * The children are fixed when the group is built, whereas the platform's DefaultActionGroup can
 * also add and remove actions later.
 */
open class DefaultActionGroup(private vararg val actions: AnAction) : ActionGroup() {
    override fun getChildren(e: AnActionEvent?) = arrayOf(*actions)
}

fun interface DataContext {
    fun getData(dataId: String): Any?
}

/** A component that gives data to the actions run inside it. */
fun interface DataProvider {
    fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    companion object {
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    @JvmField
    val PROJECT: DataKey<Project> = DataKey.create("project")
}

class AnActionEvent private constructor(val dataContext: DataContext, val presentation: Presentation) {
    val project: Project?
        get() = CommonDataKeys.PROJECT.getData(dataContext)

    companion object {
        @JvmStatic
        fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext) =
            AnActionEvent(dataContext, presentation ?: Presentation())
    }
}

interface ActionToolbar {
    val component: JComponent
    var targetComponent: JComponent?
    fun updateActionsAsync(): Future<*>
    fun updateActionsImmediately()

    companion object {
        @JvmField
        val DEFAULT_MINIMUM_BUTTON_SIZE = Dimension(22, 22)
    }
}

/** Actions are kept by id, as plugin.xml registers them. */
abstract class ActionManager {
    abstract fun getAction(actionId: String): AnAction?
    abstract fun registerAction(actionId: String, action: AnAction)
    abstract fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar

    companion object {
        private val instance = object : ActionManager() {
            private val actions = LinkedHashMap<String, AnAction>()
            override fun getAction(actionId: String) = actions[actionId]
            // A repeated id quietly replaces the earlier action here, whereas the platform reports
            // an id that is already taken as an error.
            override fun registerAction(actionId: String, action: AnAction) {
                actions[actionId] = action
            }
            // horizontal is ignored, so every toolbar is a left-aligned row; the platform can also
            // lay actions out in a column.
            override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
                Toolbar(place, group)
        }

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}

/** A row of buttons, one per action of the group; updating asks each action for its presentation. */
private class Toolbar(private val place: String, private val group: ActionGroup) : JPanel(FlowLayout(FlowLayout.LEFT, 2, 2)), ActionToolbar {
    override val component: JComponent get() = this
    override var targetComponent: JComponent? = null

    override fun addNotify() {
        super.addNotify()
        updateActionsImmediately()
    }

    override fun updateActionsImmediately() {
        val context = DataManager.getInstance().getDataContext(targetComponent ?: this)
        removeAll()
        // Each child, even a nested group, becomes one button, and its update runs on the event
        // thread whatever getActionUpdateThread says; the platform expands nested groups and runs
        // BGT updates off the event thread.
        group.getChildren(null).forEach { action ->
            val presentation = action.templatePresentation.clone()
            action.update(AnActionEvent.createFromDataContext(place, presentation, context))
            add(ActionButton(action, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE))
        }
        revalidate()
        repaint()
    }

    override fun updateActionsAsync(): Future<*> =
        CompletableFuture<Unit>().also { SwingUtilities.invokeLater { updateActionsImmediately(); it.complete(Unit) } }
}
