// Stand-in for the IntelliJ Platform API (not the IDE's code): validation builder and component predicates of the UI DSL.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComboBox
import javax.swing.JComponent

/** Receiver of the DSL's validation lambdas: builds a [ValidationInfo] attached to [component]. */
open class ValidationInfoBuilder(val component: JComponent) {
    fun error(message: String): ValidationInfo = ValidationInfo(message, component)
}

/** A condition on some component's state that reports each change to its listeners. */
abstract class ComponentPredicate : () -> Boolean {
    abstract fun addListener(listener: (Boolean) -> Unit)
}

/** True while the combo box's selected item satisfies [predicate]; re-evaluated on every selection event. */
fun <T> JComboBox<T>.selectedValueMatches(predicate: (T?) -> Boolean): ComponentPredicate {
    val combo = this
    return object : ComponentPredicate() {
        @Suppress("UNCHECKED_CAST")
        override fun invoke(): Boolean = predicate(combo.selectedItem as T?)
        override fun addListener(listener: (Boolean) -> Unit) {
            combo.addActionListener { listener(invoke()) }
        }
    }
}
