/*
 * Listener for SERVER_QUIT_EVENT, receiving one String per send() call.
 */
package com.pririvo.flowix.jbplugin.listeners

interface QuitEvent : MessageEvent<String>
