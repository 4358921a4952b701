/*
 * Gives subclass trees a shared cell renderer that keeps the default label but replaces the icon
 * with one that renderIcon picks from the node's user object.
 */
package com.altenex.flowix.jbplugin.ui.mockstree

import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeCellRenderer

abstract class PanelTree(root: DefaultMutableTreeNode) : Tree(root) {

    override fun getCellRenderer(): TreeCellRenderer = object : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree,
            value: Any,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean
        ): Component {
            // With both colours null on unselected rows the renderer paints no fill, so the tree
            // background shows through.
            if (!selected) {
                backgroundNonSelectionColor = null
                background = null
            }

            val component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
            val userObject = (value as? DefaultMutableTreeNode)?.userObject

            // Set after the superclass call so it replaces the leaf or folder icon chosen there;
            // userObject is null when value is not a DefaultMutableTreeNode.
            icon = renderIcon(userObject)
            return component!!
        }
    }

    abstract fun renderIcon(userObject: Any?): Icon
}
