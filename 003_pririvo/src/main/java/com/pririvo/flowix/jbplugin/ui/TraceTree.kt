/*
 * Tree with fixed icons: every mock shows the disabled-mock icon and every folder shows the plain
 * folder icon, whatever their state.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.data.MockFolder
import com.pririvo.flowix.jbplugin.data.TreeObject
import javax.swing.Icon
import javax.swing.tree.DefaultMutableTreeNode

class TraceTree(root: DefaultMutableTreeNode) : PanelTree(root) {
    override fun renderIcon(userObject: Any?): Icon {
        // A null or non-TreeObject user object makes this cast throw.
        return when (userObject as TreeObject) {
            is Mock -> Icons.MOCK_DISABLED
            is MockFolder -> Icons.FOLDER
        }
    }
}
