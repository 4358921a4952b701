/*
 * Draws the mock tree, taking each node's icon from a mock's state or a folder's enabled flag, and
 * supplies hover tooltips. Tooltips for corrupted mocks come from corruption-notice messages on
 * the bus. Each message is parsed on the Swing thread into a mock id and a text, which are stored
 * in a map keyed by that id. getToolTipText reads the same map later, so a corrupted mock shows
 * its text only after its notice has arrived.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.data.MockFolder
import com.pririvo.flowix.jbplugin.data.MockState
import com.pririvo.flowix.jbplugin.data.TreeObject
import com.pririvo.flowix.jbplugin.deserializeJson
import com.pririvo.flowix.jbplugin.listeners.StringMessageEvent
import com.pririvo.flowix.jbplugin.listeners.Topics
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.application.ApplicationManager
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
     * Holds the latest notice text for each mock id; a later notice for the same id overwrites the
     * earlier one, and no entry is ever removed.
     */
    private var tooltips: MutableMap<UUID, String> = HashMap()

    init {
        messageBus.subscribe(Topics.CORRUPTION_NOTICE_EVENT, StringMessageEvent {
            // The map is changed on the event thread, the same thread on which Swing asks for
            // tooltips.
            SwingUtilities.invokeLater {
                // payload: [mock id, tooltip text]
                val pair = deserializeJson(it, object : TypeReference<Array<String>>() {})
                // Element 0 must parse as a UUID and element 1 is the text; an array with fewer
                // than two elements or a malformed id throws inside this task.
                tooltips[UUID.fromString(pair.first())] = pair[1]
            }
        })
    }

    override fun renderIcon(userObject: Any?): Icon {
        return when (val node = userObject as TreeObject) {
            is Mock -> {
                // Uses the IDE logger when an application instance exists and falls back to a
                // console logger otherwise, for example when running outside the IDE.
                val logger: LoggerFacade =
                    if (ApplicationManager.getApplication() != null) IJLogger(MockTree::class.java) else SoutLogger(
                        MockTree::class.java
                    )
                logger.debug("renderIcon: mock: ${node.state}, obj: ${node.hashCode()}")
                // The when covers all three states, so any new MockState value needs its own icon
                // branch here.
                when (node.state) {
                    MockState.ON_FLY -> Icons.MOCK_ON_FLY
                    MockState.CORRUPTED -> Icons.MOCK_CORRUPTED
                    MockState.DISABLED -> Icons.MOCK_DISABLED
                }
            }

            is MockFolder -> {
                if (node.enabled) Icons.FOLDER else Icons.FOLDER_SHADOWED
            }
        }
    }

    override fun getToolTipText(e: MouseEvent): String? {
        // Takes the nearest row rather than an exact hit, so hovering beside a row's text still
        // gives that row; the result is null only when the tree has no rows.
        val selectPath = getClosestPathForLocation(e.x, e.y)
        return if (selectPath != null) {
            val leaf = selectPath.lastPathComponent as DefaultMutableTreeNode
            when (val node = leaf.userObject as TreeObject) {
                is Mock -> {
                    if (node.state != MockState.CORRUPTED) {
                        "If the checkbox is off, requests will not be intercepted by this rule. Single click is a quick switch"
                    } else {
                        // This is null when no notice has arrived for this id, and then no tooltip
                        // is shown.
                        tooltips[node.id]
                    }
                }

                is MockFolder -> {
                    "The disabled folder disables interception for all incoming mocks. Single click is a quick switch"
                }
            }
        } else {
            null
        }
    }
}
