// Stand-in for the IntelliJ Platform API (not the IDE's code): the Kotlin UI DSL (panels, rows, cells), built on GridBagLayout.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.whenChanged
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import java.awt.Color
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

const val MAX_LINE_LENGTH_WORD_WRAP = -1

@DslMarker
annotation class LayoutDslMarker

/** How a cell's component takes the room of its cell: [Align.FILL] both ways, or one of [AlignX]. */
sealed interface Align {
    companion object {
        @JvmField
        val FILL: Align = FillBoth
    }
}

private object FillBoth : Align

sealed interface AlignX : Align {
    object LEFT : AlignX
    object CENTER : AlignX
    object RIGHT : AlignX
    object FILL : AlignX
}

/** Rows one under another: an optional label in the first column, the row's cells in the second. */
@LayoutDslMarker
interface Panel {
    fun row(label: String, init: Row.() -> Unit): Row
    fun row(label: JLabel? = null, init: Row.() -> Unit): Row
    fun panel(init: Panel.() -> Unit): Panel
    fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row
    fun separator(background: Color? = null): Row
}

/** One line of cells, left to right. */
@LayoutDslMarker
interface Row {
    fun <T : JComponent> cell(component: T): Cell<T>
    fun visibleIf(predicate: ComponentPredicate): Row
    fun panel(init: Panel.() -> Unit): Panel
    fun checkBox(text: String): Cell<JBCheckBox>
    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>
    fun label(text: String): Cell<JLabel>
    fun text(text: String, maxLineLength: Int = MAX_LINE_LENGTH_WORD_WRAP): Cell<JEditorPane>
    fun contextHelp(description: String, title: String? = null): Cell<JLabel>
    fun textField(): Cell<JBTextField>
    fun <T> comboBox(model: ComboBoxModel<T>): Cell<ComboBox<T>>
    fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>>
}

/** A component in a row, with the labels and comments that follow its visibility and enabled state. */
interface Cell<out T : JComponent> {
    val component: T
    fun applyToComponent(task: T.() -> Unit): Cell<T>
    fun align(align: Align): Cell<T>
    fun resizableColumn(): Cell<T>
    fun visible(isVisible: Boolean): Cell<T>
    fun visibleIf(predicate: ComponentPredicate): Cell<T>
    fun visibleIf(property: ObservableProperty<Boolean>): Cell<T>
    fun enabledIf(predicate: ComponentPredicate): Cell<T>
    fun enabledIf(property: ObservableProperty<Boolean>): Cell<T>
    fun label(label: String): Cell<T>
    fun comment(comment: String?): Cell<T>

    /** Binds the component to [prop]: set from it now and on reset, written to it on apply when they differ. */
    fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T>

