// Stand-in for the IntelliJ Platform API (not the IDE's code): compares version strings.
package com.intellij.util.text

/** Compares dot-separated parts numerically where both are numbers, else as text; "2024.1.2" > "2024.1". */
object VersionComparatorUtil {
    @JvmStatic
    fun compare(v1: String?, v2: String?): Int {
        val a = v1.orEmpty().split('.')
        val b = v2.orEmpty().split('.')
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i) ?: return -1
            val y = b.getOrNull(i) ?: return 1
            val c = x.toBigIntegerOrNull()?.let { n -> y.toBigIntegerOrNull()?.let(n::compareTo) } ?: x.compareTo(y)
            if (c != 0) return c
        }
        return 0
    }
}
