// Stand-in for the IntelliJ Platform API (not the IDE's code): changes made as one undoable command.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import standin.StandInApplication

abstract class WriteCommandAction {
    companion object {
        /** Runs on the event thread, waiting for it; the stand-in keeps no undo history. */
        @JvmStatic
        fun runWriteCommandAction(project: Project?, runnable: Runnable) = StandInApplication.onEdt(runnable)
    }
}
