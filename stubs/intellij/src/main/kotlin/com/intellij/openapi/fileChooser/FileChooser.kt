// Stand-in for the IntelliJ Platform API (not the IDE's code): choosing a file, here with Swing's file chooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * chooseJars, chooseJarsAsFiles, chooseJarContents and chooseMultiple are accepted but ignored, so
 * one file or folder is chosen in Swing's dialog; the platform honours them.
 */
open class FileChooserDescriptor(
    val chooseFiles: Boolean,
    val chooseFolders: Boolean,
    chooseJars: Boolean,
    chooseJarsAsFiles: Boolean,
    chooseJarContents: Boolean,
    chooseMultiple: Boolean,
) {
    var title: String? = null
    internal var filter: FileNameExtensionFilter? = null

    fun withExtensionFilter(extension: String) = withExtensionFilter(extension.uppercase(), extension)

    fun withExtensionFilter(description: String, vararg extensions: String): FileChooserDescriptor {
        filter = FileNameExtensionFilter(description, *extensions)
        return this
    }
}

object FileChooser {
    @JvmStatic
    fun chooseFile(
        descriptor: FileChooserDescriptor,
        project: Project?,
        parent: Component?,
        toSelect: VirtualFile?,
        callback: Consumer<in VirtualFile>
    ) {
        val chooser = JFileChooser(toSelect?.let { if (it.isDirectory) File(it.path) else File(it.path).parentFile })
        chooser.dialogTitle = descriptor.title
        toSelect?.let { chooser.selectedFile = File(it.path) }
        chooser.fileSelectionMode = when {
            descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
            descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
            else -> JFileChooser.FILES_ONLY
        }
        descriptor.filter?.let { chooser.fileFilter = it }
        val owner = parent ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            LocalFileSystem.getInstance().refreshAndFindFileByIoFile(chooser.selectedFile)?.let(callback::consume)
        }
    }
}
