/*
 * Sealed marker interface with no members; implementations must share this package and module.
 */
package com.pririvo.flowix.jbplugin.data

sealed interface TreeObject
