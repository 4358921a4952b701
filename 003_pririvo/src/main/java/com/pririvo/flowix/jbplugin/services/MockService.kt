/*
 * Declares the mock and trace file operations that FlowixService delegates, with the directories
 * passed in by the caller.
 */
package com.pririvo.flowix.jbplugin.services

import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.ui.TreeElement
import java.io.File

interface MockService {
    /**
     * FILE_DELETED means the mock's file is gone; FILE_SAVED means the file is kept and saved, and
     * FlowixService then reloads it in the IDE.
     */
    enum class DeletingResult{
        FILE_SAVED, FILE_DELETED
    }
    fun updateLoadedMocks(message: String, node: TreeElement)
    fun loadMocks(root: TreeElement, mockDirectory: File?)
    fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File)
    fun loadTraces(root: TreeElement, logDirectory: File?)
    fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File)
    fun saveMock(mock: Mock)
    fun deleteMock(mock: Mock): DeletingResult
    fun newMock(nodePath: String): Mock?
    fun newMockDir(parentPath: String, newPath: String): String
    fun switchState(node: TreeElement, enabled: Boolean)
}
