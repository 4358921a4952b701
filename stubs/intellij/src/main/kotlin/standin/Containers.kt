// Stand-in for the IntelliJ Platform (not the IDE's code): the application (with the IDE's event queue) and project, each holding its services.
package standin

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowManagerImpl
import com.intellij.util.messages.MessageBus
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import javax.swing.SwingUtilities

/** Where persisted state is written: the system property idea.config.path, else ~/.flowix-standin. */
val configDir: File
    get() = File(System.getProperty("idea.config.path") ?: "${System.getProperty("user.home")}/.flowix-standin")

/** Creates each service once, on first request, handing it this container when its constructor takes one. */
abstract class Container(parentBus: MessageBus?) : UserDataHolderBase(), ComponentManager, Disposable {
    override val messageBus = MessageBus(parentBus)
    private val services = LinkedHashMap<Class<*>, Any>()

    override fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services[serviceClass] ?: create(serviceClass).also { services[serviceClass] = it })
    }

    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) = synchronized(services) {
        services[serviceClass] = instance
    }

    private fun create(cls: Class<*>): Any {
        val constructor = cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
            ?: cls.getDeclaredConstructor()
        constructor.isAccessible = true
        val instance = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
        val storage = cls.getAnnotation(State::class.java)?.storages?.firstOrNull()
        val state = (instance as? PersistentStateComponent<*>)?.state as? BaseState
        if (storage != null && state != null) {
            val file = File(configDir, "options/${storage.value}")
            state.read(file)
            state.onChange = { state.write(file) }
        }
        return instance
    }

    override fun dispose() {
        val all = synchronized(services) { services.values.toList().also { services.clear() } }
        all.asReversed().filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
        messageBus.dispose()
    }
}

object StandInApplication : Container(null), Application {
    init {
        // The IDE's event queue: what plugin code throws on the event thread (in an action, a popup item, a dialog) is
        // logged as an error, which the IDE window offers to the plugin's error handler, and never reaches the thread's
        // uncaught-exception handler (the one Sentry.init installs).
        Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
            override fun dispatchEvent(event: AWTEvent) = try {
                super.dispatchEvent(event)
            } catch (e: Throwable) {
                e.printStackTrace()
                messageBus.syncPublisher(Logger.ERRORS).logged(IdeaLoggingEvent(e.toString(), e))
            }
        })
    }

    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    override fun runWriteAction(action: Runnable) = onEdt(action)

    override fun isDispatchThread() = SwingUtilities.isEventDispatchThread()

    /** Runs on the event thread and waits for it. */
    fun onEdt(action: Runnable) = if (isDispatchThread()) action.run() else SwingUtilities.invokeAndWait(action)

    override fun toString() = "application"
}

class StandInProject(dir: File) : Container(StandInApplication.messageBus), Project {
    override val name: String = dir.name
    override val basePath: String = dir.absolutePath

    init {
        registerService(ToolWindowManager::class.java, ToolWindowManagerImpl())
        registerService(FileEditorManager::class.java, FileEditorManagerImpl(this))
    }

    override fun toString() = "project $name"
}
