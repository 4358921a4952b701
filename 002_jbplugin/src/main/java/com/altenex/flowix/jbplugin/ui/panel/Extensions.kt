/*
 * Helpers for a Swing tree of mocks and mock folders: they convert between DefaultMutableTreeNode
 * trees and TreeElement trees, build popup menus from lambdas, remember which folders are
 * expanded, and detect clicks on a node's icon. Expansion state lives in a caller-owned map keyed
 * by path strings from asString. addExpansionListener writes that map as the user expands or
 * collapses nodes, and expandTreeNodes reads it back after the tree has been rebuilt.
 */
package com.altenex.flowix.jbplugin.ui.panel

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.TreeObject
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.getTreePath
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseEvent
import java.util.Enumeration
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

/**
 * Recursive. Every node's userObject must be a TreeObject, or the cast throws ClassCastException.
 */
fun DefaultMutableTreeNode.toTreeElement(): TreeElement =
    TreeElement(
        treeObject = userObject as TreeObject,
        children = toTreeElements(children()),
    )

/**
 * Children are added in the order the element's children collection iterates.
 */
fun TreeElement.toTreeNode(): DefaultMutableTreeNode {
    val node = DefaultMutableTreeNode(treeObject)
    children.forEach {
        node.add(it.toTreeNode())
    }
    return node
}

/**
 * Opens the popup at the mouse position, with speed search over the actions.
 */
fun showPopup(e: MouseEvent, dataContext: DataContext, vararg actions: AnAction) {
    JBPopupFactory
        .getInstance()
        .createActionGroupPopup(
            null,
            DefaultActionGroup(*actions),
            dataContext,
            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
            true
        )
        .show(RelativePoint(e))
}

/**
 * Wraps a lambda as an action that ignores its event.
 */
fun action(text: String, action: () -> Unit): AnAction {
    return object : AnAction(text) {
        override fun actionPerformed(e: AnActionEvent) {
            action()
        }
    }
}

/**
 * Children are sorted by TreeElement.COMPARATOR, and siblings that compare equal collapse into
 * one.
 */
private fun toTreeElements(children: Enumeration<TreeNode>): MutableSet<TreeElement> =
    children.asSequence().map {
        (it as DefaultMutableTreeNode).toTreeElement()
    }.toSortedSet(TreeElement.COMPARATOR)

fun JTree.addExpansionListener(stateHolder: MutableMap<String, Boolean>) =
    addTreeExpansionListener(object : TreeExpansionListener {
        override fun treeExpanded(event: TreeExpansionEvent) {
            stateHolder[event.path.asString()] = true
        }

        override fun treeCollapsed(event: TreeExpansionEvent) {
            stateHolder[event.path.asString()] = false
        }
    })

/**
 * Mocks contribute their id and folders their name. For example, root folder "root", then folder
 * "a", then mock 5 gives "root/a/5". Same-named sibling folders share one key.
 */
fun TreePath.asString() = path.map { it as DefaultMutableTreeNode }.joinToString("/") {
    val treeObject = it.userObject as TreeObject
    when (treeObject) {
        is Mock -> treeObject.id.toString()
        is MockFolder -> treeObject.name
    }
}

/**
 * Recursion only continues through MockFolder nodes. Parents expand before their children are
 * visited.
 */
fun DefaultMutableTreeNode.expandTreeNodes(tree: JTree, stateHolder: Map<String, Boolean>) {
    if (userObject is MockFolder) {
        val model = tree.model
        val treePath = model.getTreePath(userObject)
        if (stateHolder[treePath?.asString()] == true)
            tree.expandPath(treePath)
        children().toList().map { it as DefaultMutableTreeNode }.forEach {
            it.expandTreeNodes(tree, stateHolder)
        }
    }
}

fun Any.castToMutableTreeNode(): DefaultMutableTreeNode = this as DefaultMutableTreeNode

fun TreeModel.castToMutable(): DefaultTreeModel = this as DefaultTreeModel

fun JTree.clickOnIcon(
    e: MouseEvent,
    node: DefaultMutableTreeNode,
    path: TreePath
): Boolean {
    // Returns false when the path has no laid-out bounds.
    val bounds = getPathBounds(path) ?: return false

    // Renders the node unselected and unfocused only to read its icon.
    val rendererComponent = cellRenderer.getTreeCellRendererComponent(
        this,
        node,
        false,
        isExpanded(path),
        model.isLeaf(node),
        getRowForPath(path),
        false
    )

    if (rendererComponent is JLabel) {
        return rendererComponent.icon?.let {
            val iconWidth = it.iconWidth
            val iconHeight = it.iconHeight
            // The icon is assumed to sit at the row's left edge, centred vertically. For example,
            // y=20, height=24 and a 16px icon give iconY=24, so a click hits for y from 24 to 40
            // inclusive.
            val iconY = bounds.y + (bounds.height - iconHeight) / 2
            val iconX = bounds.x
            e.x in iconX..iconX + iconWidth && e.y in iconY..iconY + iconHeight
        } ?: false
    } else {
        return false
    }
}
