/*
 * Runs a project-level bridge between the IDE and a separate server JVM. initialize loads the
 * configuration and installs the server, and start reloads it and launches the server jar as a
 * child process. Message-bus listeners keep ready in step with connection events and turn server
 * notifications into IDE notifications. Mock and trace work goes to a MockServiceImpl with
 * directories taken from ConfigService, and the IDE's cached copies of changed files are then
 * reloaded. switchState also tells the running server, through ManagerService, which mocks to
 * include or exclude.
 */
package com.pririvo.flowix.jbplugin.services

import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.pririvo.flowix.jbplugin.notifyError
import com.pririvo.flowix.jbplugin.notifyInfo
import com.pririvo.flowix.jbplugin.refreshToolbar
import com.pririvo.flowix.jbplugin.submitEvent
import com.pririvo.flowix.jbplugin.actions.ToolbarState
import com.pririvo.flowix.jbplugin.configuration.Keys
import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.data.MockFolder
import com.pririvo.flowix.jbplugin.data.MockState
import com.pririvo.flowix.jbplugin.data.serialization.VirtualFileAccessor
import com.pririvo.flowix.jbplugin.listeners.AppConnected
import com.pririvo.flowix.jbplugin.listeners.AppDisconnected
import com.pririvo.flowix.jbplugin.listeners.QuitEvent
import com.pririvo.flowix.jbplugin.listeners.StringMessageEvent
import com.pririvo.flowix.jbplugin.listeners.Topics
import com.pririvo.flowix.jbplugin.ui.TreeElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

@Service(Service.Level.PROJECT)
class FlowixService(private val project: Project) : Disposable {
    /**
     * Both services are looked up at construction; if either is missing, serviceNotFoundError is
     * thrown and this service is never created.
     */
    private val configService = project.getService(ConfigService::class.java) ?: throw serviceNotFoundError(project, ConfigService::class.java)
    private val managerService = project.getService(ManagerService::class.java) ?: throw serviceNotFoundError(project, ManagerService::class.java)
    private val mockService = MockServiceImpl(VirtualFileAccessor())

    /**
     * Null until startServer runs; stop, killServer and dispose call destroy on it, which does
     * nothing while it is null.
     */
    private var process: Process? = null

    private val logger: LoggerFacade = if(ApplicationManager.getApplication() != null)  IJLogger(FlowixService::class.java) else SoutLogger(FlowixService::class.java)

    /**
     * Written only by the listeners below: set by APP_CONNECTED and cleared by APP_DISCONNECTED
     * and SERVER_QUIT_EVENT; outside code can only read it.
     */
    var ready = false
        private set

    init {
        project.messageBus.connect().apply {
            subscribe(Topics.APP_CONNECTED, AppConnected { ready = true })
            subscribe(Topics.APP_DISCONNECTED, AppDisconnected { ready = false })
            subscribe(Topics.SERVER_QUIT_EVENT, QuitEvent {
                ready = false
                stop()
            })
            subscribe(
                Topics.SERVER_NOTIFICATION_EVENT, StringMessageEvent {
                    // The first character marks the severity: 'E' for errors, anything else is info
                    val error = it.first() == 'E'
                    // For example "EPort busy" shows an error "Port busy" and "IDone" shows an
                    // info "Done"; an empty message makes first() throw.
                    val body = it.substring(1)
                    if (error) {
                        notifyError(project, body)
                    } else {
                        notifyInfo(project, body)
                    }
                },
            )
        }
    }

    fun initialize() {
        val success = configService.loadConfiguration()
        if (success) {
            configService.installServer()
        } else {
            notifyError(project, "Could not load configuration")
        }
    }

    /**
     * Configuration is reloaded on every start; if loading fails, nothing is launched and no
     * notification is shown.
     */
    fun start() {
        val ready = configService.loadConfiguration()
        if(ready) {
            startServer()
        }
    }

    private fun startServer() {
        val jarPath = configService.serverArtifactName
        val javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // The IDE's own java binary runs with jvmArguments, then -jar and serverArtifactName, then
        // arguments; the working directory is configPath, so a relative jar name resolves against
        // it.
        val command = listOf(javaBin, *configService.jvmArguments, "-jar", jarPath, *configService.arguments)

        val pb = ProcessBuilder(command)
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        pb.redirectError(ProcessBuilder.Redirect.INHERIT)
        pb.directory(File(configService.configPath))

        process = pb.start()

        // The hook destroys the server when the IDE's JVM exits, even if dispose is never reached.
        Runtime.getRuntime().addShutdownHook(Thread { killServer() })
    }

