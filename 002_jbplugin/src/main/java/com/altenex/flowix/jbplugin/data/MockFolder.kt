/*
 * Describes a named folder at a path, with an enabled flag, as a tree node.
 */
package com.altenex.flowix.jbplugin.data

data class MockFolder(
    val name: String,
    val path: String,
    var enabled: Boolean,
) : TreeObject {
    override fun toString() = name
}
