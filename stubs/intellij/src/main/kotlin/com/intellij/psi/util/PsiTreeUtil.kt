// Stand-in for the IntelliJ Platform API (not the IDE's code): searches in a syntax tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
    /** All elements of the class below the element, in document order. */
    @JvmStatic
    fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<out T>): Collection<T> =
        element?.children.orEmpty().flatMap { listOfNotNull(aClass.castOrNull(it)) + findChildrenOfType(it, aClass) }

    private fun <T> Class<out T>.castOrNull(o: Any): T? = if (isInstance(o)) cast(o) else null
}
