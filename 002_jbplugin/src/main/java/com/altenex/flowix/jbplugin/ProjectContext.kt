/*
 * Holds the one project that server events go to, and null drops them.
 */
package com.altenex.flowix.jbplugin

import com.intellij.openapi.project.Project

object ProjectContext {
    var project: Project? = null
}