    /** Runs on validateAll and on each change of the component. */
    fun validationInfo(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T>
    fun validationOnInput(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T>

    /** On each text change, check box toggle, or combo box item becoming selected. */
    fun onChanged(listener: (component: T) -> Unit): Cell<T>
}

/** Builds a [DialogPanel] whose bindings and validators are those of all its cells, nested panels included. */
fun panel(init: Panel.() -> Unit): DialogPanel {
    val dialogPanel = DialogPanel(GridBagLayout())
    val root = PanelImpl(dialogPanel, dialogPanel, null)
    root.init()
    if (!root.fillsY) root.addLine(null, Box.createVerticalGlue(), weightY = 1.0)
    return dialogPanel
}

private fun constraints(x: Int, y: Int) = GridBagConstraints().apply {
    gridx = x
    gridy = y
    anchor = GridBagConstraints.WEST
}

private class PanelImpl(val dialog: DialogPanel, val container: JPanel, val owner: CellImpl<*>?) : Panel {
    private var y = 0
    var fillsY = false

    /** Adds a line: [label] in the first column and [content] in the second, or [content] across both. */
    fun addLine(label: JComponent?, content: Component, weightY: Double = 0.0): GridBagConstraints {
        label?.let { container.add(it, constraints(0, y).apply { insets = Insets(2, 0, 2, 8) }) }
        val c = constraints(if (label == null) 0 else 1, y++).apply {
            gridwidth = if (label == null) 2 else 1
            weightx = 1.0
            weighty = weightY
            fill = GridBagConstraints.HORIZONTAL
        }
        container.add(content, c)
        return c
    }

    fun fillY() {
        if (fillsY) return
        fillsY = true
        owner?.fillBoth()
    }

    override fun row(label: String, init: Row.() -> Unit): Row = row(JLabel(label), init)

    override fun row(label: JLabel?, init: Row.() -> Unit): Row = RowImpl(this, label).apply(init)

    override fun panel(init: Panel.() -> Unit): Panel = row { }.let { (it as RowImpl).subPanel(AlignX.FILL, init) }

    /**
     * In this stub the indent flag is ignored and the title becomes a titled border around the
     * sub-panel, unlike the platform's group, which shows the title as a separator line above the
     * content and indents that content when indent is true.
     */
    override fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row {
        val row = RowImpl(this, null)
        val sub = row.subPanel(AlignX.FILL) {}
        sub.container.border = BorderFactory.createTitledBorder(title ?: "")
        sub.init()
        return row
    }

    override fun separator(background: Color?): Row = RowImpl(this, null).apply {
        cell(JSeparator()).align(AlignX.FILL).applyToComponent { background?.let { foreground = it } }
    }
}

private class RowImpl(val panel: PanelImpl, val label: JLabel?) : Row {
    val content = JPanel(GridBagLayout()).apply { isOpaque = false }
    private val filler = Box.createHorizontalGlue()
    private val fillerConstraints = constraints(GridBagConstraints.RELATIVE, 0).apply { weightx = 1.0 }
    private val lineConstraints = panel.addLine(label, content)
    private val cells = ArrayList<CellImpl<*>>()

    init {
        content.add(filler, fillerConstraints)
    }

    val dialog: DialogPanel get() = panel.dialog

    fun insert(component: JComponent, index: Int, c: GridBagConstraints) {
        content.add(component, c, index)
        content.revalidate()
    }

    fun relayout(cell: CellImpl<*>) {
        (content.layout as GridBagLayout).setConstraints(cell.component, cell.constraints)
        fillerConstraints.weightx = if (cells.any { it.constraints.weightx > 0 }) 0.0 else 1.0
        (content.layout as GridBagLayout).setConstraints(filler, fillerConstraints)
        content.revalidate()
    }

    fun fillY() {
        lineConstraints.weighty = 1.0
        lineConstraints.fill = GridBagConstraints.BOTH
        (panel.container.layout as GridBagLayout).setConstraints(content, lineConstraints)
        panel.fillY()
    }

    fun subPanel(align: Align, init: Panel.() -> Unit): PanelImpl {
        val sub = JPanel(GridBagLayout()).apply { isOpaque = false }
        val cell = cell(sub) as CellImpl<*>
        cell.align(align)
        return PanelImpl(dialog, sub, cell).apply(init)
    }

    override fun <T : JComponent> cell(component: T): Cell<T> =
        CellImpl(this, component).also { cells += it; insert(component, content.componentCount - 1, it.constraints) }

    override fun visibleIf(predicate: ComponentPredicate): Row = apply {
        val show = { visible: Boolean ->
            label?.isVisible = visible
            content.isVisible = visible
            panel.container.revalidate()
            panel.container.repaint()
        }
        show(predicate())
        predicate.addListener(show)
    }

    override fun panel(init: Panel.() -> Unit): Panel = subPanel(AlignX.LEFT, init)

    override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

    override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener { actionListener(it) } })

    override fun label(text: String): Cell<JLabel> = cell(JLabel(text))

    override fun text(text: String, maxLineLength: Int): Cell<JEditorPane> {
        // A positive maxLineLength is ignored in this stub, so no width is set at all, unlike the
        // platform, which limits lines to about that many characters; word wrap here gets a fixed
        // 480px width.
        val width = if (maxLineLength == MAX_LINE_LENGTH_WORD_WRAP) " style='width: 480px'" else ""
        return cell(JEditorPane("text/html", "<html><body$width>$text</body></html>").apply {
            isEditable = false
            isOpaque = false
        })
    }

