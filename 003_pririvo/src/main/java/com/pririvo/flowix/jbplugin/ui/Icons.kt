/*
 * Shared icon constants, created once in the companion object. The SVG paths are looked up on the
 * classpath through IconLoader, using the companion's class. The folder icon comes from the
 * platform's AllIcons.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

class Icons {

    companion object {
        val OPEN: Icon = IconLoader.getIcon("/expui/general/open.svg", javaClass)
        val EDIT: Icon = IconLoader.getIcon("/expui/general/edit.svg", javaClass)
        val MOCK_ON_FLY: Icon = IconLoader.getIcon("/icons/m.svg", javaClass)
        val MOCK_CORRUPTED: Icon = IconLoader.getIcon("/icons/m_err.svg", javaClass)
        val MOCK_DISABLED: Icon = IconLoader.getIcon("/icons/trace.svg", javaClass)

        val FOLDER: Icon = AllIcons.Nodes.Folder
        val FOLDER_SHADOWED: Icon = IconLoader.getIcon("/icons/folder_shadowed.svg", javaClass)
    }
}
