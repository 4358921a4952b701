/*
 * Implements FileAccessor with java.nio Files calls. It reads and writes whole files as UTF-8
 * strings, creates a file inside a directory and deletes a directory tree.
 */
package com.altenex.flowix.jbplugin.data.serialization

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class NioFileAccessor : FileAccessor {

    override fun getContent(path: Path): String {
        return Files.readString(path)
    }

    override fun createFile(path: String, fileName: String): Path {
        // Throws FileAlreadyExistsException if the file already exists.
        return Files.createFile(Paths.get(path).resolve(fileName))
    }

    override fun writeContentToFile(path: Path, content: String) {
        Files.writeString(path, content)
    }

    override fun removeDirsWithContent(path: String) {
        val toDelete = Paths.get(path)
        // deepest entries first, so directories are empty when deleted
        Files.walk(toDelete).use { walk ->
            walk.sorted { p1, p2 -> -p1.compareTo(p2) }
                .forEach { Files.delete(it) }
        }
    }

}
