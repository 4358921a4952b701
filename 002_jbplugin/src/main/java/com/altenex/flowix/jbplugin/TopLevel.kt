/*
 * Shared helpers for the plugin: a default YAML config template and a safe writer for it, string
 * cropping, project notifications with a console fallback, message-bus publishing, IDE version
 * checks, logger selection, JSON parsing and toolbar refresh. Notifications and logging check
 * whether a project or IDE application exists, so the same calls still work outside the IDE. After
 * an action changes the stored toolbar state, it calls refreshToolbar, which makes each toolbar in
 * the tool window re-check its actions on the UI thread. apiVersionSatisfy picks which update call
 * that refresh uses.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.listeners.MessageEvent
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import com.intellij.util.text.VersionComparatorUtil
import com.intellij.util.ui.UIUtil
import java.io.File
import java.util.UUID
import javax.swing.SwingUtilities

/**
 * The template is indented to match the code; writeTo applies trimIndent before saving, so only
 * the relative YAML nesting is kept.
 */
const val FLOWIX_DEFAULT_CONFIG = """
        database:
          host: "localhost"         # PostgreSQL host
          port: 5432                # PostgreSQL port

        flowix:
          localPort: 10001          # Port for the Flowix backend
          managePort: 7777          # Port for communication between IDE plugin and backend
          autonomousMode: false     # Run Flowix without a real database; all data must be provided via mocks (experimental)
          logLevel: INFO            # Log level for the backend process (FINEST, INFO, SEVERE, OFF)
          #maxHeapSize: 150         # Maximum heap size in MB (maps to JVM -Xmx)
          tracing:
            filters: []             # SQL query filters. Only queries containing these values will be intercepted.

    """

/**
 * runCatching turns any write exception into a false result instead of letting it escape.
 */
fun String.writeTo(file: File): Boolean {
    return kotlin.runCatching { file.writeText(this.trimIndent()) }.isSuccess
}

/**
 * For example, "abcdef".crop(3) gives "abc..." and "ab".crop(3) gives "ab" unchanged.
 */
fun String.crop(n: Int): String {
    return this.take(n) + if (this.length > n) "..." else ""
}

/**
 * Shows a balloon in the "FlowixNotifications" group when ProjectContext holds a project, and
 * prints to standard output otherwise.
 */
fun notifyError(content: String) {
    val project = ProjectContext.project

    if (project != null) {
        NotificationGroupManager
            .getInstance()
            .getNotificationGroup("FlowixNotifications")
            .createNotification("Error", content, NotificationType.ERROR)
            .notify(project)
    } else {
        println("Error: $content")
    }
}

fun notifyInfo(content: String) {
    val project = ProjectContext.project

    if (project != null) {
        NotificationGroupManager
            .getInstance()
            .getNotificationGroup("FlowixNotifications")
            .createNotification("Info", content, NotificationType.INFORMATION)
            .notify(project)
    } else {
        println("Info: $content")
    }
}

/**
 * syncPublisher delivers to every subscriber on the calling thread before returning; a null
 * project makes this a no-op.
 */
fun Project?.submitEvent(topic: Topic<out RunEvent>) {
    this?.messageBus?.syncPublisher(topic)?.run()
}

fun<T> Project?.submitEvent(topic: Topic<out MessageEvent<T>>, message: T) {
    this?.messageBus?.syncPublisher(topic)?.send(message)
}

/**
 * True when the running IDE is the same as or newer than the given version, e.g. full version
 * "2024.1.2" against "2024.1" compares above zero.
 */
fun apiVersionSatisfy(version: String) =
    VersionComparatorUtil.compare(ApplicationInfo.getInstance().fullVersion, version) >= 0

/**
 * Being reified, T::class.java is the receiver's static type; an IJLogger is used when an
 * Application exists, a SoutLogger otherwise.
 */
inline fun <reified T : Any> T.getLogger(): LoggerFacade {
    return if (ApplicationManager.getApplication() != null) {
        IJLogger(T::class.java)
    } else {
        SoutLogger(T::class.java)
    }
}

/**
 * Creates a new ObjectMapper per call; malformed input throws Jackson's exceptions to the caller.
 */
fun <T> String.deserializeJson(type: TypeReference<T>): T {
    return ObjectMapper().readValue(this, type)
}

fun refreshToolbar(project: Project?) {
    if (project == null) return

    val window = ToolWindowManager.getInstance(project).getToolWindow("Flowix SQL")
    if (window != null) {
        // Swing components are walked and updated on the event thread, since this may be called
        // from a background action thread.
        SwingUtilities.invokeLater {
            UIUtil.uiTraverser(window.component).filter(ActionToolbar::class.java).forEach {
                // Uses the async update on 2024.1 and newer and the immediate one on older IDEs.
                if (apiVersionSatisfy("2024.1")) {
                    it.updateActionsAsync()
                } else {
                    it.updateActionsImmediately()
                }
            }
        }
    }
}

/**
 * The Nothing return type lets callers use it as an expression, e.g. in a when branch; it always
 * throws IllegalStateException.
 */
fun errPgType(): Nothing {
    error("Unsupported pg type")
}

fun getPluginVersion(): String {
    // Falls back to "unknown" when no plugin with this id is found.
    return PluginManagerCore.getPlugin(PluginId.getId("com.github.sampleuser.flowixsql"))?.version ?: "unknown"
}

fun buildGenMetadataFileName(mockId: UUID): String {
    return "gen_${mockId}.json"
}
