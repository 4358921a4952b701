/*
 * String listener shared by the server-notification, corruption-notice and loaded-list topics.
 */
package com.pririvo.flowix.jbplugin.listeners

interface StringMessageEvent : MessageEvent<String>
