/*
 * Parameterless listener bound to TRACE_TREE_REFRESHING_EVENT in Topics, invoked via run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface TraceTreeRefreshingEvent : RunEvent
