package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.data.TreeObject

/**
 * A mutable node: obj can be replaced and children can be edited in place.
 */
data class TreeElement(
    var obj: TreeObject,
    val children: MutableList<TreeElement> = mutableListOf(),
)
