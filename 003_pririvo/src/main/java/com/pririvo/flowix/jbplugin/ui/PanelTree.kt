/*
 * Base Swing tree whose cell renderer keeps the default label drawing but takes each node's icon
 * from the subclass's renderIcon. The renderer unwraps DefaultMutableTreeNode values and passes on
 * their user object, or null for any other value type, so each subclass decides what a missing
 * object means.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeCellRenderer

abstract class PanelTree(root: DefaultMutableTreeNode) : Tree(root) {
    /**
     * Each call builds a fresh renderer object.
     */
    override fun getCellRenderer(): TreeCellRenderer {
        return object : DefaultTreeCellRenderer() {
            override fun getTreeCellRendererComponent(
                tree: JTree,
                value: Any,
                selected: Boolean,
                expanded: Boolean,
                leaf: Boolean,
                row: Int,
                hasFocus: Boolean
            ): Component {
                // Clearing these colors lets unselected rows show the tree's own background
                // instead of a fixed fill.
                if (!selected) {
                    backgroundNonSelectionColor = null
                    background = null
                }

                val component = super.getTreeCellRendererComponent(
                    tree,
                    value,
                    selected,
                    expanded,
                    leaf,
                    row,
                    hasFocus
                )

                val userObject = (value as? DefaultMutableTreeNode)?.userObject
                // The icon is set after the super call so that it replaces the default leaf or
                // folder icon chosen there.
                icon = renderIcon(userObject)
                return component
            }
        }
    }

    abstract fun renderIcon(userObject: Any?): Icon
}
