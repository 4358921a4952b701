// Stand-in for the IntelliJ Platform API (not the IDE's code): dialogs with a center panel and a row of action buttons.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Container
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.WindowConstants

/**
 * [init] builds the content (center panel, an error line, the buttons of [createActions]) without a window; [show]
 * opens it in a JDialog, modal unless [isModal] was set false. OK first runs [doValidateAll] (by default the validators
 * of a [DialogPanel] center panel) and stops on errors, listing them above the buttons; then [doOKAction] applies the
 * center DialogPanel and closes with [OK_EXIT_CODE]. Cancel, Escape and the window's close box run [doCancelAction].
 */
abstract class DialogWrapper protected constructor(project: Project?, canBeParent: Boolean = true) {
    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
        const val DEFAULT_ACTION = "DefaultAction"
    }

    val disposable: Disposable = Disposable { }
    private val okAction: Action = OkAction()
    private val cancelAction: Action = CancelAction()
    private val content = JPanel(BorderLayout())
    private val errorLabel = JLabel().apply { foreground = Color.RED }
    private val dialogPanels = ArrayList<DialogPanel>()
    private var dialog: JDialog? = null
    private var defaultButton: JButton? = null
    private var closed = false
    private var performing = false

    var title: String? = null
        set(value) {
            field = value
            dialog?.title = value
        }
    var isModal = true
    var isOKActionEnabled: Boolean
        get() = okAction.isEnabled
        set(value) {
            okAction.isEnabled = value
        }
    var exitCode = CANCEL_EXIT_CODE
        private set
    val isOK: Boolean get() = exitCode == OK_EXIT_CODE

    /** The dialog's content: center panel, error line and buttons (the window exists only while shown). */
    val contentPane: Container get() = content

    protected abstract fun createCenterPanel(): JComponent?

    protected open fun createActions(): Array<Action> = arrayOf(getOKAction(), getCancelAction())

    protected open fun getOKAction(): Action = okAction

    protected open fun getCancelAction(): Action = cancelAction

    fun setOKButtonText(text: String) = okAction.putValue(Action.NAME, text)

    protected fun init() {
        val center = createCenterPanel()
        if (center is DialogPanel) {
            dialogPanels += center
            center.registerValidators(disposable) { showErrors(it.values.toList()) }
        }
        center?.let { content.add(it, BorderLayout.CENTER) }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        createActions().forEach { action ->
            val button = JButton(action).also(buttons::add)
            if (action.getValue(DEFAULT_ACTION) == true) defaultButton = button
        }
        content.add(JPanel(BorderLayout()).apply {
            add(errorLabel, BorderLayout.NORTH)
            add(buttons, BorderLayout.CENTER)
        }, BorderLayout.SOUTH)
        content.border = BorderFactory.createEmptyBorder(8, 8, 4, 8)
        content.registerKeyboardAction({ doCancelAction() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW)
    }

    protected open fun doValidate(): ValidationInfo? = null

    protected open fun doValidateAll(): List<ValidationInfo> =
        dialogPanels.flatMap { it.validateAll() } + listOfNotNull(doValidate())

    protected open fun doOKAction() {
        if (!okAction.isEnabled) return
        dialogPanels.forEach { it.apply() }
        close(OK_EXIT_CODE)
    }

    open fun doCancelAction() {
        if (!closed) close(CANCEL_EXIT_CODE)
    }

    fun close(exitCode: Int) {
        if (closed) return
        closed = true
        this.exitCode = exitCode
        dialog?.dispose()
        Disposer.dispose(disposable)
    }

    fun show() {
        check(!closed) { "The dialog is closed" }
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val window = JDialog(owner, title, if (isModal) Dialog.ModalityType.APPLICATION_MODAL else Dialog.ModalityType.MODELESS)
        window.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = doCancelAction()
        })
        window.contentPane = content
        window.rootPane.defaultButton = defaultButton
        window.pack()
        window.setLocationRelativeTo(owner)
        dialog = window
        window.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return isOK
    }

    private fun showErrors(errors: List<ValidationInfo>) {
        errorLabel.text = if (errors.isEmpty()) "" else errors.joinToString("<br>", "<html>", "</html>") { it.message }
        dialog?.pack()
    }

    /** An action that does nothing once the dialog is closed or while another of its actions runs. */
    protected abstract inner class DialogWrapperAction protected constructor(name: String) : AbstractAction(name) {
        final override fun actionPerformed(e: ActionEvent?) {
            if (closed || performing) return
            performing = true
            try {
                doAction(e)
            } finally {
                performing = false
            }
        }

        protected abstract fun doAction(e: ActionEvent?)
    }

    protected open inner class OkAction : DialogWrapperAction("OK") {
        init {
            putValue(DEFAULT_ACTION, true)
        }

        override fun doAction(e: ActionEvent?) {
            val errors = doValidateAll()
            showErrors(errors)
            if (errors.isEmpty()) doOKAction()
        }
    }

    protected open inner class CancelAction : DialogWrapperAction("Cancel") {
        override fun doAction(e: ActionEvent?) = doCancelAction()
    }
}
