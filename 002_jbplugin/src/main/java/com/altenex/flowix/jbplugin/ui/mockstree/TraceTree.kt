/*
 * Draws a trace tree where every mock gets the disabled-mock icon and every folder gets the plain
 * folder icon, whatever their state.
 */
package com.altenex.flowix.jbplugin.ui.mockstree

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.TreeObject
import com.altenex.flowix.jbplugin.ui.Icons
import javax.swing.Icon
import javax.swing.tree.DefaultMutableTreeNode

class TraceTree(root: DefaultMutableTreeNode) : PanelTree(root) {

    /**
     * The user object must be a TreeObject.
     */
    override fun renderIcon(userObject: Any?): Icon {
        return when (val node = userObject as TreeObject) {
            is Mock -> Icons.MOCK_DISABLED
            is MockFolder -> Icons.FOLDER
        }
    }
}
