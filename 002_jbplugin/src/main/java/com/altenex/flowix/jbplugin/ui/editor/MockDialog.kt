/*
 * Shows a non-modal dialog that edits a Mock through a working copy and writes the copy back to
 * the caller's Mock only on OK or, for MOCK-type dialogs, on an extra Apply button. A main panel
 * binds the scalar settings to the copy, while a nested panel with one block per column is
 * discarded and rebuilt from the copy's field list each time a column is added or removed.
 * Column-name checks read the live text of every column's name field, because typed names reach
 * the fields only when the nested panel applies. When the nested panel had changes, the dialog
 * deletes the mock's generation metadata file as it applies them.
 */
package com.altenex.flowix.jbplugin.ui.editor

import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockType
import com.altenex.flowix.jbplugin.internal.PGConstants
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.ui.isNoQueryType
import com.altenex.flowix.jbplugin.ui.showQueryTypeError
import com.altenex.flowix.jbplugin.ui.validation.mustBeNotEmpty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.util.IdentityHashMap
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.text.JTextComponent

/**
 * The callbacks run after changes are written back (OK or Apply) and on cancel; editable decides
 * whether inputs accept edits and whether the add button is visible.
 */
class MockDialog(
    private val project: Project,
    private val inputMock: Mock,
    private val mockType: MockType,
    private val okCallback: () -> Unit,
    private val cancelCallback: () -> Unit,
    private val editable: ObservableProperty<Boolean> = AtomicProperty(true)
) : DialogWrapper(project) {

    /**
     * All editing goes to this copy, so cancelling leaves inputMock untouched and modified can
     * compare the two.
     */
    private val mock = inputMock.copy()
    private lateinit var panel: DialogPanel
    private var subPanel: DialogPanel? = null
    // The name field of each column, whose text reaches the Field only when the subpanel applies.
    private val nameFields = IdentityHashMap<Field, JTextComponent>()
    private val scrollPane: JBScrollPane

    init {
        // The scroll pane must exist before init(), because init() builds the center panel, which
        // places this pane.
        scrollPane = JBScrollPane().also {
            it.preferredSize = Dimension(500, 300)
        }
        init()
        title = mockType.title
        isModal = false
    }

    private val modified: Boolean
        get() = mock != inputMock

    private fun switchOk(dialog: DialogWrapper, enable: Boolean) {
        dialog.isOKActionEnabled = enable
    }

    /**
     * Prefers the text still in the editor over the stored name, so checks see names typed since
     * the last apply.
     */
    private fun shownName(field: Field) = nameFields[field]?.text ?: field.name

    /**
     * Callers apply the old subpanel before changing mock.fields, since the rebuilt panel reads
     * its values only from the fields and unapplied text would be lost.
     */
    private fun rebuildDynamicPanel() {
        subPanel = panel {
            mock.fields.forEachIndexed { _, item ->
                panel {
                    buildFieldRow(item,
                        editable,
                        { value ->
                            nameFields[item] = component as JTextComponent
                            // Empty names and names already used by another column are rejected
                            mustBeNotEmpty(value)?.also {
                                switchOk(this@MockDialog, false)
                            } ?: kotlin.run {
                                // Identity comparison skips only this column, so an equal-content
                                // twin still counts as a duplicate; with names "a" and "a", each
                                // column reports the error and OK turns off.
                                if (mock.fields.any { it !== item && shownName(it) == value }) {
                                    switchOk(this@MockDialog, false)
                                    this.error("Duplicate column name: '$value'")
                                } else {
                                    // OK comes on only when no column's shown name is empty or repeated.
                                    val names = mock.fields.map(::shownName)
                                    // Rechecks every column, so fixing one duplicate turns OK back
                                    // on only if no other clash or empty name remains.
                                    switchOk(this@MockDialog, "" !in names && names.toSet().size == names.size)
                                    null
                                }
                            }
                        },
                        {
                            // Unapplied names in the other columns are saved before the rebuild
                            // replaces their editors.
                            subPanel!!.apply()
                            mock.fields.remove(item)
                            rebuildDynamicPanel()
                            val errors = subPanel!!.validateAll()
                            switchOk(this@MockDialog, errors.isEmpty())
                        })
                }
            }
        }
        // Validators are tied to the dialog's disposable and are released with the dialog.
        subPanel!!.registerValidators(disposable)
        // The new panel replaces the old one as the viewport view; revalidate and repaint make the
        // swap visible.
        scrollPane.setViewportView(subPanel)
        scrollPane.viewport.revalidate()
        scrollPane.viewport.repaint()
    }

    override fun createActions(): Array<Action> {
        return if (mockType == MockType.MOCK) {
            // Apply comes before the standard buttons and writes back without closing the dialog.
            arrayOf(object : DialogWrapperAction("Apply") {
                override fun doAction(e: ActionEvent?) {
                    panel.apply()
                    if (subPanel!!.isModified()) {
                        subPanel?.apply()
                        clearGenerationMetadata()
                    }
                    // The mock is written back only when something changed and both panels pass
                    // validation.
                    if (panel.isModified() || subPanel!!.isModified() || modified) {
                        // Both panels are validated together so one error anywhere blocks the
                        // write-back.
                        val errors = panel.validateAll() + subPanel!!.validateAll()
                        if (errors.isEmpty()) {
                            inputMock.applyFrom(mock)
                            okCallback()
                        }
                    }
                }
            }, *super.createActions())
        } else {
            super.createActions()
        }
    }

    override fun createCenterPanel(): JComponent {
        // Kept so the CSV path row and the add button can read the selected query type; the query
        // type row must therefore be built before either uses it.
        var queryTypeField: Cell<ComboBox<String>>? = null
        panel = panel {
            row("Name: ") {
                buildNameRow(mock, editable)
            }

            row("File name:") {
                buildFileNameRow(project, mock, editable)
            }

            row("Condition:") {
                textField()
                    .bindText(mock::condition)
                    .columns(50)
                    .applyToComponent { isEditable = editable.get() }
                    .validationInfo {
                        mustBeNotEmpty(it.text, "The field must be filled in")
                    }
            }

            row("Transaction state:") {
                comboBox(PGConstants.TRANSACTION_STATE_LIST)
                    .columns(8)
                    .bindItem({ mock.transactionState }, { mock.transactionState = it!! })
                    .enabledIf(editable)
                    .applyToComponent {
                        contextHelp("'I' if idle (not in a transaction block); 'T' if in a transaction block; or 'E' if in a failed transaction block (queries will be rejected)")
                    }
            }

            row("Query type:") {
                queryTypeField = buildQueryTypeRow(project, mock, editable)
            }

            row("CSV path:") {
                buildCsvPathRow(project, mock, editable, queryTypeField!!.component) {
                    subPanel!!
                }
            }

            row("Delay (ms):") {
                buildDelayRow(mock, editable)
            }

            group("Columns") {
                row {
                    cell(scrollPane)
                        .align(Align.FILL)
                        .resizableColumn()
                }

                row {
                    button("+ Add Column") {
                        // Columns can't be added until a query type is chosen.
                        if (isNoQueryType(queryTypeField!!.component.selectedItem as String)) {
                            showQueryTypeError()
                        } else {
                            subPanel!!.apply()
                            // New columns start with the BIGINT type OID and default values for
                            // everything else.
                            mock.fields.add(Field(oid = PGType.BIGINT.oid))
                            rebuildDynamicPanel()
                            val errors = subPanel!!.validateAll()
                            switchOk(this@MockDialog, errors.isEmpty())
                            // Scrolls to the bottom so the new column, added last, is in view.
                            with (scrollPane.verticalScrollBar) {
                                this.value = this.maximum
                            }
                        }
                    }.visibleIf(editable)
                }
            }
        }
        // Builds the first subpanel before returning, so later subPanel!! uses are non-null.
        rebuildDynamicPanel()
        return panel
    }

    override fun doOKAction() {
        // Computed before any apply, because applying makes a panel report itself unmodified.
        val hasModified = panel.isModified() || subPanel!!.isModified() || modified
        if (panel.isModified()) {
            panel.apply()
        }
        if (subPanel!!.isModified()) {
            subPanel!!.apply()
            clearGenerationMetadata()
        }
        if (hasModified) {
            inputMock.applyFrom(mock)
            okCallback()
        }
        super.doOKAction()
    }

    override fun doCancelAction() {
        cancelCallback()
        super.doCancelAction()
    }

    /**
     * Returns null when the project holds no system path, otherwise the result of deleting the
     * metadata file named for this mock's id.
     */
    private fun clearGenerationMetadata(): Boolean? =
        project.getUserData(Keys.SYSTEM_PATH)
            ?.resolve(buildGenMetadataFileName(mock.id))
            ?.delete()

    companion object {
        // Upper bound for the delay, in milliseconds like the delay row.
        const val DELAY_MAX = 600000
    }
}
