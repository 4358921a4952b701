/*
 * Edits a mock rule through a form bound to a working copy of the caller's mock. Fixed rows are
 * built by helper functions that receive this dialog, and the per-field editors sit in a scroll
 * pane that rebuildDynamicPanel refills from the copy's fields. On OK, both panels are applied to
 * the copy, and only if something differs is it copied back into the input mock and okCallback
 * run. Cancel runs cancelCallback. renameFile and isCorrect serve the row helpers and the file
 * chooser, keeping mock files inside the project's mock folder.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.apiVersionSatisfy
import com.pririvo.flowix.jbplugin.notifyError
import com.pririvo.flowix.jbplugin.notifyInfo
import com.pririvo.flowix.jbplugin.configuration.Keys
import com.pririvo.flowix.jbplugin.data.Field
import com.pririvo.flowix.jbplugin.data.Mock
import com.pririvo.flowix.jbplugin.data.MockState
import com.pririvo.flowix.jbplugin.data.MockType
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.*
import java.awt.Dimension
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JComponent
import javax.swing.JScrollPane
import kotlin.io.path.exists
import kotlin.io.path.moveTo

class MockDialog(
    val project: Project,
    private val inputMock: Mock,
    mockType: MockType,
    private val okCallback: () -> Unit,
    private val cancelCallback: () -> Unit,
    val editable: ObservableProperty<Boolean> = AtomicProperty(true)
) : DialogWrapper(project) {

    /**
     * Form bindings write to this copy, so the input mock only changes when OK copies it back with
     * applyFrom.
     */
    internal val mock = inputMock.copy()
    private lateinit var panel: DialogPanel
    /**
     * Replaced on every rebuild; createCenterPanel sets it through rebuildDynamicPanel before
     * doOKAction can read it.
     */
    lateinit var subPanel: DialogPanel
    val dynamicPanel: JScrollPane

    init {
        val dynamicPanel = JScrollPane()
        dynamicPanel.preferredSize = Dimension(500, 300)
        this.dynamicPanel = dynamicPanel
        // dynamicPanel must be assigned before this call, because init() builds the center panel,
        // which fills that scroll pane.
        init()
        title = mockType.title
    }

    companion object {
        /**
         * 600000 ms is ten minutes.
         */
        const val DELAY_MAX = 600000
    }

    override fun createCenterPanel(): JComponent {
        panel = panel {
            row("Name: ") {
                // Rejects names longer than 50 characters and is greyed out while editable is
                // false.
                textField().columns(25).bindText(mock::name)
                    .validation { textField ->
                        if (textField.text.length > 50) error("Text length must not exceed 50 characters")
                        else null
                    }
                    .enabledIf(editable)
                // Any state other than DISABLED shows as checked; writing a checked box stores
                // ON_FLY.
                checkBox("Enabled")
                    .bindSelected(
                        getter = { mock.state != MockState.DISABLED },
                        setter = { mock.state = if (it) MockState.ON_FLY else MockState.DISABLED }
                    )
                    .applyToComponent {
                        toolTipText = "If the checkbox is off, requests will not be intercepted by this rule"
                    }
            }

            row("File name:") {
                fileNameRow(this, this@MockDialog)
            }

            row("Condition:") {
                conditionRow(this, this@MockDialog)
            }

            row("Transaction state:") {
                transactionStateRow(this, this@MockDialog)
            }

            row("Query type:") {
                queryTypeRow(this, this@MockDialog)
            }

            row("CSV path:") {
                csvPathRow(this, this@MockDialog)
            }

            row("Delay (ms):") {
                delayRow(this, this@MockDialog)
            }

            group("Columns") {
                columnsGroup(this, this@MockDialog)
            }
        }
        rebuildDynamicPanel()
        return panel
    }


    internal fun actButton(row: Row, action: AnAction, toolTip: String? = null): Cell<ActionButton> {
        // On 2024.1 and later the row builds the button; otherwise one is made by hand from a
        // clone of the action's template presentation at the toolbar's default minimum size.
        if (apiVersionSatisfy("2024.1")) {
            return row.actionButton(action).applyToComponent {
                toolTipText = toolTip
            }
        } else {
            val actionButton = ActionButton(
                action,
                action.templatePresentation.clone(),
                "unknown",
                ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
            )
            actionButton.toolTipText = toolTip
            return row.cell(actionButton)
        }
    }

    internal fun switchOk(dialogWrapper: DialogWrapper, enable: Boolean) {
        dialogWrapper.setOKActionEnabled(enable)
    }

    internal fun renameFile(newFileName: String) {
        // For example, mockPath "/m" and csvFile "a.csv" give "/m/a.csv".
        val oldMockPath: Path = Paths.get(mock.mockPath + "/" + mock.csvFile)
        val newMockPath: Path = Paths.get(mock.mockPath + "/" + newFileName)
        // moveTo throws if a file with the new name already exists. With no old file, an existing
        // file with the new name is kept as it is.
        if (oldMockPath.exists()) {
            oldMockPath.moveTo(newMockPath)
            notifyInfo(project, "Renamed file: ${oldMockPath.fileName} -> ${newMockPath.fileName}")
        } else if (!newMockPath.exists()) {
            Files.createFile(newMockPath)
            notifyInfo(project, "Created empty file: ${newMockPath.fileName}")
        }
    }

    internal fun rebuildDynamicPanel() {
        // Builds one nested panel per field; with no fields the sub-panel is empty.
        this.subPanel = panel {
            mock.fields.forEach { field: Field ->
                panel {
                    fieldPanel(this, this@MockDialog, field)
                }
            }
        }

        // Each rebuild registers the new panel's validators against the dialog's disposable.
        subPanel.registerValidators(this.disposable)
        dynamicPanel.setViewportView(subPanel)

        // Needed so the scroll pane lays out and shows the swapped view.
        dynamicPanel.viewport.revalidate()
        dynamicPanel.viewport.repaint()
    }

    override fun doOKAction() {
        // Checked before apply, since applied panels no longer report modification. modified also
        // catches changes written to the copy outside the panels, such as the folder set by the
        // file chooser.
        val changed: Boolean = panel.isModified() || subPanel.isModified() || modified
        if (panel.isModified()) {
            panel.apply()
        }
        if (subPanel.isModified()) {
            subPanel.apply()
        }
        if (changed) {
            // The caller's mock and callback are touched only when something differs; the dialog
            // closes either way.
            inputMock.applyFrom(mock)
            okCallback()
        }
        super.doOKAction()
    }

    override fun doCancelAction() {
        // The callback runs before the dialog is closed.
        cancelCallback()
        super.doCancelAction()
    }

    internal fun isCorrect(path: Path): Boolean {
        val mockFolder: File? = project.getUserData(Keys.MOCK_PATH)
        // With no mock folder stored on the project, the path is rejected without a notification.
        val mockPath: Path = mockFolder?.toPath() ?: return false
        // startsWith compares whole path components: with folder /m, both /m and /m/sub pass, but
        // /mx fails.
        return when (!path.startsWith(mockPath)) {
            true -> {
                notifyError(project, "You should specify a subfolder inside $mockPath")
                false
            }
            false -> true
        }
    }

    /**
     * Compares with Mock's equals against the input mock.
     */
    private val modified: Boolean get() = mock != inputMock
}
