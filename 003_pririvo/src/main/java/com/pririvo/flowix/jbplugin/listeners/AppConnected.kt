/*
 * Parameterless listener for the APP_CONNECTED topic, fired through run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface AppConnected : RunEvent
