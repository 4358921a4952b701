// Stand-in for the IntelliJ Platform API (not the IDE's code): notification groups and their notifications.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

/** A notification is published on its project's message bus (the application's without one); the IDE window shows it. */
class Notification(val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        (project ?: ApplicationManager.getApplication()).messageBus.syncPublisher(Notifications.TOPIC).notify(this)
    }
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC: Topic<Notifications> = Topic.create("Notifications", Notifications::class.java)
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(title, content, type)
}

/** Groups are those that plugin.xml registers. */
abstract class NotificationGroupManager {
    abstract fun getNotificationGroup(groupId: String): NotificationGroup

    companion object {
        private val groups = LinkedHashMap<String, NotificationGroup>()

        /** Called by the stand-in's plugin loader. */
        fun register(group: NotificationGroup) {
            groups[group.displayId] = group
        }

        @JvmStatic
        fun getInstance(): NotificationGroupManager = object : NotificationGroupManager() {
            override fun getNotificationGroup(groupId: String) = groups[groupId] ?: error("Notification group $groupId is not registered")
        }
    }
}
