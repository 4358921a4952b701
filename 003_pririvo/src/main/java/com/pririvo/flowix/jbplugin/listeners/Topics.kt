/*
 * Declares the plugin's IntelliJ message-bus topics, each pairing a display name with the listener
 * interface that subscribers implement. A publisher gets a proxy of that interface from the bus
 * and calls run() or send(), and the call reaches every subscriber of the same Topic object.
 * Topics with no payload use RunEvent subtypes, while topics that carry data use MessageEvent
 * subtypes.
 */
package com.pririvo.flowix.jbplugin.listeners

import com.intellij.util.messages.Topic

object Topics {

    val TRACE_TREE_REFRESHING_EVENT: Topic<TraceTreeRefreshingEvent> =
        Topic.create("Refresh trace tree", TraceTreeRefreshingEvent::class.java)

    val MOCK_TREE_REFRESHING_EVENT: Topic<MockTreeRefreshingEvent> =
        Topic.create("Refresh mock tree", MockTreeRefreshingEvent::class.java)

    val TRACE_FILES_RELOAD_EVENT: Topic<TraceFilesReloadEvent> =
        Topic.create("Reload trace files", TraceFilesReloadEvent::class.java)

    val MOCK_FILES_RELOAD_EVENT: Topic<MockFilesReloadEvent> =
        Topic.create("Reload mock files", MockFilesReloadEvent::class.java)

    /**
     * StringMessageEvent backs three topics here, so a subscriber is tied to one of them only by
     * the Topic it subscribes to.
     */
    val UPDATE_LOADED_LIST_EVENT: Topic<StringMessageEvent> =
        Topic.create("Update loaded mocks", StringMessageEvent::class.java)

    val MOCK_TREE_CLEARING_EVENT : Topic<MockTreeClearingEvent> =
        Topic.create("Clear mock tree", MockTreeClearingEvent::class.java)

    val APP_CONNECTED : Topic<AppConnected> =
        Topic.create("App connected", AppConnected::class.java)
    val APP_DISCONNECTED : Topic<AppDisconnected> =
        Topic.create("App disconnected", AppDisconnected::class.java)
    val CORRUPTION_NOTICE_EVENT : Topic<StringMessageEvent> =
        Topic.create("Failed mock notice", StringMessageEvent::class.java)
    val SERVER_NOTIFICATION_EVENT : Topic<StringMessageEvent> =
        Topic.create("Server notification event", StringMessageEvent::class.java)
    val SERVER_QUIT_EVENT : Topic<QuitEvent> =
        Topic.create("Server quit event", QuitEvent::class.java)
    val RENAME_FILE_REQUEST_EVENT : Topic<RenameFileRequestEvent> =
        Topic.create("Rename file request event", RenameFileRequestEvent::class.java)
}
