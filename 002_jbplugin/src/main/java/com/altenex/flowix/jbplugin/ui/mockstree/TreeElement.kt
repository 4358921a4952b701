package com.altenex.flowix.jbplugin.ui.mockstree

import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockFolder
import com.altenex.flowix.jbplugin.data.TreeObject

/**
 * Children are kept sorted by COMPARATOR. The set treats elements that compare as 0, such as two
 * mocks with equal ids, as one.
 */
data class TreeElement(
    var treeObject: TreeObject,
    val children: MutableSet<TreeElement> = sortedSetOf(COMPARATOR)
) {

    companion object {

        /**
         * Folders sort before mocks, and mocks sort by id.
         */
        val COMPARATOR = Comparator<TreeElement> { a, b ->
            if (a.treeObject is MockFolder && b.treeObject is MockFolder) {
                val aPath = (a.treeObject as MockFolder).path
                val bPath = (b.treeObject as MockFolder).path

                // Folders whose paths end with a numeric suffix are ordered by that number
                val regex = Regex(".+_\\d+")
                if (regex.matches(aPath) && regex.matches(bPath)) {
                    // This gives numeric order, so "data_2" sorts before "data_10", which a string
                    // compare would put first; equal numbers fall back to the path.
                    aPath.substringAfterLast("_").toBigInteger().compareTo(bPath.substringAfterLast("_").toBigInteger())
                        .takeIf { it != 0 } ?: aPath.compareTo(bPath)
                } else {
                    aPath.compareTo(bPath)
                }
            } else if (a.treeObject is MockFolder && b.treeObject is Mock) {
                -1
            } else if (a.treeObject is Mock && b.treeObject is Mock) {
                val aId = (a.treeObject as Mock).id
                val bId = (b.treeObject as Mock).id

                aId.compareTo(bId)
            } else if (a.treeObject is Mock && b.treeObject is MockFolder) {
                1
            } else {
                0
            }
        }

    }
}
