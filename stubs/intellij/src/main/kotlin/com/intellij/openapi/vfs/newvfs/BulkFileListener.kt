// Stand-in for the IntelliJ Platform API (not the IDE's code): hears of changes to files.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun after(events: MutableList<out VFileEvent>) {}
}
