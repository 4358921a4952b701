/*
 * Registry of the message-bus topics that the plugin's components publish to and subscribe to.
 * Each topic pairs a display name with the listener interface that subscribers implement and that
 * publishers call through the bus. RunEvent topics are bare signals, StringMessageEvent topics
 * carry text, and the rename and generation topics carry a string pair and a DataGenRequest.
 */
package com.altenex.flowix.jbplugin.listeners

import com.intellij.util.messages.Topic

object Topics {
    val TRACE_FILES_RELOAD_EVENT: Topic<RunEvent> = Topic.create("Reload trace files", RunEvent::class.java)

    val MOCK_FILES_RELOAD_EVENT: Topic<RunEvent> = Topic.create("Reload mock files", RunEvent::class.java)

    val UPDATE_LOADED_LIST_EVENT: Topic<StringMessageEvent> = Topic.create("Update loaded mocks", StringMessageEvent::class.java)

    val MOCK_TREE_CLEARING_EVENT: Topic<RunEvent> = Topic.create("Clear mock tree", RunEvent::class.java)

    val APP_CONNECTED: Topic<RunEvent> = Topic.create("App connected", RunEvent::class.java)

    val APP_DISCONNECTED: Topic<RunEvent> = Topic.create("App disconnected", RunEvent::class.java)

    val CORRUPTION_NOTICE_EVENT: Topic<StringMessageEvent> = Topic.create("Failed mock notice", StringMessageEvent::class.java)

    val SERVER_NOTIFICATION_EVENT: Topic<StringMessageEvent> = Topic.create("Server notification event", StringMessageEvent::class.java)

    val SERVER_QUIT_EVENT: Topic<StringMessageEvent> = Topic.create("Server quit event", StringMessageEvent::class.java)

    /**
     * The payload is a two-string Pair; what each element means is settled between publishers and
     * subscribers.
     */
    val RENAME_FILE_REQUEST_EVENT: Topic<RenameFileRequestEvent> = Topic.create("Rename file request event", RenameFileRequestEvent::class.java)

    val GENERATION_REQUEST_EVENT: Topic<GenerationRequestEvent> = Topic.create("Generation request", GenerationRequestEvent::class.java)

    val CLEAR_CSV_PATH_EVENT: Topic<RunEvent> = Topic.create("Clear CSV path", RunEvent::class.java)
}
