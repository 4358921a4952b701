/*
 * Sets up one project's tool directory, config file, Sentry reporting and server launch arguments.
 * Construction reads the bundled build properties to fix the environment, publishes the directory
 * paths on the project, and starts Sentry. loadConfiguration must succeed before managePort,
 * getArguments or getJVMArguments are used, because these read the parsed config and throw while
 * it is null. installServer picks a network or resource installer and passes it the config path
 * and artifact name.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.FLOWIX_DEFAULT_CONFIG
import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.writeTo
import com.altenex.flowix.jbplugin.actions.ToolbarState
import com.altenex.flowix.jbplugin.configuration.FlowixConfig
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.configuration.NetworkServerInstaller
import com.altenex.flowix.jbplugin.configuration.ResourceServerInstaller
import com.altenex.flowix.jbplugin.data.serialization.FlowixConfigDeserializer
import com.altenex.flowix.jbplugin.data.serialization.RawReader
import com.altenex.flowix.jbplugin.data.serialization.SnakeYamlReader
import com.altenex.flowix.jbplugin.data.serialization.VirtualFileAccessor
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import io.sentry.Sentry
import io.sentry.protocol.App
import io.sentry.protocol.OperatingSystem
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import java.util.Properties

@Service(Service.Level.PROJECT)
class ConfigService(private val project: Project) {

    val flowixFileName = "flowix.yaml"
    /**
     * Stays null until loadFlowixConfig parses the file; a failed parse keeps any earlier value.
     */
    private var flowixConfig: FlowixConfig? = null
    private val settingsService = service<SettingsService>()
    /**
     * Built from basePath, so a project without one yields a path beginning with "null";
     * createConfigIfNotExists refuses that case.
     */
    val configPath: String = "${project.basePath}/.flowix"
    private val buildProperties = Properties()
    val environment: ENVIRONMENT
    private val yamlReader: RawReader = SnakeYamlReader(VirtualFileAccessor())
    private val logger: LoggerFacade

    /**
     * Initializers and init blocks run in source order, so this block may use buildProperties and
     * configPath (set above) but not networkInstaller, which is set below it.
     */
    init {
        ConfigService::class.java.classLoader.getResourceAsStream("buildProps").use { buildProperties.load(it) }
        environment = ENVIRONMENT.getEnvByName(buildProperties.getProperty("env"))
        // When no application instance is available, logging goes to standard output instead of
        // the IDE log.
        logger = if (ApplicationManager.getApplication() != null) {
            IJLogger(ConfigService::class.java)
        } else {
            SoutLogger(ConfigService::class.java)
        }
        Sentry.init { options ->
            options.dsn = System.getenv().getOrDefault("FLOWIX_SENTRY_DSN", "https://SENTRY_KEY_PLACEHOLDER@sentry.example/SENTRY_PROJECT_ID")
            options.environment = environment.sentryName()
            // A rate of 1.0 samples every transaction.
            options.tracesSampleRate = 1.0
            options.isDebug = false
            // Adds the IDE name and version and the OS to each event, then returns the event so
            // none are dropped.
            options.setBeforeSend { event, _ ->
                val info = ApplicationInfo.getInstance()
                event.contexts.setApp(App().apply {
                    appName = info.versionName
                    appVersion = info.fullVersion
                })
                event.contexts.setOperatingSystem(OperatingSystem().apply {
                    name = SystemInfo.OS_NAME
                    version = SystemInfo.OS_VERSION
                })
                event
            }
        }
        // Other components read these paths and the initial toolbar state back through the same
        // keys.
        project.putUserData(Keys.FLOWIX_PATH, configPath)
        project.putUserData(Keys.MOCK_PATH, mockDirectory)
        project.putUserData(Keys.SYSTEM_PATH, systemDirectory)
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(true, false))
        // Extracts the server version from the artifact file name
        val regex = "[a-z\\-]+(\\d\\.\\d\\.\\d(-SNAPSHOT)?)\\.jar"
        // For "server-1.2.3-SNAPSHOT.jar" group 1 is "1.2.3-SNAPSHOT"; only single-digit parts
        // match, so "1.10.0" gives null and the log shows "null".
        val version = Regex(regex).find(this.serverArtifactName)?.groupValues?.get(1)
        logger.info("Flowix server version: $version")
    }

    /**
     * Only the presence of the variable counts, so even an empty value selects the network
     * installer; it is read once per service instance.
     */
    private val networkInstaller = System.getenv("FX_NETWORK_INSTALLER") != null

    val serverArtifactName: String
        get() = buildProperties.getProperty("backName")
            ?: throw IllegalStateException("Unable to get the server artifact name")

    val version: String
        get() = buildProperties.getProperty("ver") ?: throw IllegalStateException("Unnable to get version")

    /**
     * Throws until loadConfiguration has succeeded, unlike debug below, which falls back to false.
     */
    val managePort: Int
        get() = flowixConfig?.flowix?.managePort ?: throw IllegalStateException("flowixConfig is null")
    val logDirectory: File
        get() = File("$configPath/$TRACE_DIR")
    val mockDirectory: File
        get() = File("$configPath/$MOCK_DIR")
    val systemDirectory: File
        get() = File("$configPath/$SYSTEM_DIR")

    val debug: Boolean
        get() = flowixConfig?.flowix?.debug ?: false

    fun loadConfiguration(): Boolean {
        // Short-circuits, so a missing base path or a failed write skips parsing and leaves the
        // config null.
        return createConfigIfNotExists() && loadFlowixConfig()
    }

    fun installServer() {
        if (networkInstaller) {
            NetworkServerInstaller().install(configPath, serverArtifactName)
        } else {
            ResourceServerInstaller().install(configPath, serverArtifactName)
        }
    }

    private fun createConfigIfNotExists(): Boolean {
        if (project.basePath == null) {
            return false
        }
        // The directories use the same names as the getters above, so the paths placed on the
        // project match what is created here.
        val flowixDir = File(project.basePath!!, ".flowix")
        if (!flowixDir.exists()) {
            flowixDir.mkdirs()
        }
        val dataDir = File(flowixDir, TRACE_DIR)
        val mocksDir = File(flowixDir, MOCK_DIR)
        val systemDir = File(flowixDir, SYSTEM_DIR)
        // mkdirs on a directory that already exists does nothing, so repeated loads are harmless.
        dataDir.mkdirs()
        mocksDir.mkdirs()
        systemDir.mkdirs()
        val flowixConfigFile = File(flowixDir, flowixFileName)

        // An existing config file is never overwritten; only a missing one gets the default
        // content, and the write result becomes the return value.
        if (!flowixConfigFile.exists()) {
            val result = FLOWIX_DEFAULT_CONFIG.writeTo(flowixConfigFile)
            notifyInfo("Created .flowix")
            return result
        }
        return true
    }

    private fun excludeFromIndexing() {
        val flowixDir =
            LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath)
                ?: throw IllegalStateException(".flowix not found")
        val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return
        ApplicationManager.getApplication().runWriteAction {
            val modifiableModel = ModuleRootManager.getInstance(module).modifiableModel
            val contentEntry = modifiableModel.contentEntries.firstOrNull {
                it.file != null && flowixDir.path.startsWith(it.file!!.path)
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
        val file: Path = Paths.get("$configPath/$flowixFileName")
        // The elvis returns before the assignment, so a null parse leaves flowixConfig as it was.
        flowixConfig = FlowixConfigDeserializer(yamlReader).parse(file) ?: return false
        return true
    }

    fun getArguments(): Array<String> {
        val config = flowixConfig ?: throw IllegalStateException("flowixConfig is not initialized")
        val arguments = mutableListOf<String>()
        // Each flag is built from the parsed config; for example localPort 8080 gives "-lp=8080".
        arguments.add("-lp=${config.flowix.localPort}")
        arguments.add("-tp=${config.database.port}")
        arguments.add("-mp=${config.flowix.managePort}")
        arguments.add("-th=${config.database.host}")
        arguments.add("--mock-path=${mockDirectory.path}")
        arguments.add("--trace-path=${logDirectory.path}")
        if (config.flowix.autonomousMode) {
            arguments.add("--autonomous")
        }
        if (config.flowix.tracing.filters.isNotEmpty()) {
            // Filters ["a", "b"] become "-filters=a,b"; with no filters the flag is left out
            // entirely.
            arguments.add("-filters=${config.flowix.tracing.filters.joinToString(",")}")
        }
        arguments.add("-ll=${config.flowix.logLevel}")
        if (!config.flowix.forceExit) {
            // The flag is added only when forceExit is false.
            arguments.add("--disable-force-exit=true")
        }
        // Statistics follow the application-level user setting, not the project file.
        if (UserSettings.yes(settingsService.userSettings.anonymousStatistic)) {
            arguments.add("--enable-statistics")
        }
        // Uses the lowercase toString, e.g. "-env=production".
        arguments.add("-env=${environment}")
        return arguments.toTypedArray()
    }

    fun getJVMArguments(): Array<String> {
        val config = flowixConfig ?: throw IllegalStateException("flowixConfig is not initialized")
        val arguments = mutableListOf<String>()
        if (config.flowix.maxHeapSize != null) {
            // A maxHeapSize of 512 gives "-Xmx512m"; when it is null the array is empty.
            arguments.add("-Xmx${config.flowix.maxHeapSize}m")
        }
        return arguments.toTypedArray()
    }

    enum class ENVIRONMENT {
        DEVELOP,
        PRODUCTION;

        /**
         * Lowercasing with Locale.ROOT keeps the output the same in every default locale, e.g.
         * "develop".
         */
        override fun toString(): String {
            return this.name.lowercase(Locale.ROOT)
        }

        fun sentryName(): String {
            // Builds on toString, so PRODUCTION reports as "front-production".
            return "front-$this"
        }

        companion object {
            fun getEnvByName(name: String): ENVIRONMENT {
                // Trimming and locale-independent uppercasing accept input such as "
                // production\n"; any other name throws and stops service construction.
                return when (name.trim().uppercase()) {
                    "DEVELOP" -> ENVIRONMENT.DEVELOP
                    "PRODUCTION" -> ENVIRONMENT.PRODUCTION
                    else -> {
                        throw IllegalStateException("Unknown env $name")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Subdirectory names under .flowix, shared by the getters and by createConfigIfNotExists.
         */
        const val TRACE_DIR = "traces"
        const val MOCK_DIR = "mocks"
        const val SYSTEM_DIR = "system"
    }

}
