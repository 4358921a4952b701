/*
 * Manages the per-project .flowix directory and the backend server's launch settings. Construction
 * stores the config and mock paths and an initial toolbar state in project user data, then logs
 * the bundled server version. loadConfiguration must succeed before getManagePort, getArguments or
 * getJVMArguments is called, because all three read the parsed flowixConfig and throw while it is
 * null. installServer picks a network or classpath-resource installer and passes it the config
 * path and the artifact name.
 */
package com.pririvo.flowix.jbplugin.services

import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.pririvo.flowix.jbplugin.notifyInfo
import com.pririvo.flowix.jbplugin.writeTo
import com.pririvo.flowix.jbplugin.actions.ToolbarState
import com.pririvo.flowix.jbplugin.configuration.FlowixConfig
import com.pririvo.flowix.jbplugin.configuration.Keys
import com.pririvo.flowix.jbplugin.configuration.NetworkServerInstaller
import com.pririvo.flowix.jbplugin.configuration.ResourceServerInstaller
import com.pririvo.flowix.jbplugin.configuration.ServerInstaller
import com.pririvo.flowix.jbplugin.data.serialization.FlowixConfigParser
import com.pririvo.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.pririvo.flowix.jbplugin.data.serialization.VirtualFileAccessor
import com.pririvo.flowix.jbplugin.data.serialization.YamlReader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Paths

/**
 * Project-level service, so the platform keeps one instance per project and the init block's side
 * effects run once for each.
 */
@Service(Service.Level.PROJECT)
class ConfigService(private val project: Project) {

