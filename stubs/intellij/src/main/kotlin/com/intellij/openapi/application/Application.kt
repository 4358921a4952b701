// Stand-in for the IntelliJ Platform API (not the IDE's code): the application, its facts and its activation events.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import standin.StandInApplication
import kotlin.coroutines.CoroutineContext

interface Application : ComponentManager, Disposable {
    fun invokeLater(runnable: Runnable)
    fun runWriteAction(action: Runnable)
    fun isDispatchThread(): Boolean
}

object ApplicationManager {
    @JvmStatic
    fun getApplication(): Application = StandInApplication
}

abstract class ApplicationInfo {
    abstract val versionName: String
    abstract val fullVersion: String

    companion object {
        /**
         * Both values are fixed here, whereas the platform reports those of the running IDE.
         */
        private val instance = object : ApplicationInfo() {
            override val versionName = "IntelliJ Platform stand-in"
            override val fullVersion = "2025.1"
        }

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}

interface ApplicationActivationListener {
    fun applicationActivated(ideFrame: IdeFrame) {}
    fun applicationDeactivated(ideFrame: IdeFrame) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ApplicationActivationListener> =
            Topic.create("Application activation notifications", ApplicationActivationListener::class.java)
    }
}

/** The Swing event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
    get() = Dispatchers.Swing
