// Stand-in for the IntelliJ Platform API (not the IDE's code): a module's roots. Stand-in projects have no modules, so
// nothing reaches this.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

interface ContentEntry {
    val file: VirtualFile?
    fun addExcludeFolder(file: VirtualFile)
}

interface ModifiableRootModel {
    val contentEntries: Array<ContentEntry>
    fun commit()
    fun dispose()
}

abstract class ModuleRootManager {
    abstract val modifiableModel: ModifiableRootModel

    companion object {
        @JvmStatic
        fun getInstance(module: Module): ModuleRootManager = error("A stand-in project has no modules: $module")
    }
}
