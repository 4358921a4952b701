/*
 * Reads YAML through a RawReader and pulls typed fields out of the resulting maps. Every failure
 * is written to a log and shown as an IDE error notification. The file-level readers swallow the
 * failure and return null. The field readers report the failure and then rethrow, so the caller
 * decides whether one bad field aborts a whole entry. Each failure path uses IJLogger when an
 * application instance exists and SoutLogger otherwise.
 */
package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.LoggerFacade
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.notifyError
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path

fun RawReader.safeReadMap(path: Path): Map<String, Any>? {
    return this.safeRead<Map<String, Any>>(path)
}

fun RawReader.safeReadMultiMap(path: Path): List<Map<String, Any>>? {
    return this.safeRead<List<Map<String, Any>>>(path)
}

/**
 * Any Throwable is caught here, including read errors and YAML syntax errors, so callers get null
 * instead of an exception. An empty file also gives null.
 */
private inline fun <reified T> RawReader.safeRead(path: Path): T? {
    try {
        return this.readYaml(path)
    } catch (e: Throwable) {
        val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(RawReader::class.java)
        else SoutLogger(RawReader::class.java)
        logger.error(e.message)
        notifyError("Failed to read YAML file: $path")
        return null
    }
}

/**
 * A missing key gives null, and casting null to a non-null Map throws, so an absent field and a
 * wrong-typed field take the same path. Element types are not checked.
 */
@Suppress("UNCHECKED_CAST")
inline fun Map<String, Any>.safeReadSubMap(name: String): Map<String, Any> {
    try {
        return this[name] as Map<String, Any>
    } catch (e: Throwable) {
        val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(Map::class.java)
        else SoutLogger(Map::class.java)
        logger.error(e.message)
        notifyError("Failed to parse YAML field: $name")
        throw e
    }
}

/**
 * List elements are not checked, so a non-string element fails only later, when a caller reads it
 * as a String.
 */
@Suppress("UNCHECKED_CAST")
inline fun Map<String, Any>.safeReadSubList(name: String): List<String> {
    try {
        return this[name] as List<String>
    } catch (e: Throwable) {
        val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(Map::class.java)
        else SoutLogger(Map::class.java)
        logger.error(e.message)
        notifyError("Failed to parse YAML field: $name")
        throw e
    }
}

/**
 * A missing key throws unless T is nullable. For a generic T, only the raw class is checked.
 */
inline fun <reified T> Map<String, Any>.safeReadSubElement(name: String): T {
    try {
        return this[name] as T
    } catch (e: Throwable) {
        val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(Map::class.java)
        else SoutLogger(Map::class.java)
        logger.error(e.message)
        notifyError("Failed to parse YAML field: $name")
        throw e
    }
}
