// Stand-in for the IntelliJ Platform API (not the IDE's code): a callback taking one value.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
