// Stand-in for the IntelliJ Platform API (not the IDE's code): the loaded plugins.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId

interface IdeaPluginDescriptor : PluginDescriptor

object PluginManagerCore {
    private val plugins = LinkedHashMap<PluginId, IdeaPluginDescriptor>()

    /** Called by the stand-in's plugin loader. */
    fun register(descriptor: IdeaPluginDescriptor) {
        plugins[descriptor.pluginId] = descriptor
    }

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = plugins[id]
}
