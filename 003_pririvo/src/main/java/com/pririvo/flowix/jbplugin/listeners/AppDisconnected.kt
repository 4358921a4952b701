/*
 * Parameterless listener for the APP_DISCONNECTED topic, fired through run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface AppDisconnected : RunEvent
