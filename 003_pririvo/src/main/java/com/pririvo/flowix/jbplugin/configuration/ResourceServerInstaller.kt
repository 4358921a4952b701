/*
 * Installs a server JAR from the plugin's classpath: it deletes the first .jar listed in the
 * target directory, then copies the resource named artifactName there, replacing any existing
 * file.
 */
package com.pririvo.flowix.jbplugin.configuration

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class ResourceServerInstaller: ServerInstaller {
    override fun install(jarPath: String, artifactName: String) {
        File(jarPath).listFiles()?.firstOrNull { it.name.endsWith(".jar") }?.delete()
        val resourceAsStream = javaClass.classLoader.getResourceAsStream(artifactName)
        if (resourceAsStream != null) {
            resourceAsStream.use {
                Files.copy(it, Paths.get(jarPath, artifactName), StandardCopyOption.REPLACE_EXISTING)
            }
            return;
        }
        // Reached only when the classpath has no such resource.
        throw IllegalStateException("Artifact $jarPath not found")
    }
}
