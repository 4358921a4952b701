/*
 * Implements the platform's application-activation callback, which receives the IDE frame that has
 * just become active.
 */
package com.pririvo.flowix.jbplugin.listeners

import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.wm.IdeFrame

internal class MyApplicationActivationListener : ApplicationActivationListener {
    override
    fun applicationActivated(ideFrame: IdeFrame) {
    }
}
