/*
 * Downloads the server JAR over HTTP into the given directory. The address comes from environment
 * variables, read once per instance. Any failure is logged and shown as an error notification, and
 * the partial file is removed.
 */
package com.altenex.flowix.jbplugin.configuration

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.notifyError
import com.intellij.openapi.application.ApplicationManager
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import org.apache.http.HttpHost
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClients

class NetworkServerInstaller : ServerInstaller {

  private val jarLocationHost: String = System.getenv("JAR_LOCATION_HOST") ?: "localhost"
  /**
   * An unset variable falls back to 8000, but a non-numeric value makes toInt throw during
   * construction.
   */
  private val jarLocationPort: Int = System.getenv("JAR_LOCATION_PORT")?.toInt() ?: 8000

  /**
   * Outside a running IntelliJ application there is no Application, so logging goes to standard
   * output.
   */
  private val logger: LoggerFacade =
    when (ApplicationManager.getApplication()) {
      null -> SoutLogger(NetworkServerInstaller::class.java)
      else -> IJLogger(NetworkServerInstaller::class.java)
    }

  override fun install(jarPath: String, artifactName: String) {
    HttpClients.createDefault().use { client ->
      val jarFile = Paths.get(jarPath, artifactName)
      // Opening the stream creates or truncates the target file before the request, so the failure
      // path must delete it.
      val out = FileOutputStream(jarFile.toFile())
      val result =
        try {
          val get = HttpGet("/file")
          client.execute(HttpHost(jarLocationHost, jarLocationPort), get).let {
            when (it.statusLine.statusCode) {
              200 -> {
                it.entity.writeTo(out)
                out.close()
                true
              }
              else -> false
            }
          }
        } catch (e: Exception) {
          logger.warn("Failed to connect to server at $jarLocationHost:$jarLocationPort")
          false
        }
      if (!result) {
        val errMsg = "Failed to load a server JAR file to path: $jarPath"
        logger.warn(errMsg)
        notifyError(errMsg)
        out.close()
        Files.delete(jarFile)
      }
    }
  }
}
