// Stand-in for the IntelliJ Platform API (not the IDE's code): the virtual file system, here the local file system itself.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import standin.StandInApplication
import java.io.File
import java.io.IOException
import java.nio.file.Path

/** A file or folder on disk, named by its absolute normalized path. */
class VirtualFile internal constructor(private val file: File) {
    val path: String = file.path
    val name: String get() = file.name
    /**
     * A root folder throws here, whereas IntelliJ's getParent returns null.
     */
    val parent: VirtualFile get() = VirtualFile(file.parentFile ?: error("$path has no parent"))
    val isDirectory: Boolean get() = file.isDirectory

    fun toNioPath(): Path = file.toPath()

    fun contentsToByteArray(): ByteArray = file.readBytes()

    /**
     * The asynchronous flag is ignored, so the disk is scanned before this returns; IntelliJ
     * refreshes in the background when asked to.
     */
    fun refresh(asynchronous: Boolean, recursive: Boolean) = LocalFileSystemImpl.refresh(file, recursive)

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        val child = File(file, name)
        if (!child.createNewFile()) throw IOException("File already exists: $child")
        refresh(false, false)
        return VirtualFile(child)
    }

    fun setBinaryContent(content: ByteArray) {
        file.writeBytes(content)
        refresh(false, false)
    }

    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "file://$path"
}

abstract class LocalFileSystem {
    abstract fun findFileByPath(path: String): VirtualFile?

    fun refreshAndFindFileByPath(path: String): VirtualFile? {
        LocalFileSystemImpl.refresh(File(path).absoluteFile.normalize(), false)
        return findFileByPath(path)
    }

    fun refreshAndFindFileByIoFile(file: File) = refreshAndFindFileByPath(file.path)

    fun refreshAndFindFileByNioFile(file: Path) = refreshAndFindFileByPath(file.toString())

    companion object {
        @JvmStatic
        fun getInstance(): LocalFileSystem = LocalFileSystemImpl
    }
}

/**
 * Remembers each file it has handed out, with everything below it, by last change and size. A refresh compares a file
 * (and its children, or its whole tree when recursive) with that record and publishes the differences on VFS_CHANGES.
 */
internal object LocalFileSystemImpl : LocalFileSystem() {
    private val known = HashMap<String, Long>()

    private fun stamp(f: File) = if (f.isDirectory) -1L else f.lastModified() * 31 + f.length()

    private fun remember(f: File) {
        f.walkTopDown().forEach { known[it.path] = stamp(it) }
    }

    override fun findFileByPath(path: String): VirtualFile? {
        val f = File(path).absoluteFile.normalize()
        if (!f.exists()) return null
        synchronized(known) { if (f.path !in known) remember(f) }
        return VirtualFile(f)
    }

    fun refresh(f: File, recursive: Boolean) {
        val events = mutableListOf<VFileEvent>()
        synchronized(known) {
            val parentKnown = f.parentFile?.path in known
            if (f.path !in known && !parentKnown) return
            val depth = if (recursive) Int.MAX_VALUE else 1
            val onDisk = if (f.exists()) f.walkTopDown().maxDepth(depth).associate { it.path to stamp(it) } else emptyMap()
            val prefix = f.path + File.separator
            val before = known.filterKeys { it == f.path || it.startsWith(prefix) && (recursive || !it.removePrefix(prefix).contains(File.separator)) }
            onDisk.forEach { (p, s) ->
                when (before[p]) {
                    null -> events += VFileCreateEvent(p)
                    s -> {}
                    else -> events += VFileContentChangeEvent(p)
                }
                known[p] = s
            }
            (before.keys - onDisk.keys).forEach { p ->
                events += VFileDeleteEvent(p)
                known.keys.removeIf { it == p || it.startsWith(p + File.separator) }
            }
            onDisk.keys.filter { it !in before && File(it).isDirectory }.forEach { remember(File(it)) }
        }
        if (events.isNotEmpty()) {
            StandInApplication.onEdt { StandInApplication.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events) }
        }
    }
}

abstract class VirtualFileManager {
    abstract fun findFileByUrl(url: String): VirtualFile?
    abstract fun refreshAndFindFileByNioPath(path: Path): VirtualFile?

    companion object {
        @JvmField
        val VFS_CHANGES: Topic<BulkFileListener> = Topic.create("Bulk file change", BulkFileListener::class.java)

        @JvmStatic
        fun getInstance(): VirtualFileManager = object : VirtualFileManager() {
            override fun findFileByUrl(url: String) =
                if (url.startsWith("file://")) LocalFileSystemImpl.findFileByPath(url.removePrefix("file://")) else null

            override fun refreshAndFindFileByNioPath(path: Path) = LocalFileSystemImpl.refreshAndFindFileByNioFile(path)
        }
    }
}
