/*
 * Downloads a server JAR over HTTP from a host and port read from environment variables, writing
 * it to artifactName inside the jarPath directory. A request that throws or answers with any
 * status other than 200 logs a warning, shows an error notification in the project and deletes the
 * target file.
 */
package com.pririvo.flowix.jbplugin.configuration

import com.pririvo.flowix.jbplugin.IJLogger
import com.pririvo.flowix.jbplugin.LoggerFacade
import com.pririvo.flowix.jbplugin.SoutLogger
import com.pririvo.flowix.jbplugin.notifyError
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.apache.http.HttpHost
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClients

class NetworkServerInstaller(private val project: Project) : ServerInstaller {
    private val jarLocationHost = System.getenv("JAR_LOCATION_HOST") ?: "localhost"
    /**
     * Read once at construction: unset gives 8000, and a non-numeric value makes toInt throw while
     * the installer is built.
     */
    private val jarLocationPort = System.getenv("JAR_LOCATION_PORT")?.toInt() ?: 8000

    private val logger: LoggerFacade =
            if (ApplicationManager.getApplication() != null) IJLogger(NetworkServerInstaller::class.java)
            else SoutLogger(NetworkServerInstaller::class.java);

    override fun install(jarPath: String, artifactName: String) {
        HttpClients.createDefault().use { client ->
            val jarFile: Path = Paths.get(jarPath, artifactName);
            // Opened before the request, so the file exists even if the download fails; the
            // failure branch closes and deletes it.
            val out: FileOutputStream = FileOutputStream(jarFile.toFile());
            val result = try {
                val host = HttpHost(this.jarLocationHost, this.jarLocationPort);
                val httpget = HttpGet("/file");
                val response = client.execute(host, httpget)
                // Only status 200 counts as success; with the defaults the request is GET /file on
                // localhost:8000.
                if (response!!.getStatusLine().getStatusCode() == 200) {
                    response.entity.writeTo(out)
                    out.close()
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                this.logger.warn("Failed to connect to server at ${this.jarLocationHost}:${this.jarLocationPort}")
                false;
            }
            if (!result) {
                val errMsg = "Failed to load a server JAR file to path: $jarPath";
                this.logger.warn(errMsg)
                notifyError(project, errMsg);
                out.close()
                Files.delete(jarFile)
                return;
            }
        }

    }
}
