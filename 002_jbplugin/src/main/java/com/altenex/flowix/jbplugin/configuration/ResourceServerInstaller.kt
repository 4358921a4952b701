package com.altenex.flowix.jbplugin.configuration

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * This implementation assumes that the server is bundled within the plugin itself, which
 * constrains the plugin to work with exactly one server version
 */
class ResourceServerInstaller : ServerInstaller {
  override fun install(jarPath: String, artifactName: String) {
    File(jarPath).listFiles()?.find { it.name.endsWith(".jar") }?.delete()
    val resource =
      this::class.java.classLoader.getResourceAsStream(artifactName)
        ?: throw IllegalStateException("Artifact $jarPath not found")
    resource.use { Files.copy(it, Paths.get(jarPath, artifactName), StandardCopyOption.REPLACE_EXISTING) }
  }
}
