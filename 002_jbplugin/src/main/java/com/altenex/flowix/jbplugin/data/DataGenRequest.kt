/*
 * Carries one generation request: a mock id, a row count and per-column options.
 */
package com.altenex.flowix.jbplugin.data

import java.util.UUID

data class DataGenRequest(
    val mockId: UUID,
    val rowsCount: Int,
    val options: List<DataGenOptions>,
)
