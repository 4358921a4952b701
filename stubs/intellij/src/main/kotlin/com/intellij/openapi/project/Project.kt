// Stand-in for the IntelliJ Platform API (not the IDE's code): an open project.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.UserDataHolder

interface Project : ComponentManager, UserDataHolder, Disposable {
    val name: String
    val basePath: String?
}
