/*
 * Represents a folder node in the tree, labelled by its name, whose equals and hashCode are
 * spelled out over the same three properties the data class itself would use.
 */
package com.pririvo.flowix.jbplugin.data

data class MockFolder(
    val name: String,
    val path: String,
    var enabled: Boolean
) : TreeObject {

    override fun toString() = name

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + enabled.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MockFolder) return false
        if (name != other.name) return false
        if (path != other.path) return false
        if (enabled != other.enabled) return false
        return true
    }

}
