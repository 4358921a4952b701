/*
 * Builds a tool window with two Swing trees, one for mocks and one for traces, each rooted at a
 * folder node and kept in step with FlowixService. The factory creates a FlowixWindow, whose
 * constructor builds both trees, subscribes to message bus topics and file system changes, and
 * then calls initialize on the service. Reload events and file changes read the current root, let
 * the service load into it, and install the rebuilt root. Mouse handlers and popup actions edit
 * nodes in place and call the matching service method. Two expansion maps, shared by the expansion
 * listeners and expandTreeNodes, let folders reopen after a reload.
 */
package com.altenex.flowix.jbplugin.ui.panel

import com.altenex.flowix.jbplugin.ProjectContext
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.data.TreeObject
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.altenex.flowix.jbplugin.listeners.StringMessageEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.ui.editor.MockDialog
import com.altenex.flowix.jbplugin.ui.mockstree.MockTree
import com.altenex.flowix.jbplugin.ui.mockstree.TraceTree
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.NonEmptyInputValidator
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.openapi.observable.properties.AtomicProperty
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.tree.DefaultMutableTreeNode

class FlowixToolWindowFactory : ToolWindowFactory {

    /**
     * Each call builds a separate FlowixWindow with its own trees and bus subscriptions, and adds
     * its panel as one content with no display name and the lockable flag set to false.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val flowixWindow = FlowixWindow(project)
        val content = ContentFactory.getInstance().createContent(flowixWindow.getRootContent(), null, false)
        toolWindow.contentManager.addContent(content)
    }

    /**
     * The tool window is offered for every project, with no condition checked.
     */
    override fun shouldBeAvailable(project: Project): Boolean {
        return true
    }

    class FlowixWindow(val project: Project) {
        private val flowixService = project.service<FlowixService>()
        private val contentPanel: JPanel = JPanel()
        /**
         * The expansion maps must be declared above the trees, because property initializers run
         * in order and getTraceTree and getMockTree pass these maps to their trees while those
         * trees are being initialized.
         */
        private val traceExpansionMap = mutableMapOf<String, Boolean>()
        private val mockExpansionMap = mutableMapOf<String, Boolean>()
        private val traceTree = getTraceTree()
        private val mockTree = getMockTree()
        private val logger = Logger.getInstance(FlowixWindow::class.java)

        init {
            // The project is stored in ProjectContext before any subscription or initialize call,
            // so code that reads it from there during those calls finds it set.
            ProjectContext.project = project

            project.messageBus.connect().run {
                subscribe(Topics.TRACE_FILES_RELOAD_EVENT, RunEvent {
                    // traces reads the current root, so the service loads into the old root's
                    // element before a new root replaces it in the model.
                    val traceFolder = traces.toTreeElement()
                    flowixService.loadTraces(traceFolder)
                    val rootNode = traceFolder.toTreeNode()
                    traceTree.model.castToMutable().setRoot(rootNode)
                    logger.debug("event: TRACE_FILES_RELOAD_EVENT")
                })
                subscribe(Topics.MOCK_FILES_RELOAD_EVENT, RunEvent {
                    val mockFolder = mocks.toTreeElement()
                    flowixService.loadMocks(mockFolder)
                    val rootNode = mockFolder.toTreeNode()
                    mockTree.model.castToMutable().setRoot(rootNode)
                    logger.debug("event: MOCK_FILES_RELOAD_EVENT")
                })
                subscribe(Topics.MOCK_TREE_CLEARING_EVENT, RunEvent {
                    // The root node itself stays; only its children go, and reload tells the model
                    // that the whole tree changed.
                    mocks.removeAllChildren()
                    mockTree.model.castToMutable().reload()
                    logger.debug("event: MOCK_TREE_CLEARING_EVENT")
                })
                subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
                    override fun after(events: MutableList<out VFileEvent>) {
                        // File events that arrive before the service reports ready are dropped,
                        // with no rebuild of either tree.
                        if (!flowixService.ready) return

                        // For every event in a batch, both trees are rebuilt and re-expanded. A
                        // batch of three events therefore gives three rebuilds of each tree.
                        events.forEach {
                            val mockFolder = mocks.toTreeElement()
                            flowixService.loadMocksIfRequired(it.path, mockFolder)
                            val rootNode = mockFolder.toTreeNode()
                            mockTree.model.castToMutable().setRoot(rootNode)
                            // setRoot collapses the tree, so the folders recorded in
                            // mockExpansionMap are opened again here.
                            mocks.expandTreeNodes(mockTree, mockExpansionMap)

                            // Traces are matched against the location a moved file came from
                            val oldPath = if (it is VFileMoveEvent) it.oldPath else it.path
                            val traceFolder = traces.toTreeElement()
                            flowixService.loadTracesIfRequired(oldPath, traceFolder)
                            val rootNode2 = traceFolder.toTreeNode()
                            traceTree.model.castToMutable().setRoot(rootNode2)
                            traces.expandTreeNodes(traceTree, traceExpansionMap)

                            logger.debug("event: VFS_CHANGES ${it.path}")
                        }
                    }
                })
                subscribe(Topics.UPDATE_LOADED_LIST_EVENT, StringMessageEvent {
                    flowixService.updateLoadedMocks(it, mocks.toTreeElement())
                    logger.debug("event: UPDATE_CORRUPTED_LIST_EVENT")
                })
            }

