/*
 * Listener for topics whose payload is a pair of two strings.
 */
package com.altenex.flowix.jbplugin.listeners

fun interface RenameFileRequestEvent : MessageEvent<Pair<String, String>>
