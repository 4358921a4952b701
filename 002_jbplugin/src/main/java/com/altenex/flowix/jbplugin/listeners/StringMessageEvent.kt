package com.altenex.flowix.jbplugin.listeners

/**
 * Named subtype lets String-payload topics share one listener class.
 */
interface StringMessageEvent : MessageEvent<String>
