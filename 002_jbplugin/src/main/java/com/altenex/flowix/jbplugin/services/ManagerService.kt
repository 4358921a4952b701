/*
 * Sends management commands to a server on localhost, using the port taken from ConfigService. The
 * Client must be connected first: each send checks client.getReady() and throws
 * IllegalStateException when it is not ready. Every message starts with a 5-byte header, a
 * one-byte command code followed by a four-byte size. Simple commands leave the size at zero and
 * send no body, while payload commands fill in the size and then write JSON bytes. Connect and
 * stop also publish project events.
 */
package com.altenex.flowix.jbplugin.services

import com.altenex.flowix.jbplugin.Client
import com.altenex.flowix.jbplugin.Command
import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.data.WorkspaceInfo
import com.altenex.flowix.jbplugin.internal.int4
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.submitEvent
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ManagerService(private val project: Project) : Disposable {

    /**
     * ConfigService is looked up once, at construction, so if it is missing the service itself
     * cannot be created.
     */
    private val configService = project.getService(ConfigService::class.java)
      ?: throw serviceNotFoundError(project, ConfigService::class.java)
    /**
     * The host is fixed here, and the port is given only when connect() runs.
     */
    private var client = Client("localhost")
    /**
     * Without an IntelliJ Application, for example outside the IDE, logging goes to stdout
     * instead.
     */
    private val log: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(ManagerService::class.java) else SoutLogger(ManagerService::class.java)

    fun connect(): Boolean  {
        return client.connect(configService.managePort)
            .also {
                // APP_CONNECTED is published only on success, and the Boolean is returned
                // unchanged.
                if (it) project.submitEvent(Topics.APP_CONNECTED)
            }
    }

    fun enableLog() {
        sendSimpleCommand(Command.LOG)
    }

    fun disableLog() {
        sendSimpleCommand(Command.LOG_STOP)
    }

    fun stopServer() {
        // The disconnect event is published before QUIT is sent, so it still fires if the send
        // throws because the connection is not ready.
        project.submitEvent(Topics.APP_DISCONNECTED)
        sendSimpleCommand(Command.QUIT)
    }

    fun generateData(metadataPath: String) {
        // The path is JSON-encoded, so C:\m is sent as the quoted text "C:\\m".
        sendPayloadCommand(Command.GENERATE_DATA, ObjectMapper().writeValueAsString(metadataPath))
    }

    fun sendWorkspaceInfo(workspaceInfo: WorkspaceInfo) {
        sendPayloadCommand(Command.SEND_WORKSPACE_INFO, ObjectMapper().writeValueAsString(workspaceInfo))
    }

    override fun dispose() {

    }

    private fun sendSimpleCommand(command: Command) {
        if (!client.getReady()) {
            throw IllegalStateException("Management connection not ready")
        }
        this.log.debug("Sending management message from client: cmd=$command")

        // Bytes 1 to 4 stay zero, so the size field reads 0 and no body follows.
        val data = ByteArray(5) // 1 byte cmd + 4 bytes size
        data[0] = command.value.code.toByte()

        client.write(data)
    }

    private fun sendPayloadCommand(command: Command, payloadData: String?) {
        if (!client.getReady()) {
            throw IllegalStateException("Management connection not ready")
        }
        this.log.debug("Sending management message from client: cmd=${command}, data=${payloadData}")

        val message = payloadData.toBytesOrError()

        val header = ByteArray(1 + 4) // 1 byte cmd + 4 bytes size
        header[0] = command.value.code.toByte()
        // The size is the byte count, not the character count: "é" encodes to 2 bytes.
        int4(header, 1, message.size)

        // The header and the body go out as two separate writes.
        client.write(header)
        client.write(message)
    }

    private fun String?.toBytesOrError(): ByteArray {
        // A null payload throws before anything is written.
        return this?.toByteArray() ?: throw IllegalStateException("data can't be null for this message")
    }
}
