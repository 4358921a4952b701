/*
 * Builds and maintains a tree of mock definitions read from YAML files under a directory, and
 * writes edits back to those files. Loading walks the directory recursively: each subdirectory
 * becomes a folder node, and each .yaml file adds one node per parsed mock. It also fills a flat
 * mock list that save and delete use to find which mocks share a file. A reload triggered by a
 * changed file keeps the disabled flags the user had set, matching folders by path and mocks by
 * id. Trace loading builds the tree the same way but leaves the flat mock list untouched.
 */
package com.pririvo.flowix.jbplugin.services

import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.data.MockFolder
import com.pririvo.flowix.jbplugin.data.MockState
import com.pririvo.flowix.jbplugin.data.serialization.FileAccessor
import com.pririvo.flowix.jbplugin.data.serialization.JacksonYamlWriter
import com.pririvo.flowix.jbplugin.data.serialization.MockParser
import com.pririvo.flowix.jbplugin.data.serialization.NioFileAccessor
import com.pririvo.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.pririvo.flowix.jbplugin.data.serialization.YamlReader
import com.pririvo.flowix.jbplugin.data.serialization.YamlWriter
import com.pririvo.flowix.jbplugin.deserializeJson
import com.pririvo.flowix.jbplugin.ui.TreeElement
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
     * Holds the mocks from the latest mock-directory load plus any created since. saveMock and
     * deleteMock rebuild whole files from it, so loadMocks must run before any save or delete.
     */
    private val mocks: MutableList<Mock> = mutableListOf()
    private val nioFileAccessor = NioFileAccessor()
    /**
     * Reads go through the injected accessor, while writes go through the local NIO accessor, so
     * substituting the injected accessor changes only reading.
     */
    private val yamlReader: YamlReader = SnakeYamlReader(fileAccessor)
    private val yamlWriter: YamlWriter = JacksonYamlWriter(nioFileAccessor)
    /**
     * Falls back to the console logger when no IntelliJ application is running.
     */
    internal val log: LoggerFacade = if(ApplicationManager.getApplication() != null) {
        IJLogger(MockServiceImpl::class.java)
    } else SoutLogger(MockServiceImpl::class.java)

    override fun updateLoadedMocks(message: String, node: TreeElement) {
        // The message is a JSON array of mock ids. With ids [A], enabled mock A becomes ON_FLY,
        // enabled mock B becomes CORRUPTED, and disabled mocks stay DISABLED.
        val ids = deserializeJson(message, object : TypeReference<List<UUID>>() {})
        node.walk(mockRun = {
            it.state = when {
                it.state == MockState.DISABLED -> MockState.DISABLED
                ids.contains(it.id) -> MockState.ON_FLY
                else -> MockState.CORRUPTED
            }
        })
    }

    /**
     * Cascades through every descendant of a folder, so enabling a folder sets all mocks below it
     * to ON_FLY, including ones that were CORRUPTED.
     */
    override fun switchState(node: TreeElement, enabled: Boolean) {
        val ob = node.treeObject
        if(ob is MockFolder) {
            ob.enabled = enabled
            node.children.forEach {
                switchState(it, enabled)
            }
        } else if(ob is Mock) {
            ob.state = if(enabled) MockState.ON_FLY else MockState.DISABLED
        }
    }

    override fun loadMocks(root: TreeElement, mockDirectory: File?) {
        // Throws NullPointerException when no directory is given.
        mockDirectory!!
        // The root folder gets an empty path, so child folder paths start with "/name".
        root.treeObject = MockFolder(mockDirectory.name, "", true)

        mocks.clear()
        mocks.addAll(fillTree(root, mockDirectory))
    }

    override fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File) {
        // The prefix check compares whole path components after normalizing, so "/mocks/a.yaml"
        // matches "/mocks" but "/mocksX/a.yaml" does not. Changes outside the directory are
        // ignored.
        if(Paths.get(changedFile).normalize().startsWith(Paths.get(mockDirectory.path).normalize())) {
            // Snapshots are taken before the rebuild because fillTree discards the old nodes and
            // creates fresh folders that are all enabled.
            val disabledFolders = root.collectFolders { !it.enabled }
            val disabledMocks = root.collectMocks { it.state == MockState.DISABLED }

            mocks.clear()
            mocks.addAll(fillTree(root, mockDirectory))

            // A mock whose id changed in its file loses its disabled state, because matching is by
            // id.
            root.walk(
                folderRun = {
                    if (disabledFolders.any { d -> d.path == it.path }) it.enabled = false
                }, mockRun = {
                    if (disabledMocks.any { d -> d.id == it.id }){
                        it.state = MockState.DISABLED
                        log.warn("loadMock: mock: ${it.state}, obj: ${it.hashCode()}")
                    }
                }
            )
        }
    }

    override fun loadTraces(root: TreeElement, logDirectory: File?) {
        logDirectory!!
        root.treeObject = MockFolder(logDirectory.name, "", true)
        // The parsed mocks are discarded, so the mock list used for saving is unaffected.
        fillTree(root, logDirectory)
    }

    override fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File) {
        if(Paths.get(changedFile).normalize().startsWith(Paths.get(logDirectory.path).normalize())) {
            fillTree(root, logDirectory)
        }
    }

    private fun fillTree(root: TreeElement, dir: File?): List<Mock> {
        // A null directory leaves the existing children in place.
        if(dir == null) return mutableListOf()

        root.children.clear()
        val loaded = mutableListOf<Mock>()

        dir.listFiles()?.forEach {
            scan(it, loaded, root, "")
        }

        return loaded
    }

    private fun scan(file: File, loaded: MutableList<Mock>, treeNode: TreeElement, relativePath: String) {
        if(!file.exists()) return

        if(file.isDirectory) {
            // Paths grow relative to the root, for example "" becomes "/api", then "/api/v1".
            val folderPath = relativePath + "/" + file.name
            val newNode = TreeElement(MockFolder(file.name, folderPath, true))

            treeNode.children.add(newNode)

            file.listFiles()?.forEach {
                scan(it, loaded, newNode, folderPath)
            }
        } else if(file.extension.equals("yaml", true)) {
            loadMock(file.path).also {
                loaded.addAll(it)
                it.forEach {
                    treeNode.children.add(TreeElement(it))
                }
            }
        }
    }

    private fun loadMock(path: String): List<Mock> {
        val file = Paths.get(path)
        return MockParser(yamlReader).parse(file)
    }

    override fun saveMock(mock: Mock) {
        // Rebuilds the whole file from the mocks that share its path and name, replacing the entry
        // with the same id. If a file holds A and B, saving an edited B writes [A, B'], which
        // moves B' to the end.
        val forSerializing = mocks
            .filter { it.mockPath == mock.mockPath && it.mockFileName == mock.mockFileName }
            .toMutableList()
        forSerializing.removeIf { it.id == mock.id }
        forSerializing.add(mock)

        yamlWriter.writeYaml(forSerializing, mock.fullMockPath)
        log.info("Saved: ${mock.id}")

        // When the mock has moved to another file, the old file is rewritten with the mocks still
        // pointing at it; if none remain, the old file is deleted.
        if (mock.fullMockPath != mock.startFullMockPath) {
            // The saved mock is excluded here because its full path no longer equals the old one.
            val mockFromOldFile = mocks.filter {
                it.fullMockPath == mock.startFullMockPath
            }
            if (mockFromOldFile.isNotEmpty()) {
                yamlWriter.writeYaml(mockFromOldFile, mock.startFullMockPath)
            } else {
                Files.deleteIfExists(mock.startFullMockPath)
            }
        }
    }

    /**
     * Other entries are matched by identity, so a different instance with the same id would be
     * written back.
     */
    override fun deleteMock(mock: Mock): DeletingResult {
        val mocksFromCurrentFile = mocks.filter {
            it.mockPath == mock.mockPath && it.mockFileName == mock.mockFileName && it !== mock
        }

        mocks.remove(mock)

        return if(mocksFromCurrentFile.isEmpty()) {
             // Unlike deleteIfExists, this throws if the file is already gone.
             Files.delete(mock.fullMockPath)
             DeletingResult.FILE_DELETED
        }
        else {
            yamlWriter.writeYaml(mocksFromCurrentFile, mock.fullMockPath)
            DeletingResult.FILE_SAVED
        }
    }

    override fun newMock(nodePath: String): Mock {
        // The name has one-second resolution, so two mocks created in the same folder within one
        // second get the same file name.
        val fileName = "${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.yaml"
        val mockPath = nioFileAccessor.createFile(nodePath, fileName)
        return Mock(
            id = UUID.randomUUID(),
            uri = "",
            method = "<empty>",
            query = "SELECT 0",
            body = "",
            mockPath = mockPath.parent.toString(),
            mockFileName = fileName,
            state = MockState.ON_FLY
        ).also {
            // The mock is added before saving so that later saves and deletes of this file see it.
            mocks.add(it)
            log.info("Created mock: ${it.id}")
            saveMock(it)
        }
    }

    override fun newMockDir(parentPath: String, nodePath: String): String {
        return fileAccessor.createDirs("$parentPath/$nodePath").toString()
    }

    /**
     * Recurses only through folder nodes. The children of a mock node are not visited, and nodes
     * of other types are skipped.
     */
    private fun TreeElement.walk(folderRun: (MockFolder) -> Unit = {}, mockRun: (Mock) ->Unit = {}) {
        val treeObject = this.treeObject

        if(treeObject is MockFolder) {
            folderRun(treeObject)
            this.children.forEach {
                it.walk(folderRun, mockRun)
            }
        } else if(treeObject is Mock) {
            mockRun(treeObject)
        }
    }

    /**
     * Collects in pre-order and stops at the first node that is not a folder.
     */
    private fun TreeElement.collectFolders(predicate: (MockFolder) -> Boolean): List<MockFolder> {
        val folders = mutableListOf<MockFolder>()
        val treeObject = this.treeObject

        if(treeObject is MockFolder) {
            if(predicate(treeObject)) folders += treeObject

            this.children.forEach {
                folders += it.collectFolders(predicate)
            }
        }

        return folders
    }

    /**
     * Collects mocks only by descending through folders.
     */
    private fun TreeElement.collectMocks(predicate: (Mock) -> Boolean): List<Mock> {
        val mocks = mutableListOf<Mock>()
        val treeObject = this.treeObject

        if(treeObject is Mock) {
            if(predicate(treeObject)) mocks += treeObject
        } else if (treeObject is MockFolder) {
                this.children.forEach {
                    mocks += it.collectMocks(predicate)
                }
        }

        return mocks
    }
}
