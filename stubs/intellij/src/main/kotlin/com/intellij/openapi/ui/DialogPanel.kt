// Stand-in for the IntelliJ Platform API (not the IDE's code): the panel the UI DSL builds, with its bindings and validators.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.LayoutManager
import java.awt.event.ItemEvent
import java.util.Optional
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.Border
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/** The outcome of one failed validation: its message and the component it is about. */
class ValidationInfo @JvmOverloads constructor(@JvmField val message: String, @JvmField val component: JComponent? = null) {
    override fun equals(other: Any?) = other is ValidationInfo && other.message == message && other.component === component
    override fun hashCode() = message.hashCode()
    override fun toString() = "ValidationInfo($message)"
}

/**
 * A panel whose bound components are written to their properties by [apply] (only those that differ), read back by
 * [reset] and compared by [isModified]. Validators run on [validateAll] and, once [registerValidators] was called, on
 * every change of their component; a failing component gets a red outline and the message as its tooltip.
 */
class DialogPanel : JPanel {
    constructor() : super()
    constructor(layout: LayoutManager?) : super(layout)

    private class Binding(val apply: () -> Unit, val reset: () -> Unit, val isModified: () -> Boolean)

    private val bindings = ArrayList<Binding>()
    private val validators = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()
    private val status = LinkedHashMap<JComponent, ValidationInfo>()
    private val callbacks = ArrayList<(Map<JComponent, ValidationInfo>) -> Unit>()
    private val watched = HashSet<JComponent>()
    private var registered = false

    internal fun addBinding(apply: () -> Unit, reset: () -> Unit, isModified: () -> Boolean) {
        bindings += Binding(apply, reset, isModified)
    }

    internal fun addValidation(component: JComponent, validation: () -> ValidationInfo?) {
        validators.getOrPut(component) { ArrayList() } += validation
        if (registered) watch(component)
    }

    fun apply() = bindings.toList().forEach { if (it.isModified()) it.apply() }

    fun reset() = bindings.toList().forEach { it.reset() }

    fun isModified(): Boolean = bindings.any { it.isModified() }

    fun registerValidators(
        parentDisposable: Disposable,
        componentValidityChangedCallback: ((Map<JComponent, ValidationInfo>) -> Unit)? = null
    ) {
        if (componentValidityChangedCallback != null) {
            callbacks += componentValidityChangedCallback
            Disposer.register(parentDisposable, Disposable { callbacks -= componentValidityChangedCallback })
        }
        registered = true
        validators.keys.forEach(::watch)
    }

    /** Runs every validator and returns the failures of all components, the first failure of each. */
    fun validateAll(): List<ValidationInfo> {
        validators.keys.toList().forEach(::runValidators)
        return status.values.toList()
    }

    private fun watch(component: JComponent) {
        if (watched.add(component)) component.whenChanged(selectedOnly = false) { runValidators(component) }
    }

    private fun runValidators(component: JComponent) {
        val info = validators[component].orEmpty().toList().firstNotNullOfOrNull { it() }
        if (status[component] == info) return
        if (info == null) status.remove(component) else status[component] = info
        markError(component, info)
        val snapshot = LinkedHashMap(status)
        callbacks.toList().forEach { it(snapshot) }
    }

    private fun markError(c: JComponent, info: ValidationInfo?) {
        @Suppress("UNCHECKED_CAST")
        val saved = c.getClientProperty(SAVED) as Pair<Optional<Border>, String?>?
        if (info != null) {
            val original = saved ?: (Optional.ofNullable(c.border) to c.toolTipText).also { c.putClientProperty(SAVED, it) }
            c.border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED), original.first.orElse(null))
            c.toolTipText = info.message
        } else if (saved != null) {
            c.putClientProperty(SAVED, null)
            c.border = saved.first.orElse(null)
            c.toolTipText = saved.second
        }
    }

    private companion object {
        const val SAVED = "standin.validation.saved"
    }
}

/**
 * Calls [action] on each change of a text component's document, a check box's state or a combo box's selection (with
 * [selectedOnly], only when an item becomes selected). Returns false for other components.
 */
internal fun JComponent.whenChanged(selectedOnly: Boolean, action: () -> Unit): Boolean {
    when (this) {
        is JTextComponent -> document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = action()
            override fun removeUpdate(e: DocumentEvent) = action()
            override fun changedUpdate(e: DocumentEvent) = action()
        })
        is JComboBox<*> -> addItemListener { if (!selectedOnly || it.stateChange == ItemEvent.SELECTED) action() }
        is AbstractButton -> addItemListener { action() }
        else -> return false
    }
    return true
}
