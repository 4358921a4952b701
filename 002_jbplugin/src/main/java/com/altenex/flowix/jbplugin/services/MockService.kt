/*
 * Defines the operations for loading mocks and traces into a TreeElement tree, and for creating,
 * saving, enabling, deleting and locating mocks and mock directories. The IfRequired variants take
 * the path of a changed file. deleteMock reports its outcome as a DeletingResult.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import java.io.File
import java.util.UUID

interface MockService {
    fun loadMocks(root: TreeElement, mockDirectory: File?)

    fun loadTraces(root: TreeElement, logDirectory: File?)

    fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File)

    fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File)

    fun saveMocks(inputMocks: List<Mock>)

    fun deleteMock(mock: Mock): DeletingResult

    fun newMock(nodePath: String): Mock?

    fun newMockDir(parentPath: String, nodePath: String): String

    fun removeMockDir(mockPath: String)

    fun switchState(node: TreeElement, enabled: Boolean)

    fun updateLoadedMocks(message: String, node: TreeElement)

    fun getMockPath(mockId: UUID): String

    enum class DeletingResult {
        FILE_SAVED,
        FILE_DELETED,
    }
}
