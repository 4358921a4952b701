// Stand-in for the IntelliJ Platform API (not the IDE's code): a project's modules. A stand-in project has none.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

interface Module

abstract class ModuleManager {
    abstract val modules: Array<Module>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = object : ModuleManager() {
            override val modules = emptyArray<Module>()
        }
    }
}
