/*
 * Tells mock editing apart from trace viewing; each mode carries its display title.
 */
package com.altenex.flowix.jbplugin.data

sealed interface MockType {

    val title: String

    data object MOCK : MockType {
        override val title = "Mock Editor"
    }

    data object TRACE : MockType {
        override val title = "Trace Viewer"
    }

}