    /**
     * In this stub the help is a plain "(?)" label with a tooltip, unlike the platform's
     * contextHelp, which shows a question-mark icon.
     */
    override fun contextHelp(description: String, title: String?): Cell<JLabel> =
        cell(JLabel("(?)").apply { toolTipText = if (title == null) description else "<html><b>$title</b><br>$description</html>" })

    override fun textField(): Cell<JBTextField> = cell(JBTextField(18))

    override fun <T> comboBox(model: ComboBoxModel<T>): Cell<ComboBox<T>> = cell(ComboBox(model))

    override fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>> = comboBox(CollectionComboBoxModel(items.toList()))
}

private class CellImpl<T : JComponent>(val row: RowImpl, override val component: T) : Cell<T> {
    val constraints = constraints(GridBagConstraints.RELATIVE, 0).apply { insets = Insets(2, 0, 2, 6) }
    private val attached = ArrayList<JComponent>()

    private fun attach(c: JComponent, after: Boolean) {
        attached += c
        c.isVisible = component.isVisible
        val index = row.content.components.indexOf(component)
        row.insert(c, if (after) index + 1 else index, constraints(GridBagConstraints.RELATIVE, 0).apply { insets = Insets(2, 0, 2, 6) })
    }

    fun fillBoth() {
        constraints.fill = GridBagConstraints.BOTH
        constraints.weightx = 1.0
        constraints.weighty = 1.0
        row.relayout(this)
        row.fillY()
    }

    override fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

    override fun align(align: Align): Cell<T> = apply {
        when (align) {
            AlignX.LEFT -> constraints.anchor = GridBagConstraints.WEST
            AlignX.CENTER -> constraints.anchor = GridBagConstraints.CENTER
            AlignX.RIGHT -> {
                constraints.anchor = GridBagConstraints.EAST
                constraints.weightx = 1.0
            }
            AlignX.FILL -> {
                constraints.fill = GridBagConstraints.HORIZONTAL
                constraints.weightx = 1.0
            }
            else -> {
                fillBoth()
                return this
            }
        }
        row.relayout(this)
    }

    override fun resizableColumn(): Cell<T> = apply {
        constraints.weightx = 1.0
        row.relayout(this)
    }

    override fun visible(isVisible: Boolean): Cell<T> = apply {
        (attached + component).forEach { it.isVisible = isVisible }
        row.content.revalidate()
        row.content.repaint()
    }

    override fun visibleIf(predicate: ComponentPredicate): Cell<T> = follow(predicate(), predicate::addListener, ::visible)

    override fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> = follow(property.get(), property::afterChange, ::visible)

    override fun enabledIf(predicate: ComponentPredicate): Cell<T> = follow(predicate(), predicate::addListener, ::enabled)

    override fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = follow(property.get(), property::afterChange, ::enabled)

    private fun enabled(isEnabled: Boolean) = (attached + component).forEach { it.isEnabled = isEnabled }

    private fun follow(initial: Boolean, subscribe: ((Boolean) -> Unit) -> Unit, set: (Boolean) -> Any): Cell<T> = apply {
        set(initial)
        subscribe { set(it) }
    }

    override fun label(label: String): Cell<T> = apply { attach(JLabel(label).apply { labelFor = component }, after = false) }

    override fun comment(comment: String?): Cell<T> = apply {
        if (comment != null) attach(JLabel("<html>$comment</html>").apply {
            foreground = Color.GRAY
            font = font.deriveFont(font.size2D - 1)
        }, after = true)
    }

    override fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> = apply {
        componentSet(component, prop.get())
        row.dialog.addBinding(
            apply = { prop.set(componentGet(component)) },
            reset = { componentSet(component, prop.get()) },
            isModified = { componentGet(component) != prop.get() })
    }

    override fun validationInfo(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        row.dialog.addValidation(component) { ValidationInfoBuilder(component).validation(component) }
    }

    override fun validationOnInput(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = validationInfo(validation)

    override fun onChanged(listener: (component: T) -> Unit): Cell<T> = apply {
        check(component.whenChanged(selectedOnly = true) { listener(component) }) {
            "onChanged is not supported for ${component.javaClass.name}"
        }
    }
}