            // All subscriptions are in place before initialize runs, so these topics reach the
            // trees from the moment the service starts.
            flowixService.initialize()
        }

        /**
         * Read from the model on each access, so after setRoot it returns the new root and not a
         * cached one.
         */
        private val traces: DefaultMutableTreeNode
            get() {
                return traceTree.model.castToMutable().root.castToMutableTreeNode()
            }

        private val mocks: DefaultMutableTreeNode
            get() {
                return mockTree.model.castToMutable().root.castToMutableTreeNode()
            }

        private fun getMockTree(): JTree {
            val mockTree =
                MockTree(
                    project.messageBus.connect(),
                    DefaultMutableTreeNode(MockFolder("mocks", "", true))
                )
            mockTree.addExpansionListener(mockExpansionMap)
            mockTree.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    // getClosestPathForLocation returns the nearest row, so a left click below the
                    // last row acts on that last row.
                    if (SwingUtilities.isLeftMouseButton(e!!)) {
                        val path = mockTree.getClosestPathForLocation(e.x, e.y)
                        val node = path.lastPathComponent.castToMutableTreeNode()
                        val isRoot = node == mockTree.model.root
                        when (e.clickCount) {
                            1 -> {
                                // The check reads as "is Mock" or "non-root MockFolder". The root
                                // folder is left out of state switching, but any mock qualifies.
                                if (node.userObject is Mock || node.userObject is MockFolder && !isRoot) {
                                    // The state changes only when the click falls on the node's
                                    // icon; a click on the label just selects the row.
                                    if (mockTree.clickOnIcon(e, node, path)) {
                                        val mockElement = node.toTreeElement()
                                        flowixService.switchState(mockElement)
                                        val model = mockTree.model.castToMutable()
                                        // Only the clicked node is reloaded so its icon redraws;
                                        // other branches keep their expansion.
                                        model.reload(node)
                                    }
                                }
                            }
                            // A double click opens the edit dialog only for mocks. Saving writes
                            // that one mock through the service, and both outcomes clear the
                            // selection.
                            2 -> {
                                (node.userObject as? Mock)?.let { mock ->
                                    MockDialog(project, mock, MockType.MOCK,
                                        {
                                            flowixService.saveMocks(listOf(mock))
                                            mockTree.clearSelection()
                                        },
                                        {
                                            mockTree.clearSelection()
                                        },
                                        ).show()
                                }
                            }
                        }
                    }
                }

                // The popup is opened on press rather than click, and only once the service is
                // ready.
                override fun mousePressed(e: MouseEvent?) {
                    if (flowixService.ready) {
                        if (SwingUtilities.isRightMouseButton(e!!)) {
                            // A click in the blank space below the last row is on no row.
                            val path = mockTree.getClosestPathForLocation(e.x, e.y)
                                ?.takeIf { e.y < mockTree.getPathBounds(it).maxY }
                            // Nodes whose userObject is null get no popup; any other userObject is
                            // cast to TreeObject.
                            val node = path?.lastPathComponent as? DefaultMutableTreeNode

                            if (node != null) {
                                node.userObject?.let { treeObject ->
                                    showPopupMenu(mockTree, treeObject as TreeObject, node, e, mockTree)
                                }
                            }
                        }
                    }
                }
            })
            ToolTipManager.sharedInstance().registerComponent(mockTree)
            return mockTree
        }

        private fun showPopupMenu(
            mockTree: JTree,
            treeObject: TreeObject,
            node: DefaultMutableTreeNode,
            e: MouseEvent,
            container: MockTree
        ) {
            // The data context comes from the MockTree, so the popup actions resolve their data
            // against that component.
            val dataContext = DataManager.getInstance().getDataContext(container)

            if (treeObject is Mock) {
                showPopup(
                    e, dataContext,
                    action("Remove") {
                        // The service deletes the mock before its node is removed. reload(parent)
                        // collapses that branch, so expandTreeNodes restores the recorded
                        // expansion.
                        flowixService.deleteMock(treeObject)
                        val parent = node.parent
                        node.removeFromParent()
                        val model = mockTree.model.castToMutable()
                        model.reload(parent)
                        mocks.expandTreeNodes(container, mockExpansionMap)
                    },
                )

            } else {
                // The path joins each node's string form from the root down with "/". For a root
                // shown as "mocks" with child "api", it gives "mocks/api".
                val nodePath = node.path.joinToString("/") { it.toString() }

                val actions =
                    buildList<AnAction> {
                        add(
                            action("Add Folder") {
                                // The input dialog returns null on cancel, which skips the let
                                // block. NonEmptyInputValidator keeps OK disabled until text is
                                // entered.
                                Messages.showInputDialog(
                                    project,
                                    "New folder:",
                                    "Enter a Folder Name",
                                    null,
                                    "folder",
                                    NonEmptyInputValidator()
                                )
                                    ?.let {
                                        // The service gets the full path, while the new MockFolder
                                        // stores the plain name and that same path.
                                        flowixService.newFolder("$nodePath/$it")
                                        val newNode =
                                            DefaultMutableTreeNode(MockFolder(it, "$nodePath/$it", true))
                                        node.add(newNode)
                                        mockTree.model.castToMutable().reload(node)
                                    }
                            },
                        )

                        // Remove Folder is left out when the joined path is just "mocks", which is
                        // a one-element path at the root.
                        if (nodePath != "mocks") {
                            add(
                                action( "Remove Folder") {
                                    // Here the node is detached before the service removes the
                                    // folder, the reverse of the mock removal order.
                                    val parent = node.parent
                                    node.removeFromParent()
                                    mockTree.model.castToMutable().reload(parent)
                                    flowixService.removeFolder(nodePath)
                                    mocks.expandTreeNodes(container, mockExpansionMap)
                                },
                            )
                        }

                        add(
                            action( "Add Mock") {
                                // The new mock's node is added and shown before the dialog opens,
                                // so it stays in the tree whether the dialog is saved or
                                // cancelled.
                                val mock = flowixService.newMock(nodePath)
                                val newNode = DefaultMutableTreeNode(mock)
                                node.add(newNode)
                                mockTree.model.castToMutable().reload(node)

                                MockDialog(project, mock, MockType.MOCK,
                                    {
                                        flowixService.saveMocks(listOf(mock))
                                        mockTree.clearSelection()
                                    },
                                    {
                                        mockTree.clearSelection()
                                    },
                                ).show()
                            },
                        )
                    }
                        .toTypedArray()

                showPopup(e, dataContext, *actions)
            }
        }

        private fun getTraceTree(): JTree {
            // Unlike the mock tree, the trace tree gets no message bus connection.
            val traceTree = TraceTree(DefaultMutableTreeNode(MockFolder("traces", "", true)))
            traceTree.addExpansionListener(traceExpansionMap)
            traceTree.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    // Only a left double click reacts here; single clicks and right clicks add
                    // nothing beyond the tree's default handling.
                    if (e?.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        val path = traceTree.getClosestPathForLocation(e.x, e.y)
                        val node = path?.lastPathComponent as? DefaultMutableTreeNode
                        (node?.userObject as? Mock)?.let {
                            // Trace dialogs use MockType.TRACE and pass an extra AtomicProperty
                            // that starts at false. Both callbacks only clear the selection, so
                            // nothing is saved from this tree.
                            MockDialog(project, it, MockType.TRACE,
                                {
                                    traceTree.clearSelection()
                                },
                                {
                                    traceTree.clearSelection()
                                },
                                AtomicProperty(false))
                                .show()
                        }
                    }
                }
            })

            return traceTree
        }

        fun getRootContent(): JPanel {
            contentPanel.layout = BorderLayout(0, 0)
            contentPanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

            val actManager = ActionManager.getInstance()
            // The cast throws ClassCastException if the registered action is not an ActionGroup.
            val group = actManager.getAction("com.altenex.flowix.jbplugin.toolWindow") as ActionGroup
            val toolbar =
                actManager.createActionToolbar("toolbar", group, true)
            // Setting the target component makes the toolbar actions take their data context from
            // this panel.
            toolbar.targetComponent = contentPanel
            contentPanel.add(toolbar.component, BorderLayout.PAGE_START)

            val tabbedPane = JTabbedPane()

            // Each tab holds its tree inside a scroll pane, so long trees scroll within the tab.
            tabbedPane.addTab("Mocks", JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(JScrollPane(mockTree), BorderLayout.CENTER)
            })

            tabbedPane.addTab("Traces", JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(JScrollPane(traceTree), BorderLayout.CENTER)
            })

            contentPanel.add(tabbedPane)

            return contentPanel
        }
    }
}
