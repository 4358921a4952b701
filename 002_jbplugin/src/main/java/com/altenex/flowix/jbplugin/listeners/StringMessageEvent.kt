package com.altenex.flowix.jbplugin.listeners

/**
 * Named subtype lets String-payload topics share one listener class.
 */
fun interface StringMessageEvent : MessageEvent<String>
