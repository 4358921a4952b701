// Stand-in for the IntelliJ Platform API (not the IDE's code): the log and the reporting of errors.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.util.Consumer
import com.intellij.util.messages.Topic
import java.awt.Component

/**
 * Writes to stderr; debug and trace only with -Didea.log.debug=true. An error is also published as an
 * IdeaLoggingEvent, which the IDE window offers to the plugin's error report submitter.
 */
abstract class Logger {
    abstract fun error(message: String?)
    abstract fun warn(message: String?)
    abstract fun info(message: String?)
    abstract fun debug(message: String?)
    abstract fun trace(message: String?)

    interface ErrorListener {
        fun logged(event: IdeaLoggingEvent)
    }

    companion object {
        @JvmField
        val ERRORS: Topic<ErrorListener> = Topic.create("Logged errors", ErrorListener::class.java)

        @JvmStatic
        fun getInstance(category: Class<*>): Logger = getInstance("#" + category.name)

        @JvmStatic
        fun getInstance(category: String): Logger = object : Logger() {
            // One system property turns debug and trace on for every category at once, whereas the
            // platform enables them per category.
            private val debugOn = System.getProperty("idea.log.debug") == "true"
            private fun log(level: String, message: String?) = System.err.println("$level - $category - $message")
            override fun error(message: String?) {
                log("ERROR", message)
                val event = IdeaLoggingEvent(message, Throwable(message))
                ApplicationManager.getApplication().messageBus.syncPublisher(ERRORS).logged(event)
            }
            override fun warn(message: String?) = log("WARN", message)
            override fun info(message: String?) = log("INFO", message)
            override fun debug(message: String?) = if (debugOn) log("DEBUG", message) else Unit
            override fun trace(message: String?) = if (debugOn) log("TRACE", message) else Unit
        }
    }
}

class IdeaLoggingEvent(val message: String?, val throwable: Throwable)

class SubmittedReportInfo(val status: SubmissionStatus) {
    enum class SubmissionStatus { NEW_ISSUE }
}

abstract class ErrorReportSubmitter {
    lateinit var pluginDescriptor: PluginDescriptor

    abstract fun getReportActionText(): String

    open fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>
    ): Boolean = false
}
