// Stand-in for the IntelliJ Platform API (not the IDE's code): UI utilities.
package com.intellij.util.ui

import com.intellij.util.containers.JBTreeTraverser
import java.awt.Component
import java.awt.Container

object UIUtil {
    /** Walks [component] and all its descendants (pre-order). */
    @JvmStatic
    fun uiTraverser(component: Component?): JBTreeTraverser<Component> =
        JBTreeTraverser(component) { c -> (c as? Container)?.components?.asList() ?: emptyList() }
}

/** The text a component shows while it is empty. */
open class StatusText {
    var text: String = ""
}
