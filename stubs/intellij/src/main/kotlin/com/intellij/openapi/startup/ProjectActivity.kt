// Stand-in for the IntelliJ Platform API (not the IDE's code): work run once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
