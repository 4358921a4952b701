/*
 * Icons load once, when the object is initialised, from classpath resources resolved relative to
 * the Icons class. FOLDER reuses the platform's built-in folder icon instead of a resource.
 * Several mock states share these icons, and MOCK_DISABLED uses the trace image.
 */
package com.altenex.flowix.jbplugin.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object Icons {
    val OPEN: Icon = IconLoader.getIcon("/expui/general/open.svg", Icons.javaClass)
    val EDIT: Icon = IconLoader.getIcon("/expui/general/edit.svg", Icons.javaClass)
    val MOCK_ON_FLY: Icon = IconLoader.getIcon("/icons/m.svg", Icons.javaClass)
    val MOCK_CORRUPTED: Icon = IconLoader.getIcon("/icons/m_err.svg", Icons.javaClass)
    val MOCK_DISABLED: Icon = IconLoader.getIcon("/icons/trace.svg", Icons.javaClass)
    val FOLDER: Icon = AllIcons.Nodes.Folder
    val FOLDER_SHADOWED: Icon = IconLoader.getIcon("/icons/folder_shadowed.svg", Icons.javaClass)
    val GENERATE: Icon = IconLoader.getIcon("/icons/addFile.svg", Icons.javaClass)
}
