/*
 * Contract for placing a server JAR named artifactName into directory jarPath.
 */
package com.pririvo.flowix.jbplugin.configuration

interface ServerInstaller {
    fun install(jarPath: String, artifactName: String);
}
