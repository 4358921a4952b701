/*
 * Opens a project in a temp folder through openProject and checks what the plugin sets up there.
 * That includes the .flowix folder with flowix.yaml, mocks, traces, system and the flowixsql jar,
 * the toolbar buttons with their enabled state, and the Mocks and Traces tabs. Reopening must
 * leave an edited flowix.yaml as it is. The welcome dialog's Allow button must store YES for
 * anonymous statistics in the settings service. Every window is disposed after each test.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.services.SettingsService
import com.altenex.flowix.jbplugin.services.UserSettings
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.components.service
import com.intellij.util.ui.UIUtil
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.openProject
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/** The plugin started in the IDE stand-in, which runs its tool window factory and startup activity from plugin.xml. */
class PluginStartTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun freshSettings(@TempDir config: File) {
            // Set once for the class, before any test opens a project, to a temp folder that JUnit
            // removes afterwards.
            System.setProperty("idea.config.path", config.path)
        }
    }

    @AfterEach
    fun closeWindows() = SwingUtilities.invokeAndWait { Window.getWindows().forEach(Window::dispose) }

    /**
     * Walks the whole component tree below the receiver and keeps the components of type T. Being
     * reified lets T's class be used at run time.
     */
    private inline fun <reified T> Container.all(): List<T> = UIUtil.uiTraverser(this).filter(T::class.java).toList()

    @Test
    fun `tool window sets up the project folder and shows the toolbar and the tabs`(@TempDir dir: File) {
        val window = openProject(dir)
        val flowix = File(dir, ".flowix")
        listOf("flowix.yaml", "mocks", "traces", "system", "flowixsql-1.0.0.jar").forEach { assertTrue(File(flowix, it).exists(), it) }
        SwingUtilities.invokeAndWait {
            // single throws unless exactly one toolbar is found; its buttons are then keyed by
            // their text.
            val buttons = window.all<ActionToolbar>().single().component.all<JButton>().associate { it.text to it.isEnabled }
            assertEquals(mapOf("Run" to true, "Stop" to false, "Start logging" to false, "Stop logging" to false), buttons)
            val tabs = window.all<JTabbedPane>().single()
            assertEquals(listOf("Mocks", "Traces"), (0 until tabs.tabCount).map(tabs::getTitleAt))
        }

        val config = File(flowix, "flowix.yaml")
        config.appendText("# edited\n")
        // Disposing the window and reopening the same folder runs the setup again. The appended
        // line then shows that an existing flowix.yaml is kept.
        SwingUtilities.invokeAndWait(window::dispose)
        openProject(dir)
        assertTrue(config.readText().endsWith("# edited\n"))
    }

    @Test
    fun `welcome dialog stores the statistics choice`(@TempDir dir: File) {
        openProject(dir)
        var dialog: JDialog? = null
        // Up to 50 checks 100 ms apart, about 5 s. repeat does not stop early, but once the dialog
        // is found the remaining rounds skip the sleep.
        repeat(50) {
            SwingUtilities.invokeAndWait { dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == "Flowix DB Tool" } }
            if (dialog == null) Thread.sleep(100)
        }
        SwingUtilities.invokeAndWait { dialog!!.all<JButton>().single { it.text == "Allow" }.doClick() }
        assertFalse(dialog!!.isShowing)
        assertEquals(UserSettings.YES, service<SettingsService>().userSettings.anonymousStatistic)
    }
}
