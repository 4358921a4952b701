// Stand-in for the IntelliJ Platform API (not the IDE's code): the UI DSL's property bindings and component extensions.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ui.ComboBox
import java.awt.Dimension
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

interface MutableProperty<T> {
    fun get(): T
    fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (value: T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
    override fun get() = getter()
    override fun set(value: T) = setter(value)
}

fun <T> KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = MutableProperty({ get() }, { set(it) })

fun <T : JTextComponent> Cell<T>.bindText(prop: MutableProperty<String>): Cell<T> =
    bind({ it.text }, { c, v -> c.text = v }, prop)

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop.toMutableProperty())

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
    bindText(MutableProperty(getter, setter))

/** Text that is no whole number is not applied (the property keeps its value). */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: MutableProperty<Int>): Cell<T> =
    bindText({ prop.get().toString() }, { text -> text.trim().toIntOrNull()?.let(prop::set) })

/**
 * Text that is not a whole number is silently left unapplied in this stub and raises no error,
 * unlike the platform's bindIntText, which reports a validation error asking for a number.
 */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> = bindIntText(prop.toMutableProperty())

fun <T : JTextComponent> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
    bindIntText(MutableProperty(getter, setter))

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T?>): Cell<C> =
    @Suppress("UNCHECKED_CAST")
    bind({ it.selectedItem as T? }, { c, v -> c.selectedItem = v }, prop)

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop.toMutableProperty())

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
    bindItem(MutableProperty(getter, setter))

fun <T : JToggleButton> Cell<T>.bindSelected(prop: MutableProperty<Boolean>): Cell<T> =
    bind({ it.isSelected }, { c, v -> c.isSelected = v }, prop)

fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop.toMutableProperty())

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
    bindSelected(MutableProperty(getter, setter))

fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = apply { component.columns = columns }

/** Sets the combo box's preferred width to [columns] widths of the letter m. */
@JvmName("comboBoxColumns")
fun <T, C : ComboBox<T>> Cell<C>.columns(columns: Int): Cell<C> = apply {
    val c = component
    val width = columns * c.getFontMetrics(c.font).charWidth('m') + c.insets.left + c.insets.right
    c.preferredSize = Dimension(width, c.preferredSize.height)
    c.minimumSize = c.preferredSize
}

fun Row.actionButton(action: AnAction, actionPlace: String = "unknown"): Cell<ActionButton> =
    cell(ActionButton(action, action.templatePresentation.clone(), actionPlace, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE))
