/*
 * Sends management commands to the running server over a Client bound to localhost. connect must
 * succeed first, because sendCmd refuses to write while the client is not ready and throws
 * IllegalStateException. QUIT, LOG and LOG_STOP go out as a bare 5-byte header whose length field
 * is zero. INCLUDE_MOCKS and EXCLUDE_MOCKS add a JSON array of mock UUIDs as the payload.
 */
package com.pririvo.flowix.jbplugin.services

import com.pririvo.flowix.jbplugin.Client
import com.pririvo.flowix.jbplugin.Command
import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.pririvo.flowix.jbplugin.internal.int4
import com.pririvo.flowix.jbplugin.listeners.Topics
import com.pririvo.flowix.jbplugin.submitEvent
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import java.util.UUID

@Service(Service.Level.PROJECT)
class ManagerService(private val project: Project) : Disposable {

    private val configService = project.getService(ConfigService::class.java) ?: throw serviceNotFoundError(project, ConfigService::class.java)

    private var client = Client("localhost")

    private val log: LoggerFacade = if(ApplicationManager.getApplication() != null)  IJLogger(ManagerService::class.java) else SoutLogger(
        ManagerService::class.java)

    fun connect(): Boolean {
        val ready = client.connect(configService.managePort)
        // `APP_CONNECTED` is published only when `client.connect` succeeds.
        if (ready) project.submitEvent(Topics.APP_CONNECTED)
        return ready
    }

    fun enableLog() = sendCmd(Command.LOG)

    fun disableLog() = sendCmd(Command.LOG_STOP)

    @OptIn(ExperimentalStdlibApi::class)
    fun stopServer() {
        // APP_DISCONNECTED is published before QUIT is written, so listeners such as FlowixService
        // clear their ready flag even if sendCmd then throws because the connection is not ready.
        project.submitEvent(Topics.APP_DISCONNECTED)
        sendCmd(Command.QUIT)
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun enableMocks(ids: List<UUID>) = sendCmd(Command.INCLUDE_MOCKS, ObjectMapper().writeValueAsString(ids))

    @OptIn(ExperimentalStdlibApi::class)
    fun disableMocks(ids: List<UUID>) = sendCmd(Command.EXCLUDE_MOCKS, ObjectMapper().writeValueAsString(ids))

    // Each message starts with a 5-byte header: the command byte followed by the payload length
    @OptIn(ExperimentalStdlibApi::class)
    private fun sendCmd(cmd: Command, data: String? = null){
        if(!client.ready) {
            throw IllegalStateException("Management connection not ready")
        }
        log.debug("Sending management message from client: cmd=$cmd, data=$data")
        when(cmd) {
            Command.QUIT -> {
                // A new ByteArray starts zeroed, so only the command byte is set and the length
                // bytes stay 0.
                client.write(ByteArray(5).apply {
                    this[0] ='Q'.code.toByte()
                })
            }
            Command.INCLUDE_MOCKS ,Command.EXCLUDE_MOCKS ->{
                val cmdChar = if(cmd == Command.INCLUDE_MOCKS) 'I' else 'E'
                if(data != null) {
                    val msgBytes = data.encodeToByteArray()
                    val header = ByteArray(5)
                    header[0] = cmdChar.code.toByte()
                    // The length counts the encoded bytes of data, not its characters; the header
                    // and the payload go out as two separate writes.
                    int4(header, 1, msgBytes.size)
                    client.write(header)
                    client.write(msgBytes)
                } else {
                    throw IllegalArgumentException("data can't be null for <$cmdChar> message")
                }
            }
            Command.LOG -> {
                client.write(ByteArray(5).apply {
                    this[0] ='L'.code.toByte()
                })
            }
            Command.LOG_STOP -> {
                client.write(ByteArray(5).apply {
                    this[0] ='l'.code.toByte()
                })
            }
        }
    }

    override fun dispose() {

    }
}
