/*
 * Builds an IDE tool window with a toolbar and two tabs, each showing a tree: mocks and traces.
 * FlowixWindow listens on the project message bus and on file-system changes. For each reload it
 * turns the current Swing nodes into a TreeElement tree, lets FlowixService fill it in, and turns
 * the result back into nodes that replace the model root. Mouse listeners on the mock tree give
 * context menus, edit dialogs and a state toggle. ProjectContext.project is set and every
 * subscription is registered before flowixService.initialize() runs.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.ProjectContext
import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.data.MockFolder
import com.pririvo.flowix.jbplugin.data.MockType
import com.pririvo.flowix.jbplugin.data.TreeObject
import com.pririvo.flowix.jbplugin.listeners.MockFilesReloadEvent
import com.pririvo.flowix.jbplugin.listeners.MockTreeClearingEvent
import com.pririvo.flowix.jbplugin.listeners.MockTreeRefreshingEvent
import com.pririvo.flowix.jbplugin.listeners.StringMessageEvent
import com.pririvo.flowix.jbplugin.listeners.Topics
import com.pririvo.flowix.jbplugin.listeners.TraceFilesReloadEvent
import com.pririvo.flowix.jbplugin.listeners.TraceTreeRefreshingEvent
import com.pririvo.flowix.jbplugin.services.FlowixService
import com.pririvo.flowix.jbplugin.submitEvent
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.content.ContentFactory
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ide.DataManager
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Enumeration
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

/**
 * The IDE calls this factory to fill the tool window; each call to createToolWindowContent builds
 * one independent FlowixWindow.
 */
class FlowixToolWindowFactory : ToolWindowFactory {

    /**
     * The window's root panel is wrapped in a content with no display name; the false argument
     * marks it as not lockable.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val flowixWindow = FlowixWindow(toolWindow, project)
        val content = ContentFactory.getInstance().createContent(flowixWindow.getRootContent(), null, false)
        toolWindow.contentManager.addContent(content)
    }

    /**
     * The window is offered for every project, with no check on project contents.
     */
    override fun shouldBeAvailable(project: Project) = true

    /**
     * Owns both trees, routes message-bus events into FlowixService and back into the tree models,
     * and builds the panel the factory shows.
     */
    class FlowixWindow(toolWindow: ToolWindow, val project: Project) {

        private val flowixService = project.service<FlowixService>()
        /**
         * Left empty until getRootContent fills it with the toolbar and the tab pane.
         */
        private val contentPanel: JPanel = JPanel()

        /**
         * Both trees are built while properties initialize, after flowixService is already
         * assigned; their listeners read fields such as mockTree only when clicked, after
         * construction has finished.
         */
        private val traceTree: JTree = getTraceTree()
        private val mockTree: JTree = getMockTree()

        /**
         * These getters read the model's current root on every access, so after setRoot they point
         * at the new root; the casts require a DefaultTreeModel whose root is a
         * DefaultMutableTreeNode.
         */
        private val traces
            get() = (traceTree.model as DefaultTreeModel).root as DefaultMutableTreeNode
        private val mocks
            get() = (mockTree.model as DefaultTreeModel).root as DefaultMutableTreeNode

        private val logger = Logger.getInstance(FlowixWindow::class.java)

