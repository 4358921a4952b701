/*
 * Abstraction over file-system reads and writes; only directory creation has a default, which
 * builds every missing parent via Files.createDirectories.
 */
package com.pririvo.flowix.jbplugin.data.serialization

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

interface FileAccessor {
    fun getContent(path: Path): String
    fun createFile(path: String, fileName: String): Path
    fun createDirs(fullPath: String): Path = Files.createDirectories(Paths.get(fullPath))
    fun removeDirsWithContent(path: String)
    fun writeContentToFile(path: Path, content: String)
}
