/*
 * Listener for RENAME_FILE_REQUEST_EVENT, receiving a pair of strings per request.
 */
package com.pririvo.flowix.jbplugin.listeners

interface RenameFileRequestEvent : MessageEvent<Pair<String, String>>
