/*
 * Shows mock folders and mocks in a tree whose icons follow each node's state, with hover text
 * explaining the quick-switch checkbox. Corruption notices from the message bus are parsed on the
 * Swing thread into a map from mock id to message. getToolTipText reads that map when the pointer
 * is over a corrupted mock.
 */
package com.altenex.flowix.jbplugin.ui.mockstree

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.TreeObject
import com.altenex.flowix.jbplugin.deserializeJson
import com.altenex.flowix.jbplugin.listeners.StringMessageEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.ui.Icons
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.util.messages.MessageBusConnection
import java.awt.event.MouseEvent
import java.util.UUID
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode

class MockTree(
    messageBus: MessageBusConnection,
    root: DefaultMutableTreeNode
) : PanelTree(root) {

    /**
     * Filled only by corruption notices; a later notice for the same id replaces the earlier text.
     */
    private var tooltips: MutableMap<UUID, String> = HashMap()

    init {
        messageBus.subscribe(
            Topics.CORRUPTION_NOTICE_EVENT,
            StringMessageEvent {
                // Deferring to the Swing thread keeps writes to the map on the same thread that
                // reads it in getToolTipText.
                SwingUtilities.invokeLater {
                    val arr = it.deserializeJson(object : TypeReference<Array<String>>() {})
                    // The payload is a JSON string array: index 0 is the mock UUID and index 1 the
                    // message, so it needs at least two elements.
                    tooltips[UUID.fromString(arr.first())] = arr[1]
                }
            }
        )
    }

    override fun renderIcon(userObject: Any?): Icon {
        return when (val node = userObject as TreeObject) {
            is Mock -> when (node.state) {
                MockState.ON_FLY -> Icons.MOCK_ON_FLY
                MockState.CORRUPTED -> Icons.MOCK_CORRUPTED
                MockState.DISABLED -> Icons.MOCK_DISABLED
            }

            is MockFolder -> if (node.enabled) Icons.FOLDER else Icons.FOLDER_SHADOWED
        }
    }

    override fun getToolTipText(e: MouseEvent): String? {
        // Takes the nearest row, so hovering below the last row still reports on that row.
        val pathForLocation = getClosestPathForLocation(e.x, e.y)

        pathForLocation?.let {
            // The root row shows no tooltip.
            if (pathForLocation.parentPath == null) return null
            val tooltip: String?

            val leaf = pathForLocation.lastPathComponent as DefaultMutableTreeNode
            when (val node = leaf.userObject as TreeObject) {
                is Mock -> {
                    tooltip = when (node.state) {
                        // Null, so no tooltip, until a notice has arrived for this id.
                        MockState.CORRUPTED -> tooltips[node.id]
                        else -> "If the checkbox is off, requests will not be intercepted by this rule. Single click is a quick switch"
                    }
                }

                is MockFolder ->
                    tooltip = "The disabled folder disables interception for all incoming mocks. Single click is a quick switch"
            }

            return tooltip
        }

        return null
    }
}
