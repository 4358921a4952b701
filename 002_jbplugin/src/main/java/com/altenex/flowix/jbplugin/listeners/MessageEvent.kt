/*
 * Generic one-method listener; the sub-interfaces fix T to each topic's payload type.
 */
package com.altenex.flowix.jbplugin.listeners

fun interface MessageEvent<T> {
    fun send(message: T)
}
