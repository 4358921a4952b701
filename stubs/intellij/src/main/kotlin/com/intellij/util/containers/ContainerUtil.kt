// Stand-in for the IntelliJ Platform API (not the IDE's code): collection helpers.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addAllIfNotNull(vararg elements: T?) {
    elements.filterNotNullTo(this)
}
