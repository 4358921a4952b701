/*
 * Payload-free listener: subscribers simply run when the topic fires.
 */
package com.altenex.flowix.jbplugin.listeners

fun interface RunEvent {
    fun run()
}
