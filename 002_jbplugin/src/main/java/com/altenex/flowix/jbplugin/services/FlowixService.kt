/*
 * Project-level service that runs a separate server as a child Java process and keeps the plugin's
 * mock and trace files in step with the IDE. The init block subscribes to message-bus topics:
 * connection events flip the ready flag, server notifications become IDE balloons, and generation
 * requests are written to a metadata file for the manager service. initialize() installs the
 * server, and start() checks the management port before launching the jar. The process is ended by
 * killServer(), either from dispose() or from a JVM shutdown hook. Mock and trace operations go
 * through MockServiceImpl, and files it changed on disk are then refreshed in the IDE's virtual
 * file system.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.getPluginVersion
import com.altenex.flowix.jbplugin.refreshToolbar
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.actions.ToolbarState
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.DataGenRequest
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.data.WorkspaceInfo
import com.altenex.flowix.jbplugin.data.serialization.JacksonSerializer
import com.altenex.flowix.jbplugin.data.serialization.NioFileAccessor
import com.altenex.flowix.jbplugin.data.serialization.VirtualFileAccessor
import com.altenex.flowix.jbplugin.listeners.GenerationRequestEvent
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.altenex.flowix.jbplugin.listeners.StringMessageEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.ui.mockstree.TreeElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.net.ServerSocket
import java.net.SocketException
import java.nio.file.Files
import java.nio.file.Paths
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

@Service(Service.Level.PROJECT)
class FlowixService(private val project: Project) : Disposable {
    private val configService = project.service<ConfigService>()
    private val managerService = project.service<ManagerService>()
    private val settingsService = service<SettingsService>()
    private val fileAccessor = VirtualFileAccessor()
    /**
     * Built over the virtual-file accessor; generateData uses a separate NIO accessor for its
     * metadata file.
     */
    private val mockService = MockServiceImpl(fileAccessor)
    /**
     * Null until startServer first launches the jar; it keeps the last launched process after it
     * is destroyed.
     */
    private var process: Process? = null
    /**
     * A single Thread instance, so removeShutdownHook can find the same object that
     * addShutdownHook registered.
     */
    private val shutdownHook = Thread { killServer() }
    /**
     * Falls back to stdout logging when no IntelliJ application exists, so the service can also be
     * built outside a running IDE.
     */
    private val logger: LoggerFacade =
        if (ApplicationManager.getApplication() != null) {
            IJLogger(FlowixService::class.java)
        } else {
            SoutLogger(FlowixService::class.java)
        }

    /**
     * Tracks the connection events below: true after APP_CONNECTED, false after APP_DISCONNECTED
     * or SERVER_QUIT_EVENT.
     */
    var ready = false
        private set

    init {
        project.messageBus.connect().apply {
            subscribe(Topics.APP_CONNECTED, RunEvent {
                ready = true
                if (UserSettings.yes(settingsService.userSettings.anonymousStatistic) &&
                    UserSettings.initial(settingsService.userSettings.workspaceSent)
                ) {
                    // The id is generated before sendWorkspaceInfo reads it, and workspaceSent is
                    // set to YES only after the send.
                    settingsService.userSettings.workspaceId = UUID.randomUUID().hashCode()
                    sendWorkspaceInfo()
                    settingsService.userSettings.workspaceSent = UserSettings.YES
                }
            })
            subscribe(Topics.APP_DISCONNECTED, RunEvent { ready = false })
            subscribe(Topics.SERVER_QUIT_EVENT, StringMessageEvent {
                ready = false
                // stop() only resets the tree and toolbar; it does not end the process.
                stop()
            })
            // The first character marks the severity ('E' for error), the rest is the message text
            subscribe(Topics.SERVER_NOTIFICATION_EVENT, StringMessageEvent {
                // Any first character other than 'E' means info, and both branches drop that
                // character; for example, "Idone" is shown as the info "done".
                val (error, body) = if (it.first() == 'E') {
                    true to it.substring(1)
                } else {
                    false to it.substring(1)
                }
                if (error) {
                    notifyError(body)
                } else {
                    notifyInfo(body)
                }
            })
            subscribe(Topics.GENERATION_REQUEST_EVENT, GenerationRequestEvent {
                generateData(it)
            })
        }
    }

    /**
     * Does nothing in debug mode. Otherwise the server is installed only if the configuration
     * loads.
     */
    fun initialize() {
        if (configService.debug) {
            return
        }
        if (configService.loadConfiguration()) {
            configService.installServer()
        } else {
            notifyError("Could not load configuration")
        }
    }

    /**
     * Returns true in debug mode without launching anything. Otherwise it returns whether the
     * configuration loaded and the management port was free, and the server is launched only in
     * that case.
     */
    fun start(): Boolean {
        if (configService.debug) {
            return true
        }
        // This local result shadows the ready property, which only the connection events change.
        var ready = configService.loadConfiguration()
        // If the port is already bound, the bind throws BindException, a subclass of
        // SocketException, so start returns false without launching.
        try {
            // Probe whether the management port is free
            ServerSocket(configService.managePort).use { }
        } catch (e: SocketException) {
            notifyError("Unable to create management connection. May be port ${configService.managePort} is busy")
            ready = false
        }
        if (ready) {
            startServer()
        }
        return ready
    }

    private fun startServer() {
        val jarPath = configService.serverArtifactName
        // The server runs on the same Java installation as the IDE's own JVM, taken from
        // java.home.
        val javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // The command order is java, the JVM arguments, -jar with the jar path, then the server
        // arguments.
        val pb = ProcessBuilder(javaBin, *configService.getJVMArguments(), "-jar", jarPath, *configService.getArguments())
        logger.debug("Server command: ${pb.command().joinToString(" ")}")
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        pb.redirectError(ProcessBuilder.Redirect.INHERIT)
        val workDir = File(configService.configPath)
        pb.directory(workDir)
        // The jar path is resolved against the work directory, which is also where the child
        // process runs.
        if (!workDir.resolve(jarPath).exists()) {
            notifyError("Server file $jarPath not found. Please reopen the IDE")
            return
        }
        // A server started by an earlier Run that has not yet ended after its quit is ended here.
        killServer()
        process = pb.start()

        // Destroys the process if the JVM exits before dispose(); the one hook is registered once
        // however often the server starts, and dispose() removes it.
        Runtime.getRuntime().removeShutdownHook(shutdownHook)
        // addShutdownHook throws IllegalArgumentException for a hook that is already registered,
        // which is why the hook is removed first.
        Runtime.getRuntime().addShutdownHook(shutdownHook)
    }

    fun stop() {
        // The process is left running here. Only killServer or dispose ends it.
        project.submitEvent(Topics.MOCK_TREE_CLEARING_EVENT)
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(true, false))
        refreshToolbar(project)
    }

    fun updateLoadedMocks(message: String, node: TreeElement) {
        mockService.updateLoadedMocks(message, node)
        // The whole mock directory is refreshed, because the update may touch any file below it.
        reloadVirtualFile(configService.mockDirectory.absolutePath)
    }

    fun loadMocks(root: TreeElement) {
        mockService.loadMocks(root, configService.mockDirectory)
    }

    fun loadMocksIfRequired(changedFile: String, root: TreeElement) {
        mockService.loadMocksIfRequired(changedFile, root, configService.mockDirectory)
    }

    fun loadTraces(root: TreeElement) {
        mockService.loadTraces(root, configService.logDirectory)
    }

    fun loadTracesIfRequired(changedFile: String, root: TreeElement) {
        mockService.loadTracesIfRequired(changedFile, root, configService.logDirectory)
        reloadVirtualFile(configService.logDirectory.absolutePath)
    }

    /**
     * Mocks are written first. Then each mock gets an empty CSV if one is named but missing, and
     * its files are refreshed.
     */
    fun saveMocks(mocks: List<Mock>) {
        mockService.saveMocks(mocks)
        mocks.forEach {
            val csvPath = Paths.get("${it.mockPath}/${it.csvFile}")
            if (!Files.exists(csvPath) && (it.csvFile != null)) {
                Files.createFile(csvPath)
                notifyInfo("Created ${csvPath.fileName}")
            }
            reloadVirtualFile(it.fullMockPath.toString())
            // When a mock was moved or renamed, its old file is refreshed as well, so the IDE sees
            // that it changed or was removed.
            if (it.fullMockPath != it.startFullMockPath) {
                reloadVirtualFile(it.startFullMockPath.toString())
            }
        }
        // Only a single-mock save produces a notification; batch saves stay silent.
        if (mocks.size == 1) {
            notifyInfo("Saved ${mocks.first().mockFileName}")
        }
    }

    fun deleteMock(mock: Mock) {
        val result = mockService.deleteMock(mock)
        when (result) {
            // FILE_SAVED means the file still exists after the mock was removed, so its contents
            // are reloaded. On FILE_DELETED there is nothing left to reload.
            MockService.DeletingResult.FILE_SAVED -> {
                notifyInfo("Saved ${mock.mockFileName}")
                reloadVirtualFile(mock.startFullMockPath.toString())
            }
            MockService.DeletingResult.FILE_DELETED -> {
                notifyInfo("Deleted ${mock.mockFileName}")
            }
        }
        logger.info("removed mock: ${mock.id}")
    }

    fun newMock(nodePath: String): Mock {
        // nodePath is relative to the mock directory's parent; for example, parent /p/conf and
        // nodePath mocks/a give /p/conf/mocks/a.
        val path = configService.mockDirectory.parent + "/" + nodePath
        val mock = mockService.newMock(path)
        notifyInfo("Created mock: ${mock.id}")
        return mock
    }

    fun newFolder(nodePath: String): String {
        val parent = configService.mockDirectory.parent
        return mockService.newMockDir(parent, nodePath)
    }

    fun removeFolder(nodePath: String) {
        val fullPath = "${configService.mockDirectory.parent}/$nodePath"
        mockService.removeMockDir(fullPath)
        reloadVirtualFile(configService.mockDirectory.path)
    }

    /**
     * Does nothing if the VFS does not know the path. Otherwise, on the UI thread and inside a
     * write action, it refreshes the file recursively and synchronously, then reloads any open
     * document from disk so the editor shows what the server or MockService wrote.
     */
    private fun reloadVirtualFile(path: String) {
        val virtualFile = VirtualFileManager.getInstance().findFileByUrl("file://$path")
        logger.debug(virtualFile.toString())
        virtualFile?.let {
            val app = ApplicationManager.getApplication()
            app.invokeLater {
                app.runWriteAction {
                    val docManager = FileDocumentManager.getInstance()
                    // The document is fetched before the refresh so that an already open editor
                    // copy is the one reloaded.
                    val document = docManager.getCachedDocument(virtualFile) ?: docManager.getDocument(virtualFile)
                    it.refresh(false, true)
                    if (document != null) {
                        docManager.reloadFromDisk(document)
                    }
                }
            }
        }
    }

    /**
     * Returns true when the path is known to the VFS and the close was requested, and false
     * otherwise.
     */
    private fun closeFile(path: String): Boolean {
        val manager = FileEditorManager.getInstance(project)
        return VirtualFileManager.getInstance().findFileByUrl("file://$path")?.let {
            manager.closeFile(it)
            true
        } ?: false
    }

    /**
     * Paths unknown to the VFS are ignored.
     */
    private fun openFile(path: String) {
        val manager = FileEditorManager.getInstance(project)
        VirtualFileManager.getInstance().findFileByUrl("file://$path")?.let {
            manager.openFile(it)
        }
    }

    /**
     * A folder counts as enabled by its flag, and a mock only when its state is ON_FLY. The
     * opposite value is passed on, and every mock under the element is then saved.
     */
    fun switchState(el: TreeElement) {
        val enabled = when (val ob = el.treeObject) {
            is MockFolder -> ob.enabled
            is Mock -> ob.state == MockState.ON_FLY
        }

        mockService.switchState(el, !enabled)

        val mocks = collectMocks(el)
        mockService.saveMocks(mocks)
    }

    /**
     * Depth-first. A mock yields itself, and a folder yields the mocks of all its descendants, so
     * an empty folder yields an empty list.
     */
    private fun collectMocks(el: TreeElement): List<Mock> {
        return when (val ob = el.treeObject) {
            is Mock -> listOf(ob)
            is MockFolder -> el.children.flatMap { collectMocks(it) }
        }
    }

    private fun generateData(request: DataGenRequest) {
        // The metadata file sits in the system directory, named from the mock id.
        val metadataPath = configService.systemDirectory.toPath().resolve(buildGenMetadataFileName(request.mockId))
        val serializer = JacksonSerializer.jsonSerializer(NioFileAccessor())
        serializer.serialize(request, metadataPath)
        // The request is serialized before the manager is told, so the file exists by the time the
        // manager receives its path.
        managerService.generateData(metadataPath.toString())
    }

    private fun sendWorkspaceInfo() {
        val appInfo = ApplicationInfo.getInstance()
        val userSettings = settingsService.userSettings
        // The consent setting is checked again here, so this method sends nothing without it,
        // whoever calls it.
        if (UserSettings.yes(userSettings.anonymousStatistic)) {
            val workspaceInfo = WorkspaceInfo(
                id = userSettings.workspaceId,
                ide = appInfo.versionName,
                ideVer = appInfo.fullVersion,
                os = SystemInfo.OS_NAME,
                osVer = SystemInfo.OS_VERSION,
                java = SystemInfo.JAVA_VERSION,
                javaRuntime = SystemInfo.JAVA_RUNTIME_VERSION,
                locale = Locale.getDefault().toString(),
                zoneId = ZoneId.systemDefault().id,
                pluginVer = getPluginVersion(),
            )
            managerService.sendWorkspaceInfo(workspaceInfo)
        }
    }

    /**
     * destroy() only requests termination, and the process field is not cleared. Called before
     * each launch, on dispose, and from the shutdown hook.
     */
    fun killServer() {
        logger.info("Destroying the server process...")
        process?.destroy()
    }

    /**
     * The hook is removed after the kill, so it does not keep a reference to this disposed service
     * until JVM exit.
     */
    override fun dispose() {
        killServer()
        Runtime.getRuntime().removeShutdownHook(shutdownHook)
    }
}
