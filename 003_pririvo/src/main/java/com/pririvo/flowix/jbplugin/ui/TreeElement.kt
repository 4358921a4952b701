package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.TreeObject

/**
 * A mutable node: treeObject can be replaced and children can be edited in place.
 */
data class TreeElement(
    var treeObject: TreeObject,
    val children: MutableList<TreeElement> = mutableListOf(),
)
