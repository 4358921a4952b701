/*
 * Forwards each LoggerFacade call to the IntelliJ platform Logger made for the given class, at the
 * matching level, so messages land in the IDE log.
 */
package com.altenex.flowix.jbplugin

import com.intellij.openapi.diagnostic.Logger

class IJLogger(cl: Class<*>) : LoggerFacade {
    private val logger = Logger.getInstance(cl)
    override fun error(message: String?) {
        logger.error(message)
    }

    override fun warn(message: String?) {
        logger.warn(message)
    }

    override fun info(message: String?) {
        logger.info(message)
    }

    override fun trace(message: String?) {
        logger.trace(message)
    }

    override fun debug(message: String?) {
        logger.debug(message)
    }
}
