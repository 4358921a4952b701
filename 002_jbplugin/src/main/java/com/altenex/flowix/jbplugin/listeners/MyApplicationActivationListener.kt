/*
 * Hooks the platform's application-activation callback, whose handler runs whenever an IDE frame
 * becomes active.
 */
package com.altenex.flowix.jbplugin.listeners

import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.wm.IdeFrame

internal class MyApplicationActivationListener : ApplicationActivationListener {
    override fun applicationActivated(ideFrame: IdeFrame) {
    }
}
