/*
 * Parameterless listener bound to MOCK_TREE_REFRESHING_EVENT in Topics, invoked via run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface MockTreeRefreshingEvent : RunEvent
