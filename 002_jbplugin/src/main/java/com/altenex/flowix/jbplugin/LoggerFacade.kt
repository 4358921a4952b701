/*
 * Lets Client log the same way through the IDE logger or through standard output.
 */
package com.altenex.flowix.jbplugin

interface LoggerFacade {
    fun error(message: String?)
    fun warn(message: String?)
    fun info(message: String?)
    fun debug(message: String?)
    fun trace(message: String?)
}
