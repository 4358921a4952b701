// Stand-in for the IntelliJ Platform API (not the IDE's code): tool windows and the frame they sit in.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface IdeFrame

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

    fun shouldBeAvailable(project: Project): Boolean = true
}

interface ToolWindow {
    val component: JComponent
    val contentManager: ContentManager
}

/** The project's tool windows, as the IDE window creates them from plugin.xml. */
abstract class ToolWindowManager {
    abstract fun getToolWindow(id: String?): ToolWindow?

    /** Called by the stand-in's IDE window. */
    abstract fun registerToolWindow(id: String): ToolWindow

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}

/** The project's own instance, created as a project service. */
internal class ToolWindowManagerImpl : ToolWindowManager() {
    private val windows = LinkedHashMap<String, ToolWindow>()

    override fun getToolWindow(id: String?) = windows[id]

    override fun registerToolWindow(id: String): ToolWindow = object : ToolWindow {
        override val component = JPanel(BorderLayout())
        override val contentManager = ContentManager(component)
    }.also { windows[id] = it }
}
