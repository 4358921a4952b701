/*
 * Helpers that treat any query type absent from PGConstants.SELECT_QUERIES as having no table
 * data, and show the matching error.
 */
package com.altenex.flowix.jbplugin.ui

import com.altenex.flowix.jbplugin.internal.PGConstants
import com.intellij.openapi.ui.Messages

fun isNoQueryType(type: String): Boolean {
    return !PGConstants.SELECT_QUERIES.contains(type)
}

fun showQueryTypeError() {
    Messages.showErrorDialog("Table data is not available for this query type", "Error")
}
