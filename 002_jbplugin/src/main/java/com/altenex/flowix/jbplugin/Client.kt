/*
 * Keeps one socket connection to a server and turns its line-based messages into project events.
 * connect opens the socket, stores the socket, reader and writer in shared fields, and starts read
 * on an IO coroutine. write sends bytes through the stored writer, and getReady reports whether
 * all three fields are set. connect must succeed before write sends anything.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.listeners.Topics
import com.intellij.openapi.application.ApplicationManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ConnectException
import java.net.Socket
import java.util.NoSuchElementException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Client(private val address: String) {
    companion object {
        /**
         * This is in milliseconds, so with MAX_RETRIES at 10, connect gives up after about five
         * seconds of sleeping.
         */
        private const val RETRY_DELAY = 500L
        private const val MAX_RETRIES = 10
    }

    private var connection: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: OutputStream? = null
    /**
     * Without a platform Application, logging falls back to standard output.
     */
    private val log: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(Client::class.java)
    } else {
        SoutLogger(Client::class.java)
    }

    fun getReady(): Boolean {
        return connection != null && reader != null && writer != null
    }

    fun connect(port: Int): Boolean {
        var retryCount = 0
        // Only ConnectException triggers a retry, and any other exception from Socket reaches the
        // caller.
        while (retryCount < MAX_RETRIES) {
            try {
                val socket = Socket(address, port)
                connection = socket
                reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                writer = socket.getOutputStream()
                log.info("Connected to server at $address on port $port")

                // Reading runs on another thread, so connect returns as soon as the socket opens.
                CoroutineScope(Dispatchers.IO).launch {
                    read()
                }
                return true
            } catch (e: ConnectException) {
                // Thread.sleep blocks the calling thread between attempts.
                retryCount++
                Thread.sleep(RETRY_DELAY)
                log.info("Retrying connection to $address:$port after $retryCount retries")
            }
        }

        log.error("Could not connect to server after $retryCount retries")
        return false
    }


    fun write(message: ByteArray) {
        // Before connect succeeds this does nothing, and the bytes go out as given, so the caller
        // supplies any line ending.
        writer?.write(message)
    }

    private fun read() {
        try {
            while (true) {
                // readLine returns null at end of stream, which ends the loop.
                val message = reader?.readLine() ?: break
                // The first character picks the topic and the rest is the body, so "NSaved" gives
                // 'N' and "Saved".
                val command = message[0]
                val body = message.substring(1)
                val topic = when(command) {
                    'N' -> {
                        Topics.SERVER_NOTIFICATION_EVENT
                    }
                    'Q' -> {
                        Topics.SERVER_QUIT_EVENT
                    }
                    'L' -> {
                        Topics.UPDATE_LOADED_LIST_EVENT
                    }
                    'E' -> {
                        Topics.CORRUPTION_NOTICE_EVENT
                    }
                    else -> {
                        // Any other leading character throws out of read.
                        throw IllegalStateException("The client does not support message $command")
                    }
                }
                // Delivery runs later on the UI thread to whatever project ProjectContext holds at
                // that time, and the event is dropped if it is null.
                ApplicationManager.getApplication().invokeLater {
                    val project = ProjectContext.project
                    if (project != null) {
                        project.submitEvent(topic, body)
                    }
                }
                log.debug("Received server message with type: $command and body: $body")
            }
        } catch (e: NoSuchElementException) {
        }
        // This is reached when the stream ends, and the reader and writer are closed.
        log.info("The server disconnected")
        reader?.close()
        writer?.close()
    }
}
