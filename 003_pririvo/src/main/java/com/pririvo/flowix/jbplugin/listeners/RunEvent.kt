/*
 * Base no-argument callback that every parameterless topic listener in Topics extends.
 */
package com.pririvo.flowix.jbplugin.listeners

interface RunEvent {
    fun run()
}