    private val flowixFileName: String = "flowix.yaml"
    private var flowixConfig: FlowixConfig? = null
    val configPath: String = "${project.basePath}/.flowix"
    private val yamlReader: YamlReader = SnakeYamlReader(VirtualFileAccessor())
    /**
     * Only whether FX_NETWORK_INSTALLER is set matters, not its value; when it is set,
     * installServer uses NetworkServerInstaller.
     */
    private val networkInstaller: Boolean = System.getenv("FX_NETWORK_INSTALLER") != null
    /**
     * When no IntelliJ application is running, such as outside the IDE, logging falls back to
     * SoutLogger.
     */
    private val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(ConfigService::class.java)
    } else {
        SoutLogger(ConfigService::class.java)
    }

    /**
     * getServerArtifactName throws when the backName resource is missing, so construction itself
     * fails in that case.
     */
    init {
        project.putUserData(Keys.FLOWIX_PATH, configPath)
        project.putUserData(Keys.MOCK_PATH, getMockDirectory())
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(isRunning = true, isRecording = false))
        // For "server-1.2.3-SNAPSHOT.jar", group 1 is "1.2.3-SNAPSHOT"; only single-digit version
        // parts match, and otherwise version is null and is logged as null.
        val result = "[a-z\\-]+(\\d\\.\\d\\.\\d(-SNAPSHOT)?)\\.jar".toRegex().find(getServerArtifactName())
        val version = result?.groupValues?.get(1)
        logger.info("Flowix server version: $version")
    }

    /**
     * Returns the whole UTF-8 contents of the backName classpath resource without trimming, so any
     * trailing whitespace stays in the name.
     */
    fun getServerArtifactName(): String {
        val resource = javaClass.classLoader.getResource("backName")
        if (resource != null) {
            return String(resource.readBytes(), Charsets.UTF_8)
        }
        throw IllegalStateException("Unable to get the server artifact name")
    }

    fun getManagePort(): Int {
        return flowixConfig?.flowix?.managePort ?: throw IllegalStateException("flowixConfig is null")
    }

    fun getLogDirectory(): File {
        return File("$configPath/traces")
    }

    fun getMockDirectory(): File {
        return File("$configPath/mocks")
    }

    /**
     * The && short-circuits, so the config is parsed only when the directory and file are ready.
     * With flowix.debug set to true this returns false even though flowixConfig is loaded, so
     * getArguments still works afterwards.
     */
    fun loadConfiguration(): Boolean {
        val configurationReady = createConfigIfNotExists()
                && loadFlowixConfig()
        return configurationReady && flowixConfig?.flowix?.debug != true
    }

    fun installServer() {
        val installer = if (networkInstaller) {
            NetworkServerInstaller(project)
        } else {
            ResourceServerInstaller()
        }

        installer.install(configPath, getServerArtifactName())
    }

    /**
     * The traces and mocks subdirectories are created only when .flowix itself is missing. An
     * existing flowix.yaml is never overwritten, and the result comes from writeTo only when a
     * file is written.
     */
    private fun createConfigIfNotExists(): Boolean {
        val projectPath = project.basePath ?: return false
        val flowixDir = File(projectPath, ".flowix")
        if (!flowixDir.exists()) {
            flowixDir.mkdirs()
            val dataDir = File(flowixDir, "traces")
            val mocksDir = File(flowixDir, "mocks")
            dataDir.mkdirs()
            mocksDir.mkdirs()
        }
        val flowixConfigFile = File(flowixDir, flowixFileName)
        var result = true
        if (!flowixConfigFile.exists()) {
            // The defaults put the backend on port 10001 and the plugin-backend channel on 7777,
            // with INFO logging and no filters; maxHeapSize stays commented out, so
            // getJVMArguments returns nothing.
            result = writeTo("""
        database:
          host: "localhost"     # PostgreSQL host
          port: 5432            # PostgreSQL port

        flowix:
          localPort: 10001      # Port for the Flowix backend
          managePort: 7777      # Port for communication between IDE plugin and backend
          logLevel: INFO        # Log level for the backend process (FINEST, INFO, SEVERE, OFF)
          #maxHeapSize: 150     # Maximum heap size in MB (maps to JVM -Xmx)
          tracing:
            filters: []         # SQL query filters

    """, flowixConfigFile)
            project.notifyInfo("Created .flowix")
        }
        return result
    }

    /**
     * Throws if .flowix cannot be found after a VFS refresh. Inside a write action it finds the
     * first module's content entry whose root path is a prefix of .flowix and excludes the
     * directory there; the modifiable model is committed when an entry matches and disposed
     * otherwise.
     */
    private fun excludeFromIndexing() {
        val flowixDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath)
            ?: throw IllegalStateException(".flowix not found")
        val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return
        ApplicationManager.getApplication().runWriteAction {
            val modifiableModel = ModuleRootManager.getInstance(module).modifiableModel
            val contentEntry = modifiableModel.contentEntries.find { entry ->
                entry.file != null && flowixDir.path.startsWith(entry.file!!.path)
            }

            if (contentEntry != null) {
                contentEntry.addExcludeFolder(flowixDir)
                modifiableModel.commit()
            } else {
                modifiableModel.dispose()
            }
        }
    }

    private fun loadFlowixConfig(): Boolean {
        val file = Paths.get("$configPath/$flowixFileName")
        // On a null parse, the elvis returns before the assignment runs, so any previously loaded
        // flowixConfig is kept.
        flowixConfig =  FlowixConfigParser(yamlReader).parse(file) ?: return false
        return true
    }

    /**
     * With the default YAML this yields -lp=10001, -tp=5432, -mp=7777, -th=localhost, the mock and
     * trace paths, then -ll=INFO. Filters are joined with commas and left out when empty, and
     * --disable-force-exit=true appears only when forceExit is false.
     */
    fun getArguments(): Array<String> {
        return flowixConfig?.let {flowixConfig ->
            buildList {
                add("-lp=${flowixConfig.flowix.localPort}")
                add("-tp=${flowixConfig.database.port}")
                add("-mp=${flowixConfig.flowix.managePort}")
                add("-th=${flowixConfig.database.host}")
                add("--mock-path=${getMockDirectory().path}")
                add("--trace-path=${getLogDirectory().path}")
                val filters = flowixConfig.flowix.tracing.filters
                if (filters.isNotEmpty()) {
                    add("-filters=${filters.joinToString(",")}")
                }
                add("-ll=${flowixConfig.flowix.logLevel}")
                if (!flowixConfig.flowix.forceExit) {
                    add("--disable-force-exit=true")
                }
            }.toTypedArray()
        } ?: throw IllegalStateException("flowixConfig is not initialized")
    }

    /**
     * A maxHeapSize of 150 gives ["-Xmx150m"]; without it the array is empty.
     */
    fun getJVMArguments(): Array<String> {
        return flowixConfig?.let {flowixConfig ->
            buildList {
                flowixConfig.flowix.maxHeapSize?.let { maxHeapSize ->
                    add("-Xmx${maxHeapSize}m")
                }
            }.toTypedArray()
        } ?: throw IllegalStateException("flowixConfig is not initialized")
    }
}
