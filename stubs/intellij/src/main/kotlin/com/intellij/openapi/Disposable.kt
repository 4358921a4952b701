// Stand-in for the IntelliJ Platform API (not the IDE's code): something that releases its resources when disposed.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
