// Stand-in for the IntelliJ Platform API (not the IDE's code): the platform's tree component, a plain JTree here.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

open class Tree(root: TreeNode) : JTree(DefaultTreeModel(root))
