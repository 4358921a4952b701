/*
 * Implements FileAccessor through the IntelliJ virtual file system, so reads and writes go through
 * editor documents rather than straight to disk. getContent refreshes the VFS before looking up a
 * file. createFile and writeContentToFile make their changes inside a write command on
 * ProjectContext.project. createDirs lets the interface's default create the directories, then
 * refreshes the VFS so later lookups can find them.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.ProjectContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths

class VirtualFileAccessor: FileAccessor {
    override fun getContent(path: Path): String {
        val file = path.toFile()
        // The refreshing lookup makes files created on disk outside the IDE visible. A missing
        // file makes error throw IllegalStateException.
        val found = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) ?: error("file not found: $file")
        val doc = FileDocumentManager.getInstance().getDocument(found)
        // Reading the Document returns the editor's unsaved text. A file without a document raises
        // an error here.
        return doc?.text ?: error("document not found $file")
    }

    override fun createFile(path: String, fileName: String): Path {
        // The write action runs in a lambda, so the result is captured in this outer var.
        var ret: Path? = null
        WriteCommandAction.runWriteCommandAction(ProjectContext.project) {
            val parent = LocalFileSystem.getInstance().findFileByPath(path)
                ?: error("path $path not found")

            ret = parent.createChildData(this, fileName).toNioPath()
        }

        return ret ?: Paths.get("")
    }

    override fun createDirs(fullPath: String): Path = super.createDirs(fullPath)
        .also {
            // findFileByPath in the other methods does not refresh, so new directories must be
            // registered here first.
            LocalFileSystem.getInstance().refreshAndFindFileByNioFile(it)
        }

    override fun removeDirsWithContent(path: String) {
        TODO("Not yet implemented")
    }

    override fun writeContentToFile(path: Path, content: String) {
        println(content)
        WriteCommandAction.runWriteCommandAction(ProjectContext.project) {
            val parent = LocalFileSystem.getInstance().findFileByPath(path.toString())
                ?: error("path $path not found")

            val document = FileDocumentManager.getInstance().getDocument(parent)

            // Setting the document text also updates open editors. Without a document, the content
            // is written as raw UTF-8 bytes.
            if (document != null) {
                document.setText(content)
            } else {
                parent.setBinaryContent(content.toByteArray(StandardCharsets.UTF_8))
            }
        }
    }
}
