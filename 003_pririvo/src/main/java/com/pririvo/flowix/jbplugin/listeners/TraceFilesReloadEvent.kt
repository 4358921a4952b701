/*
 * Parameterless listener bound to TRACE_FILES_RELOAD_EVENT in Topics, invoked via run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface TraceFilesReloadEvent : RunEvent
