/*
 * Single-method listener that receives a DataGenRequest through a message-bus topic.
 */
package com.altenex.flowix.jbplugin.listeners

import com.altenex.flowix.jbplugin.data.DataGenRequest

fun interface GenerationRequestEvent : MessageEvent<DataGenRequest>
