// Stand-in for the IntelliJ Platform API (not the IDE's code): plugin ids and descriptors.
package com.intellij.openapi.extensions

class PluginId private constructor(val idString: String) {
    override fun equals(other: Any?) = other is PluginId && other.idString == idString
    override fun hashCode() = idString.hashCode()
    override fun toString() = idString

    companion object {
        @JvmStatic
        fun getId(idString: String) = PluginId(idString)
    }
}

interface PluginDescriptor {
    val pluginId: PluginId
    val version: String?
}
