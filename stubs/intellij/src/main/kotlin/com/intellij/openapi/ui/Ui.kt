// Stand-in for the IntelliJ Platform API (not the IDE's code): combo box, message dialogs and tree helpers.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model)

interface InputValidator {
    fun checkInput(inputString: String?): Boolean
    fun canClose(inputString: String?): Boolean
}

/** Accepts any input that is not blank. */
open class NonEmptyInputValidator : InputValidator {
    override fun checkInput(inputString: String?) = !inputString.isNullOrBlank()
    override fun canClose(inputString: String?) = checkInput(inputString)
}

/** Answers a message dialog in tests instead of showing it: returns the exit code of the button "pressed". */
fun interface TestDialog {
    fun show(message: String): Int
}

/** Answers an input dialog in tests instead of showing it: returns the text "entered", null for Cancel. */
fun interface TestInputDialog {
    fun show(message: String): String?
}

/** While a test dialog is set, [Messages] hands it the message instead of opening a JOptionPane. */
object TestDialogManager {
    @Volatile private var dialog: TestDialog? = null
    @Volatile private var inputDialog: TestInputDialog? = null

    /** Returns the previous one; null restores real dialogs. */
    @JvmStatic
    fun setTestDialog(newValue: TestDialog?): TestDialog? = dialog.also { dialog = newValue }

    @JvmStatic
    fun setTestInputDialog(newValue: TestInputDialog?): TestInputDialog? = inputDialog.also { inputDialog = newValue }

    internal fun answer(message: String): Boolean = dialog?.show(message) != null

    internal fun input(message: String): Result<String?>? = inputDialog?.let { Result.success(it.show(message)) }
}

/** Modal JOptionPane dialogs (owned by the active window), or the test dialog when one is set. */
object Messages {
    @JvmStatic
    fun showInfoMessage(message: String, title: String) = showMessage(message, title, JOptionPane.INFORMATION_MESSAGE)

    @JvmStatic
    fun showErrorDialog(message: String?, title: String) = showMessage(message.orEmpty(), title, JOptionPane.ERROR_MESSAGE)

    /** Asks again while [validator] rejects the text; null when cancelled. */
    @JvmStatic
    fun showInputDialog(
        project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?
    ): String? {
        TestDialogManager.input(message.orEmpty())?.let { return it.getOrNull() }
        var value = initialValue
        while (true) {
            value = JOptionPane.showInputDialog(owner(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value) as String?
            if (value == null || validator == null || (validator.checkInput(value) && validator.canClose(value))) return value
        }
    }

    private fun showMessage(message: String, title: String, type: Int) {
        if (!TestDialogManager.answer(message)) JOptionPane.showMessageDialog(owner(), message, title, type)
    }

    private fun owner() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
}

/** The path to the first node (in post-order) whose user object equals [userObject]. */
fun TreeModel.getTreePath(userObject: Any?): TreePath? {
    val root = root as? DefaultMutableTreeNode ?: return null
    return root.depthFirstEnumeration().asSequence().map { it as DefaultMutableTreeNode }
        .firstOrNull { it.userObject == userObject }?.let { TreePath(it.path) }
}
