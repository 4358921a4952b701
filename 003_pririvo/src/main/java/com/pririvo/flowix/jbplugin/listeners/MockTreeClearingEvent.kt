/*
 * Parameterless listener bound to MOCK_TREE_CLEARING_EVENT in Topics, invoked via run().
 */
package com.pririvo.flowix.jbplugin.listeners

interface MockTreeClearingEvent : RunEvent
