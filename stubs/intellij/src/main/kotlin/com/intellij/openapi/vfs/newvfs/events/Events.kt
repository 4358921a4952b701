// Stand-in for the IntelliJ Platform API (not the IDE's code): changes to files.
package com.intellij.openapi.vfs.newvfs.events

abstract class VFileEvent(val path: String)

class VFileCreateEvent(path: String) : VFileEvent(path)

class VFileDeleteEvent(path: String) : VFileEvent(path)

class VFileContentChangeEvent(path: String) : VFileEvent(path)

class VFileMoveEvent(path: String, val oldPath: String) : VFileEvent(path)
