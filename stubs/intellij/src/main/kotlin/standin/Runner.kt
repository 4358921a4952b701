// Stand-in for the IntelliJ Platform (not the IDE's code): the IDE's part in running a plugin. It reads the plugin's
// META-INF/plugin.xml from the classpath, registers what it declares, opens a project folder and shows its window.
package standin

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.Consumer
import com.intellij.util.messages.Topic
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.util.Timer
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.timerTask
import kotlin.system.exitProcess

/** What plugin.xml declares that the IDE itself calls. */
class Plugin(
    val toolWindows: Map<String, ToolWindowFactory>,
    val startupActivities: List<ProjectActivity>,
    val errorHandlers: List<ErrorReportSubmitter>,
)

/** Loaded once, on first use. */
val plugin: Plugin by lazy { loadPlugin() }

@Suppress("UNCHECKED_CAST")
private fun loadPlugin(): Plugin {
    val xml = Plugin::class.java.classLoader.getResource("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml on the classpath")
    val root = xml.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    fun Element.all(tag: String) = getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
    fun <T> create(className: String) = Class.forName(className).getDeclaredConstructor().let {
        it.isAccessible = true
        it.newInstance() as T
    }

    val descriptor = object : IdeaPluginDescriptor {
        override val pluginId = PluginId.getId(root.all("id").first().textContent.trim())
        override val version = root.all("version").firstOrNull()?.textContent?.trim()
    }
    PluginManagerCore.register(descriptor)
    root.all("notificationGroup").forEach { NotificationGroupManager.register(NotificationGroup(it.getAttribute("id"))) }
    val actionManager = ActionManager.getInstance()
    // Only actions nested in a group element are registered, and add-to-group placement is
    // ignored, whereas the IDE also registers actions declared directly under actions and puts
    // groups into the menus they name.
    root.all("group").forEach { group ->
        val actions = group.all("action").map { element ->
            create<AnAction>(element.getAttribute("class")).also {
                it.templatePresentation.text = element.getAttribute("text")
                it.templatePresentation.description = element.getAttribute("description").ifEmpty { null }
                actionManager.registerAction(element.getAttribute("id"), it)
            }
        }
        actionManager.registerAction(group.getAttribute("id"), DefaultActionGroup(*actions.toTypedArray()))
    }
    // Every listener element, under applicationListeners or projectListeners alike, is subscribed
    // once on the application bus, whereas the IDE subscribes project listeners on each project's
    // own bus.
    root.all("listener").forEach {
        val topic = Class.forName(it.getAttribute("topic")).getField("TOPIC").get(null) as Topic<Any?>
        StandInApplication.messageBus.connect().subscribe(topic, create<Any>(it.getAttribute("class")))
    }
    return Plugin(
        root.all("toolWindow").associate { it.getAttribute("id") to create(it.getAttribute("factoryClass")) },
        root.all("postStartupActivity").map { create(it.getAttribute("implementation")) },
        root.all("errorHandler").map { create<ErrorReportSubmitter>(it.getAttribute("implementation")).apply { pluginDescriptor = descriptor } },
    )
}

/** Opens the folder as a project: shows its window with the plugin's tool windows, watches its files, then runs the startup activities. */
fun openProject(dir: File): IdeWindow {
    val project = StandInProject(dir.absoluteFile)
    lateinit var window: IdeWindow
    // The IDE's file watcher: what changes on disk under the project, from its opening on, reaches VFS_CHANGES with no refresh asked for.
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath)
    val watcher = Timer(true)
    watcher.schedule(timerTask { root?.refresh(false, true) }, 1000, 1000)
    Disposer.register(project) { watcher.cancel() }
    StandInApplication.onEdt {
        window = IdeWindow(project)
        plugin.toolWindows.filter { (_, factory) -> factory.shouldBeAvailable(project) }.forEach { (id, factory) ->
            val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(id)
            factory.createToolWindowContent(project, toolWindow)
            window.addToolWindow(id, toolWindow.component)
        }
        window.isVisible = true
    }
    // Runs the activities one after another and blocks the caller until all have finished, unlike
    // the IDE, which runs them in the background once the project is open.
    runBlocking { plugin.startupActivities.forEach { it.execute(project) } }
    return window
}

/**
 * The project's frame: its tool windows, and below them the notifications, where a logged error can be reported through
 * the plugin's error handler. Actions run inside it get the project as their data. Closing it closes the project.
 */
class IdeWindow(val project: Project) : JFrame("${project.name} - IDE stand-in"), IdeFrame, DataProvider {
    private val notes = Box.createVerticalBox()

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        add(JScrollPane(notes).apply { preferredSize = Dimension(560, 110); border = BorderFactory.createTitledBorder("Notifications") }, BorderLayout.SOUTH)
        project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) = StandInApplication.invokeLater {
                note("${notification.title}: ${notification.content}", notification.type)
            }
        })
        StandInApplication.messageBus.connect(project).subscribe(Logger.ERRORS, object : Logger.ErrorListener {
            override fun logged(event: IdeaLoggingEvent) = StandInApplication.invokeLater { noteError(event) }
        })
        addWindowListener(object : WindowAdapter() {
            private val activation get() = StandInApplication.messageBus.syncPublisher(ApplicationActivationListener.TOPIC)
            override fun windowActivated(e: WindowEvent) = activation.applicationActivated(this@IdeWindow)
            override fun windowDeactivated(e: WindowEvent) = activation.applicationDeactivated(this@IdeWindow)
            override fun windowClosed(e: WindowEvent) = Disposer.dispose(project)
        })
        setSize(600, 700)
    }

    override fun getData(dataId: String) = if (dataId == CommonDataKeys.PROJECT.name) project else null

    fun addToolWindow(id: String, component: java.awt.Component) {
        add(JPanel(BorderLayout()).apply {
            add(JLabel(" $id"), BorderLayout.NORTH)
            add(component)
        })
    }

    private fun note(text: String, type: NotificationType, vararg buttons: JButton) {
        val colour = mapOf(NotificationType.ERROR to Color(0xB00020), NotificationType.WARNING to Color(0x8A6D00))[type]
        notes.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            add(JLabel(text).apply { colour?.let { foreground = it } })
            buttons.forEach { add(it) }
            alignmentX = LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
        })
        notes.revalidate()
        notes.repaint()
    }

    private fun noteError(event: IdeaLoggingEvent) {
        val reports = plugin.errorHandlers.map { handler ->
            JButton(handler.getReportActionText()).apply {
                addActionListener {
                    // The additional-info argument is null here, whereas the IDE passes whatever
                    // text the user typed into its error dialog.
                    handler.submit(arrayOf(event), null, this@IdeWindow, Consumer { note("Report: ${it.status}", NotificationType.INFORMATION) })
                }
            }
        }
        note("Error: ${event.message}", NotificationType.ERROR, *reports.toTypedArray())
    }
}

fun main(args: Array<String>) {
    val dir = File(args.singleOrNull() ?: error("Usage: <project folder>"))
    dir.mkdirs()
    val window = openProject(dir)
    window.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = exitProcess(0)
    })
}
