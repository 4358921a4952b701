// Stand-in for the IntelliJ Platform API (not the IDE's code): the documents of files and the editors that show them.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import standin.StandInApplication
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.WindowConstants
import javax.swing.text.PlainDocument

/** A file's text; the stand-in saves a document to disk as soon as it is set, and when its editor window loses focus. */
internal class DocumentImpl(val file: VirtualFile) : Document {
    val swing = PlainDocument()

    init {
        reload()
    }

    override val text: String get() = swing.getText(0, swing.length)

    override fun setText(text: CharSequence) {
        replace(text.toString())
        save()
    }

    fun save() {
        // Text goes through the JVM's default charset both ways, whereas the platform decodes and
        // encodes with each file's own charset.
        if (String(file.contentsToByteArray()) != text) file.setBinaryContent(text.toByteArray())
    }

    fun reload() = replace(String(file.contentsToByteArray()))

    private fun replace(text: String) {
        swing.remove(0, swing.length)
        swing.insertString(0, text, null)
    }
}

/** Keeps one document per file; a document whose file changed on disk is read again. */
abstract class FileDocumentManager {
    abstract fun getDocument(file: VirtualFile): Document?
    abstract fun getCachedDocument(file: VirtualFile): Document?
    abstract fun reloadFromDisk(document: Document)

    companion object {
        private val instance = object : FileDocumentManager() {
            private val documents = HashMap<String, DocumentImpl>()

            init {
                StandInApplication.messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
                    override fun after(events: MutableList<out VFileEvent>) = events.filterIsInstance<VFileContentChangeEvent>()
                        .forEach { e -> synchronized(documents) { documents[e.path] }?.takeIf { it.text != String(it.file.contentsToByteArray()) }?.reload() }
                })
            }

            // Only directories give null here; the platform also gives null for binary files and
            // for files too large to load.
            override fun getDocument(file: VirtualFile) =
                if (file.isDirectory) null else synchronized(documents) { documents.getOrPut(file.path) { DocumentImpl(file) } }

            override fun getCachedDocument(file: VirtualFile) = synchronized(documents) { documents[file.path] }

            override fun reloadFromDisk(document: Document) = (document as DocumentImpl).reload()
        }

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

interface FileEditor

/** Each open file gets a window of its own holding a plain text editor of its document. */
abstract class FileEditorManager {
    abstract fun openFile(file: VirtualFile): List<FileEditor>
    abstract fun closeFile(file: VirtualFile)
    abstract val selectedTextEditor: Editor?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

internal class FileEditorManagerImpl(private val project: Project) : FileEditorManager() {
    private val open = LinkedHashMap<VirtualFile, TextEditor>()

    /**
     * This is the editor of the most recently opened file, not the focused one; the platform gives
     * the editor that has focus in the selected tab.
     */
    override val selectedTextEditor: Editor? get() = open.values.lastOrNull()

    override fun openFile(file: VirtualFile): List<FileEditor> {
        val editor = open.remove(file) ?: TextEditor(FileDocumentManager.getInstance().getDocument(file) as DocumentImpl)
        open[file] = editor
        editor.frame.isVisible = true
        editor.frame.toFront()
        return listOf(editor)
    }

    override fun closeFile(file: VirtualFile) {
        open.remove(file)?.frame?.dispose()
    }

    private inner class TextEditor(private val document: DocumentImpl) : Editor, FileEditor, CaretModel, ScrollingModel {
        val area = JTextArea(document.swing, null, 30, 90)
        val frame = JFrame("${document.file.name} - ${project.name}")
        override val caretModel = this
        override val scrollingModel = this

        init {
            frame.add(JScrollPane(area))
            frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowDeactivated(e: WindowEvent) = document.save()
                override fun windowClosed(e: WindowEvent) {
                    document.save()
                    open.remove(document.file)
                }
            })
            frame.pack()
        }

        override fun moveToOffset(offset: Int) {
            area.caretPosition = offset
        }

        override fun scrollToCaret(scrollType: ScrollType) {
            val at = area.modelToView2D(area.caretPosition)?.bounds ?: return
            val height = area.visibleRect.height
            area.scrollRectToVisible(Rectangle(at.x, maxOf(0, at.y - height / 2), 1, height))
        }
    }
}