    /**
     * Clears the mock tree and resets the toolbar state before destroying the server process.
     */
    fun stop() {
        project.submitEvent(Topics.MOCK_TREE_CLEARING_EVENT)
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(true, false))
        project.refreshToolbar()
        process?.destroy()
    }

    fun updateLoadedMocks(message: String, node: TreeElement) = mockService.updateLoadedMocks(message, node)

    fun loadMocks(root: TreeElement) = mockService.loadMocks(root, configService.mockDirectory)

    fun loadMocksIfRequired(changedFile: String, root: TreeElement) = mockService.loadMocksIfRequired(changedFile, root, configService.mockDirectory)

    fun loadTraces(root: TreeElement) = mockService.loadTraces(root, configService.logDirectory)

    fun loadTracesIfRequired(changedFile: String, root: TreeElement) = mockService.loadTracesIfRequired(changedFile, root, configService.logDirectory)

    fun saveMock(mock: Mock) {
        mockService.saveMock(mock)
        // An empty CSV file next to the mock is created only when csvFile is set and no file
        // exists at that path yet.
        val csvPath = Paths.get("${mock.mockPath}/${mock.csvFile}")
        if(!Files.exists(csvPath) && mock.csvFile != null) {
            Files.createFile(csvPath)
            notifyInfo(project, "Created ${csvPath.fileName}")
        }
        reloadVirtualFile(mock.fullMockPath.toString())
        // When the mock has moved from its starting path, both the new file and the old file are
        // reloaded so the IDE reflects each.
        if(mock.fullMockPath != mock.startFullMockPath) {
            reloadVirtualFile(mock.startFullMockPath.toString())
        }
        notifyInfo(project, "Saved ${mock.mockFileName}")
    }

    fun deleteMock(mock: Mock) {
        val result = mockService.deleteMock(mock)
        when(result) {
            MockService.DeletingResult.FILE_DELETED -> {
                notifyInfo(project, "Deleted ${mock.mockFileName}")
            }
            // Only in this case does the file stay on disk, so its cached document at the starting
            // path is reloaded.
            MockService.DeletingResult.FILE_SAVED  -> {
                notifyInfo(project, "Saved ${mock.mockFileName}")
                reloadVirtualFile(mock.startFullMockPath.toString())
            }
        }
        logger.info("removed mock: ${mock.id}")
    }

    fun newMock(nodePath: String): Mock {
        // nodePath is relative to the parent of mockDirectory: with mockDirectory /cfg/mocks and
        // nodePath mocks/api, the new mock goes under /cfg/mocks/api.
        val path = configService.mockDirectory.parent + "/" + nodePath
        val mock = mockService.newMock(path)
        notifyInfo(project, "Created mock: ${mock.id}")
        return mock
    }

    fun newFolder(nodePath: String) = mockService.newMockDir(configService.mockDirectory.parent, nodePath)

    private fun reloadVirtualFile(path: String) {
        // Files unknown to the virtual file system are skipped. The reload runs later on the UI
        // thread inside a write action: a cached document is replaced by the disk content, then
        // the file is refreshed synchronously and non-recursively.
        VirtualFileManager.getInstance().findFileByUrl("file://$path")?.let { virtualFile ->
            ApplicationManager.getApplication().invokeLater {
                ApplicationManager.getApplication().runWriteAction {
                    val docManager = FileDocumentManager.getInstance()
                    val document = docManager.getCachedDocument(virtualFile)
                    if (document != null) {
                        docManager.reloadFromDisk(document)
                    }
                    virtualFile.refresh(false, false);
                }
            }
        }
    }

    fun switchState(el: TreeElement) {
        // The current state decides the direction. An enabled folder, or a mock in ON_FLY state,
        // is switched off through mockService, and every mock id beneath it goes to disableMocks.
        // Any other element is switched on, and its ids go to enableMocks.
        val isEnabled = when(el.treeObject) {
            is MockFolder -> el.treeObject.enabled
            is Mock -> el.treeObject.state == MockState.ON_FLY
        }
        mockService.switchState(el, !isEnabled)
        val mocks = collectMockIds(el)
        if(isEnabled) {
            managerService.disableMocks(mocks)
        } else {
            managerService.enableMocks(mocks)
        }
    }

    /**
     * Depth-first walk that collects ids of Mock leaves only; an empty folder yields an empty
     * list, which is still sent to the server.
     */
    private fun collectMockIds(el: TreeElement): List<UUID> =
        when (el.treeObject) {
            is Mock -> listOf(el.treeObject.id)
            is MockFolder -> el.children.flatMap { collectMockIds(it) }
        }

    private fun killServer() {
        logger.info("Destroying the server process...")
        process?.destroy()
    }

    override fun dispose() {
        killServer()
    }
}
