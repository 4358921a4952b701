/*
 * Parameterless listener bound to MOCK_FILES_RELOAD_EVENT in Topics, invoked via run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface MockFilesReloadEvent : RunEvent