        init {
            ProjectContext.project = project
            // This single connection carries every subscription below.
            val connection = project.messageBus.connect()
            // A reload rebuilds the whole tree: current nodes become a TreeElement snapshot,
            // loadTraces updates that snapshot, and fresh nodes replace the root. Node objects
            // held from before the reload no longer belong to the tree.
            connection.subscribe(Topics.TRACE_FILES_RELOAD_EVENT, TraceFilesReloadEvent {
                val treeElement = traces.toTreeElement()
                flowixService.loadTraces(treeElement)
                val tracesNode = treeElement.toTreeNode()
                (traceTree.model as DefaultTreeModel).setRoot(tracesNode)
                logger.debug("event: TRACE_FILES_RELOAD_EVENT")
            })
            connection.subscribe(Topics.MOCK_FILES_RELOAD_EVENT, MockFilesReloadEvent {
                val treeElement = mocks.toTreeElement()
                flowixService.loadMocks(treeElement)
                val mocksNode = treeElement.toTreeNode()
                (mockTree.model as DefaultTreeModel).setRoot(mocksNode)
                logger.debug("event: MOCK_FILES_RELOAD_EVENT")
            })
            // A refresh keeps the existing nodes and only tells the view to re-read them. Code
            // that changes nodes directly (add, removeFromParent) relies on it, because those
            // calls do not notify the model.
            connection.subscribe(Topics.TRACE_TREE_REFRESHING_EVENT, TraceTreeRefreshingEvent {
                (traceTree.model as DefaultTreeModel).reload()
                logger.debug("event: TRACE_TREE_REFRESHING_EVENT")
            })
            connection.subscribe(Topics.MOCK_TREE_REFRESHING_EVENT, MockTreeRefreshingEvent {
                (mockTree.model as DefaultTreeModel).reload()
                logger.debug("event: MOCK_TREE_REFRESHING_EVENT")
            })
            // Only the root's children are removed; the root node itself stays, so the mocks
            // getter still works afterwards.
            connection.subscribe(Topics.MOCK_TREE_CLEARING_EVENT, MockTreeClearingEvent {
                mocks.removeAllChildren()
                (mockTree.model as DefaultTreeModel).reload()
                logger.debug("event: MOCK_TREE_CLEARING_EVENT")
            })
            // For every event in a batch, both trees are snapshotted, passed to the service's
            // IfRequired loaders and rebuilt, so a batch of three events rebuilds each tree three
            // times.
            connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
                override fun after(events: List<VFileEvent>) {
                    for (fileEvent in events) {
                        val mockFolder = mocks.toTreeElement()
                        flowixService.loadMocksIfRequired(fileEvent.path, mockFolder)
                        (mockTree.model as DefaultTreeModel).setRoot(mockFolder.toTreeNode())
                        // For a move, the trace check gets the path before the move, while the
                        // mock check above uses fileEvent.path.
                        val path = if (fileEvent is VFileMoveEvent) fileEvent.oldPath else fileEvent.path
                        val traceFolder = traces.toTreeElement()
                        flowixService.loadTracesIfRequired(path, traceFolder)
                        (traceTree.model as DefaultTreeModel).setRoot(traceFolder.toTreeNode())
                        logger.debug("event: VFS_CHANGES ${fileEvent.path}")
                    }
                }
            })
            // The message and a snapshot of the mock tree go to the service; this handler does not
            // replace the tree root.
            connection.subscribe(Topics.UPDATE_LOADED_LIST_EVENT, StringMessageEvent { message ->
                flowixService.updateLoadedMocks(message, mocks.toTreeElement())
                logger.debug("event: UPDATE_CORRUPTED_LIST_EVENT")
            })
            // Runs after every subscription above, so events published during initialization find
            // handlers already registered.
            flowixService.initialize()
        }

        /**
         * Recursive conversion from Swing nodes to TreeElement. Every userObject in the subtree
         * must be a TreeObject, or the cast throws.
         */
        private fun DefaultMutableTreeNode.toTreeElement() =
            TreeElement(
                userObject as TreeObject,
                children().toTreeElements()
            )

        /**
         * Creates new DefaultMutableTreeNode instances for the whole subtree and reuses no
         * existing node. Each node keeps the same treeObject reference as its element.
         */
        private fun TreeElement.toTreeNode(): DefaultMutableTreeNode {
            val node = DefaultMutableTreeNode(treeObject)
            for (child in children) {
                node.add(child.toTreeNode())
            }
            return node
        }

        /**
         * The root is a MockFolder shown as "mocks". MockTree gets its own message-bus connection,
         * separate from the one in init.
         */
        private fun getMockTree(): JTree {
            val tree = MockTree(project.messageBus.connect(), DefaultMutableTreeNode(MockFolder("mocks", "", true)))
            tree.addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent?) {
                    // Context menus stay disabled until the service reports ready.
                    if (!flowixService.ready) return
                    if (SwingUtilities.isRightMouseButton(e!!)) {
                        // getClosestPathForLocation returns the nearest row, so a right-click in
                        // blank space below the rows is left without a menu.
                        val path = tree.getClosestPathForLocation(e.x, e.y) ?: return
                        // Example: with 20-pixel rows, a three-row tree ends at y=60; a press at
                        // y=75 still gets the third row as closest path, but 75 >= 60, so no menu
                        // appears.
                        if (e.y >= tree.getPathBounds(path).maxY) return
                        val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
                        val userObject = node.userObject ?: return
                        // A Mock node gets only a Remove menu. Any other node, the root included,
                        // gets Add Folder and Add Mock.
                        if (userObject is Mock) {
                            val dataContext = DataManager.getInstance().getDataContext(tree)
                            val actions = arrayOf(
                                object : AnAction("Remove") {
                                    override fun actionPerformed(e: AnActionEvent) {
                                        // The mock is deleted through the service, and the node is
                                        // detached directly; the refresh event then makes the view
                                        // drop it.
                                        flowixService.deleteMock(userObject)
                                        node.removeFromParent()
                                        submitEvent(project, Topics.MOCK_TREE_REFRESHING_EVENT)
                                    }
                                }
                            )
                            val popup = JBPopupFactory.getInstance().createActionGroupPopup(
                                null,
                                DefaultActionGroup(*actions),
                                dataContext,
                                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                true
                            )
                            popup.show(RelativePoint(e))
                        } else {
                            // Joins the toString of each node from the root down to this node with
                            // "/", so the result always begins with the root node's text.
                            val nodePath = node.path.joinToString("/") { it.toString() }
                            val dataContext = DataManager.getInstance().getDataContext(tree)
                            val actions = arrayOf(
                                object : AnAction("Add Folder") {
                                    override fun actionPerformed(e: AnActionEvent) {
                                        // The callback receives the entered name, creates the
                                        // folder under nodePath/name through the service, and
                                        // appends a matching MockFolder node. node.add alone does
                                        // not notify the model; the refresh event below reloads
                                        // the view.
                                        val dialog = FileNameDialog(project) { name ->
                                            flowixService.newFolder("$nodePath/$name")
                                            node.add(
                                                DefaultMutableTreeNode(
                                                    MockFolder(
                                                        name,
                                                        "$nodePath/$name",
                                                        true
                                                    )
                                                )
                                            )
                                        }
                                        dialog.show()
                                        submitEvent(project, Topics.MOCK_TREE_REFRESHING_EVENT)
                                    }
                                },
                                object : AnAction("Add Mock") {
                                    override fun actionPerformed(e: AnActionEvent) {
                                        // The new mock is added to the tree and displayed before
                                        // the dialog opens, so it stays in the tree even if the
                                        // dialog ends through the second callback, which only
                                        // clears the selection. Only the first callback saves it.
                                        val mock = flowixService.newMock(nodePath)
                                        node.add(DefaultMutableTreeNode(mock))
                                        submitEvent(project, Topics.MOCK_TREE_REFRESHING_EVENT)
                                        val dialog = MockDialog(
                                            project,
                                            mock,
                                            MockType.MOCK,
                                            {
                                                flowixService.saveMock(mock)
                                                tree.clearSelection()
                                            },
                                            {
                                                tree.clearSelection()
                                            },
                                        )
                                        dialog.show()
                                    }
                                }
                            )
                            val popup = JBPopupFactory.getInstance().createActionGroupPopup(
                                null,
                                DefaultActionGroup(*actions),
                                dataContext,
                                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                true
                            )
                            popup.show(RelativePoint(e))
                        }
                    }
                }

                // A double left click on a Mock opens its editor. The first callback saves the
                // mock and the second only clears the selection.
                override fun mouseClicked(e: MouseEvent?) {
                    if (e == null) return
                    if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        val path = tree.getClosestPathForLocation(e.x, e.y) ?: return
                        val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
                        val userObject = node.userObject ?: return
                        if (userObject is Mock) {
                            val dialog = MockDialog(project, userObject, MockType.MOCK, {
                                flowixService.saveMock(userObject)
                                tree.clearSelection()
                            }, {
                                tree.clearSelection()
                            })
                            dialog.show()
                        }
                    } else if (e.clickCount == 1 && SwingUtilities.isLeftMouseButton(e)) {
                        val path = tree.getClosestPathForLocation(e.x, e.y) ?: return
                        val node = path.lastPathComponent as DefaultMutableTreeNode
                        if (node.userObject !is Mock
                            && (node.userObject !is MockFolder || node == mockTree.model.root)
                        ) return
                        if (inIconArea(tree, e, node, path)) {
                            // switchState works on a snapshot of this subtree. The rebuilt subtree
                            // then replaces the old node at the same index, so sibling order is
                            // kept.
                            val treeElement = node.toTreeElement()
                            flowixService.switchState(treeElement)
                            val treeNode = treeElement.toTreeNode()
                            val model = tree.model as DefaultTreeModel
                            // The root is excluded above, so a node that reaches this point has a
                            // parent.
                            val parent = node.parent as DefaultMutableTreeNode
                            val index = parent.getIndex(node)
                            // parent.remove bypasses the model. insertNodeInto notifies the
                            // insertion, and reload(parent) then re-reads the whole parent subtree
                            // so the removal is shown too.
                            parent.remove(index)
                            model.insertNodeInto(
                                treeNode,
                                parent,
                                index
                            )
                            model.reload(parent)
                        }
                    }
                }
            })
            ToolTipManager.sharedInstance().registerComponent(tree)
            return tree
        }

        /**
         * The trace tree has a root MockFolder shown as "traces". Only a double click is handled:
         * it opens a TRACE dialog whose two callbacks only clear the selection, so nothing is
         * saved from here.
         */
        private fun getTraceTree(): JTree {
            val tree = TraceTree(DefaultMutableTreeNode(MockFolder("traces", "", true)))
            tree.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    if (e == null) return
                    if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        val path = tree.getClosestPathForLocation(e.x, e.y) ?: return
                        val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
                        val userObject = node.userObject ?: return
                        if (userObject is Mock) {
                            val dialog = MockDialog(project, userObject, MockType.TRACE, {
                                tree.clearSelection()
                            }, {
                                tree.clearSelection()
                            }, AtomicProperty(false))
                            dialog.show()
                        }
                    }
                }
            })
            return tree
        }

        /**
         * Converts each child, recursing into its children, so the recursion goes as deep as the
         * tree. Every child must be a DefaultMutableTreeNode.
         */
        private fun Enumeration<TreeNode>.toTreeElements(): MutableList<TreeElement> =
            iterator()
                .asSequence()
                .map { it as DefaultMutableTreeNode }
                .map { TreeElement(it.userObject as TreeObject, it.children().toTreeElements()) }
                .toMutableList()

        /**
         * Each call adds another toolbar and tab pane to the same panel; createToolWindowContent
         * calls it once per window.
         */
        fun getRootContent(): JPanel {
            contentPanel.layout = BorderLayout(0, 0)
            contentPanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

            val actManager = ActionManager.getInstance()
            // The toolbar is built from the action registered under this id. The cast throws if no
            // ActionGroup is registered under it.
            val action = actManager.getAction("com.pririvo.flowix.jbplugin.toolWindow")
            val toolbar = actManager.createActionToolbar("toolbar", action as ActionGroup, true)
            // With the target component set, toolbar actions take their data context from this
            // panel.
            toolbar.targetComponent = contentPanel
            contentPanel.add(toolbar.component, BorderLayout.PAGE_START)
            // The Mocks tab comes first and the Traces tab second. Each tab holds its tree inside
            // a scroll pane.
            val tabbedPane = JTabbedPane()
            val mocksPanel = JPanel()
            mocksPanel.layout = BoxLayout(mocksPanel, BoxLayout.Y_AXIS)
            mocksPanel.add(JScrollPane(mockTree), BorderLayout.CENTER)
            tabbedPane.addTab("Mocks", mocksPanel)
            val tracesPanel = JPanel()
            tracesPanel.layout = BoxLayout(tracesPanel, BoxLayout.Y_AXIS)
            tracesPanel.add(JScrollPane(traceTree), BorderLayout.CENTER)
            tabbedPane.addTab("Traces", tracesPanel)
            // With no constraint given, BorderLayout places the tab pane in CENTER, below the
            // toolbar at PAGE_START.
            contentPanel.add(tabbedPane)
            return contentPanel
        }
    }
}
