/*
 * Prints each message to standard output as class name, level and text, so class a.B logging "hi"
 * at info prints "a.B:INFO: hi". A null message prints as empty text, and no level is filtered
 * out.
 */
package com.altenex.flowix.jbplugin

class SoutLogger(cl : Class<*>): LoggerFacade {
    private val clName = cl.name
    private val log = { lvl: String, message: String ->
        println("$clName:$lvl: $message")
    }

    override fun error(message: String?) {
        log("ERROR", message ?: "")
    }

    override fun warn(message: String?) {
        log("WARN", message ?: "")
    }

    override fun info(message: String?) {
        log("INFO", message ?: "")
    }

    override fun trace(message: String?) {
        log("TRACE", message ?: "")
    }

    override fun debug(message: String?) {
        log("DEBUG", message ?: "")
    }
}
