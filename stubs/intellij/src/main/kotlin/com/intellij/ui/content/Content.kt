// Stand-in for the IntelliJ Platform API (not the IDE's code): the contents of a tool window.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent?)

abstract class ContentFactory {
    abstract fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content

    companion object {
        @JvmStatic
        fun getInstance(): ContentFactory = object : ContentFactory() {
            override fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean) = Content(component)
        }
    }
}

/** Shows the last added content in the tool window's component. */
class ContentManager(private val host: JComponent) {
    fun addContent(content: Content) {
        host.removeAll()
        content.component?.let { host.add(it) }
        host.revalidate()
    }
}
