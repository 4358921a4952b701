/*
 * Names the two mock modes, editing and viewing, each with a fixed display title.
 */
package com.pririvo.flowix.jbplugin.data

sealed interface MockType {
    val title: String

    data object MOCK : MockType {
        override val title: String = "Mock Editor"
    }

    data object TRACE : MockType {
        override val title: String = "Mock Viewer"
    }
}
