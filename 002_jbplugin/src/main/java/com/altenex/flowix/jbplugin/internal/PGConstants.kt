/*
 * Holds PostgreSQL command tags, transaction-state letters and the commands counted as queries.
 */
package com.altenex.flowix.jbplugin.internal

object PGConstants {
    val STATUS_LIST = listOf("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "MOVE", "FETCH", "COPY")
    val TRANSACTION_STATE_LIST = listOf("I", "T", "E")
    val SELECT_QUERIES = setOf("SELECT", "SHOW", "FETCH")
}
