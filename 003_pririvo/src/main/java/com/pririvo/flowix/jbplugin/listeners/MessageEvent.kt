/*
 * Generic one-argument listener; contravariant T lets handlers of a broader type accept narrower
 * messages.
 */
package com.pririvo.flowix.jbplugin.listeners

interface MessageEvent<in T> {
    fun send(message: T)
}
