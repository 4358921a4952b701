/*
 * Keeps an in-memory list of mocks read from YAML files under a mock directory and mirrors that
 * directory as a TreeElement tree of MockFolder and Mock nodes. fillTree and scan rebuild the tree
 * and return the parsed mocks, which loadMocks and loadMocksIfRequired store in the shared list;
 * loadTraces builds a tree the same way but leaves the list alone. saveMocks and deleteMock
 * rewrite whole YAML files from that list, so a load must come first for them to keep mocks that
 * were not passed in. Node states come from a JSON map of id to enabled flag or from user
 * switching.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.deserializeJson
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.serialization.FileAccessor
import com.altenex.flowix.jbplugin.data.serialization.JacksonSerializer
import com.altenex.flowix.jbplugin.data.serialization.MockDeserializer
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import com.altenex.flowix.jbplugin.data.serialization.RawReader
import com.altenex.flowix.jbplugin.data.serialization.Serializer
import com.altenex.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.application.ApplicationManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class MockServiceImpl(private val fileAccessor: FileAccessor) : MockService {

    /**
     * IJLogger is used when an IntelliJ Application exists; without one, as in plain unit runs,
     * output goes through SoutLogger.
     */
    private val log: LoggerFacade =
        if (ApplicationManager.getApplication() != null) IJLogger(MockServiceImpl::class.java) else SoutLogger(
            MockServiceImpl::class.java
        )

    /**
     * Replaced on each mock load, grown by newMock, shrunk by deleteMock, and read by saveMocks
     * and deleteMock to find the other mocks sharing a file.
     */
    private val mocks: MutableList<Mock> = mutableListOf()

    /**
     * Reading goes through the injected fileAccessor, while writing, file creation and directory
     * removal go through this NioFileAccessor.
     */
    private val nioFileAccessor = NioFileAccessor()
    private val yamlReader: RawReader = SnakeYamlReader(fileAccessor)
    private val yamlSerializer: Serializer = JacksonSerializer.yamlSerializer(nioFileAccessor)

    override fun updateLoadedMocks(message: String, node: TreeElement) {
        // The message is a JSON object keyed by mock UUID with boolean values.
        val loaded: Map<UUID, Boolean> = message.deserializeJson(object : TypeReference<Map<UUID, Boolean>>() {})
        node.walk(
            mockRun = { mock ->
                val enabled = loaded[mock.id]
                mock.state = when {
                    // A mock whose id is missing from the map becomes CORRUPTED; for a mock listed
                    // with true it becomes ON_FLY, and with false DISABLED.
                    enabled == null -> MockState.CORRUPTED
                    enabled -> MockState.ON_FLY
                    else -> MockState.DISABLED
                }
            }
        )
    }

    /**
     * Recurses through folders, so switching a folder sets its own flag and every mock below it;
     * tree objects that are neither Mock nor MockFolder are ignored.
     */
    override fun switchState(node: TreeElement, enabled: Boolean) {
        when (val ob = node.treeObject) {
            is Mock -> ob.state = if (enabled) MockState.ON_FLY else MockState.DISABLED
            is MockFolder -> {
                ob.enabled = enabled
                node.children.forEach { switchState(it, enabled) }
            }
        }
    }

    /**
     * load all mocks from the root path in the file tree
     */
    override fun loadMocks(root: TreeElement, mockDirectory: File?) {
        // Throws if mockDirectory is null. The root folder gets an empty path, which scan extends,
        // so top-level subfolders get paths like "/name".
        root.treeObject = MockFolder(mockDirectory!!.name, "", true)

        mocks.clear()
        mocks.addAll(fillTree(root, mockDirectory))
    }

    override fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File) {
        // normalize resolves "." and ".." segments, and Path.startsWith compares whole name
        // elements, so "/mocks2/a" does not count as inside "/mocks".
        if (Paths.get(changedFile).normalize().startsWith(Paths.get(mockDirectory.path).normalize())) {
            // Disabled folders and mocks are captured before fillTree builds fresh nodes, then
            // matched back by folder path and mock id; anything no longer on disk is simply not
            // restored.
            val disabledFolders = root.collectFolders { !it.enabled }
            val disabledMocks = root.collectMocks { it.state == MockState.DISABLED }

            mocks.clear()
            mocks.addAll(fillTree(root, mockDirectory))

            root.walk(
                folderRun = { folder ->
                    disabledFolders.find { it.path == folder.path }?.let { folder.enabled = false }
                },
                mockRun = { mock ->
                    disabledMocks.find { it.id == mock.id }?.let {
                        mock.state = MockState.DISABLED
                        log.debug("loadMock: mock: ${mock.id}, ${mock}, state: ${mock.state}")
                    }

                }
            )

        }
    }

    override fun loadTraces(root: TreeElement, logDirectory: File?) {
        // The mocks returned by fillTree are dropped here, so trace entries never enter the shared
        // list.
        root.treeObject = MockFolder(logDirectory!!.name, "", true)
        fillTree(root, logDirectory)
    }

    override fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File) {
        if (Paths.get(changedFile).normalize().startsWith(Paths.get(logDirectory.path).normalize())) {
            fillTree(root, logDirectory)
        }
    }

    /**
     * fill the tree element with mocks from the root path in the file tree
     */
    private fun fillTree(root: TreeElement, dir: File?): MutableSet<Mock> {
        // A null directory returns an empty set without clearing the existing children.
        if (dir == null) {
            return mutableSetOf()
        }
        // Clearing first keeps repeated loads from appending duplicate nodes.
        root.children.clear()
        val loaded: MutableSet<Mock> = mutableSetOf()

        // listFiles returns null when dir is not a readable directory, leaving the tree empty.
        dir.listFiles()?.forEach {
            scan(it, loaded, root)
        }
        return loaded
    }


    /**
     * @param scanned - File | Directory
     * @param treeNode - TreeElement is parent for scanned
     */
    private fun scan(scanned: File, loaded: MutableSet<Mock>, treeNode: TreeElement) {

        if (!scanned.exists()) {
            return
        }
        if (scanned.isDirectory) {
            // The cast holds because every parent passed here holds a MockFolder. Example: under
            // the root path "", folder "a" gets "/a" and its subfolder "b" gets "/a/b".
            val folderPath: String = (treeNode.treeObject as MockFolder).path + "/" + scanned.name
            val newNode = TreeElement(
                MockFolder(
                    name = scanned.name,
                    path = folderPath,
                    enabled = true,
                )
            )
            treeNode.children.add(newNode)

            scanned.listFiles()?.forEach { child: File ->
                scan(child, loaded, newNode)
            }
        } else if (scanned.extension.equals("yaml", true)) {
            val fileMocks: List<Mock> = loadMock(scanned.path)
            loaded.addAll(fileMocks)
            fileMocks.forEach { mock: Mock ->
                treeNode.children.add(TreeElement(mock))
            }
        }
    }

    private fun loadMock(path: String): List<Mock> {
        val file = Paths.get(path)
        // A new MockDeserializer is made for each file, sharing the yamlReader.
        return MockDeserializer(yamlReader).parse(file)
    }

    override fun saveMocks(inputMocks: List<Mock>) {
        // Example: two mocks targeting file A and one targeting file B lead to two serialize
        // calls, one per file.
        val mocksByFiles = inputMocks.groupBy { mock -> mock.fullMockPath }
        for (pathAndMocks in mocksByFiles) {

            // Starts from the loaded mocks of the same file, or of the file it was renamed from, so
            // that mocks not passed in are kept; entries with a matching id are replaced and the
            // new versions go to the end.
            val startPaths = pathAndMocks.value.map { it.startFullMockPath }
            val forSerializing: MutableList<Mock> = mocks.filter { it.fullMockPath == pathAndMocks.key || it.fullMockPath in startPaths }.toMutableList()
            forSerializing.removeIf { m -> pathAndMocks.value.any { it.id == m.id } }
            forSerializing.addAll(pathAndMocks.value)

            yamlSerializer.serialize(forSerializing, pathAndMocks.key)
            log.info("Saved: ${pathAndMocks.value.map { it.id }}")
        }
    }

    override fun deleteMock(mock: Mock): MockService.DeletingResult {
        // The identity check leaves out the mock being deleted while keeping every other mock from
        // the same folder and file name.
        val mocksFromCurrentFile = mocks.filter { m -> m.mockPath == mock.mockPath && m.mockFileName == mock.mockFileName && m !== mock }.toMutableList()

        mocks.remove(mock)

        // When no other mock remains, the whole YAML file is deleted instead of written empty;
        // Files.delete throws if the file is already gone.
        return if (mocksFromCurrentFile.isEmpty()) {
            Files.delete(mock.fullMockPath)
            MockService.DeletingResult.FILE_DELETED
        } else {
            yamlSerializer.serialize(mocksFromCurrentFile, mock.fullMockPath)
            MockService.DeletingResult.FILE_SAVED
        }
    }

    override fun newMock(nodePath: String): Mock {
        // The name is the current local time to the second, so two mocks created within the same
        // second get the same file name.
        val fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")).toString() + ".yaml"
        val mockPath = nioFileAccessor.createFile(nodePath, fileName)
        // The directory comes from the parent of the path createFile returned; the mock starts
        // enabled with placeholder condition and status.
        val mock = Mock(
            id = UUID.randomUUID(),
            name = "",
            condition = "<empty>",
            status = "SELECT 0",
            csvFile = null,
            delay = "",
            mockPath = mockPath.parent.toString(),
            mockFileName = fileName,
            state = MockState.ON_FLY
        )
        // Added to the list before saving so that later saves and deletes of this file see it.
        mocks.add(mock)
        log.info("Created mock: ${mock.id}")
        saveMocks(listOf(mock))
        return mock
    }

    override fun newMockDir(parentPath: String, nodePath: String): String {
        // The two parts are joined with "/" before the directories are created.
        return fileAccessor.createDirs("$parentPath/$nodePath").toString()
    }

    override fun removeMockDir(mockPath: String) {
        // Removes the directory and everything inside it on disk; the list and tree keep their
        // entries until the next load.
        nioFileAccessor.removeDirsWithContent(mockPath)
    }

    /**
     * run function for each MockFolder and Mock
     */
    private fun TreeElement.walk(folderRun: (MockFolder) -> Unit = {}, mockRun: (Mock) -> Unit = {}) {
        // Depth-first, calling folderRun on a folder before visiting its children; Mock nodes are
        // leaves and get only mockRun.
        when (val o = this.treeObject) {
            is MockFolder -> {
                folderRun.invoke(o)
                this.children.forEach { it.walk(folderRun, mockRun) }
            }
            is Mock -> mockRun.invoke(o)
        }
    }

    private fun TreeElement.collectFolders(filter: (MockFolder) -> Boolean): List<MockFolder> {
        val folders = mutableListOf<MockFolder>()
        when (val o = this.treeObject) {
            is MockFolder -> {
                // The starting node itself is included when it passes the filter; mock children
                // contribute nothing.
                if (filter(o)) folders.add(o)
                this.children.forEach { folders.addAll(it.collectFolders(filter)) }
            }
            is Mock -> {}
        }
        return folders
    }

    private fun TreeElement.collectMocks(filter: (Mock) -> Boolean): List<Mock> {
        val mocks = mutableListOf<Mock>()
        when (val o = this.treeObject) {
            is Mock -> {
                if (filter(o)) mocks.add(o)
            }
            is MockFolder -> {
                // Only folders are descended into, so the result holds matching mocks from every
                // depth under this node.
                this.children.forEach { mocks.addAll(it.collectMocks(filter)) }
            }
        }
        return mocks
    }


    override fun getMockPath(mockId: UUID): String {
        // Joins the mock's directory with its csvFile name; an unknown id throws
        // IllegalStateException.
        return mocks.find { it.id == mockId }?.let {
            "${it.mockPath}/${it.csvFile}"
        } ?: throw IllegalStateException("Mock ${mockId}not found")
    }
}
