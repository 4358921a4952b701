/*
 * Builds a non-modal dialog where the user sets a row count and per-column generation options for
 * one mock, then publishes a DataGenRequest when OK is pressed. The constructor loads any saved
 * request from the project's system path and keeps only the options whose column still exists.
 * createCenterPanel builds one row per field, picking a row builder from its PG type. Each row
 * gets a DataGenStateHolder, which reaches the finished panel through a lambda. doOKAction first
 * applies the panel bindings, which write into rowsCount and the option models, and only then
 * sends them.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.IJLogger
import com.altenex.flowix.jbplugin.SoutLogger
import com.altenex.flowix.jbplugin.buildGenMetadataFileName
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.altenex.flowix.jbplugin.data.DataGenRequest
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.serialization.JacksonDeserializer
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.ui.validation.isIntNumber
import com.altenex.flowix.jbplugin.ui.validation.mustBeInLongRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeUnsupportedVal
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import java.util.UUID
import javax.swing.JComponent

internal class DataGenDialog(
    private val project: Project,
    private val mockId: UUID,
    private val fields: List<Field>
) : DialogWrapper(project) {

    private val scrollPane = JBScrollPane().apply {
        preferredSize = Dimension(900, 800)
    }
    /**
     * The row builders add their text fields here so that "Clear Data" can empty every one of them
     * at once.
     */
    private val allFields = mutableListOf<Cell<JBTextField>>()
    /**
     * These are the models the rows bind to; createCenterPanel appends a default entry for each
     * field without a saved option, so the list sent on OK has an entry for every field.
     */
    private var options: MutableList<DataGenOptions>
    private var rowsCount: Int

    /**
     * Assigned only near the end of createCenterPanel; state holders read it through a lambda so
     * nothing touches it while the panel is still being built.
     */
    private lateinit var subPanel: DialogPanel

    init {
        title = "Generation Options"
        setOKButtonText("Generate")
        // Without a system path on the project, the constructor throws IllegalStateException and
        // no dialog is created.
        val path = project.getUserData(Keys.SYSTEM_PATH)?.resolve(buildGenMetadataFileName(mockId))
            ?: error("system path is undefined")
        val savedRequest = if (path.exists()) {
            JacksonDeserializer.jsonDeserializer(DataGenRequest::class.java).parse(path.toPath())
        } else null
        // Saved options for columns that are no longer among the fields are dropped, for example
        // one for a renamed column.
        options = savedRequest?.options?.filter { o -> fields.any { it.name == o.columnName } }?.toMutableList() ?: mutableListOf()
        rowsCount = savedRequest?.rowsCount ?: 100
        // Must come after options and rowsCount are assigned, because DialogWrapper.init() calls
        // createCenterPanel, which reads both.
        init()
        isModal = false // Allow working with the main editor while this window is open.
    }

    override fun createCenterPanel(): JComponent {
        val subPanelAfterInit = mutableListOf<() -> Unit>() // Run once the panel is built and subPanel is set
        val rootPanel = panel {
            row("Row count") {
                textField()
                    .columns(10)
                    .bindIntText(::rowsCount)
                    .validationInfo { textField ->
                        val text = textField.text
                        // Accepts 1 to 1_000_000 inclusive; anything else, or non-numeric text,
                        // shows a validation error.
                        mustBeInLongRange(text, 1L..1_000_000L)
                    }
                    .onChanged { textField ->
                        if (textField.text.isIntNumber() && textField.text.toLong() > 5_000) {
                            Messages.showInfoMessage("A large value may cause long-running execution.", "Warning")
                        }
                    }
                button("Clear Data") {
                    // Only the visible text is cleared; the models change when the bindings are
                    // applied on OK.
                    allFields.forEach { it.component.text = "" }
                }.align(AlignX.RIGHT)
            }
            separator()
            for (field in fields) {
                // A field with no saved option gets a new DataGenOptions, which is added to
                // options so it is sent with the request.
                val model = options.find { it.columnName == field.name } ?: DataGenOptions(field).also {
                    options.add(it)
                }
                // Uses IJLogger when an IntelliJ application is running and falls back to
                // SoutLogger otherwise.
                val logger =
                    if (ApplicationManager.getApplication() !== null) IJLogger(Panel::class.java) else SoutLogger(Panel::class.java)
                logger.debug("model: $model")
                val stateHolder = DataGenStateHolder(model) { subPanel }
                row("${field.name}    ${field.pgType()}      ") {
                    when (field.pgType()) {
                        // Numbers
                        PGType.SMALLINT, PGType.INTEGER, PGType.BIGINT, PGType.DOUBLE, PGType.REAL, PGType.NUMERIC, PGType.SMALLINT_ARRAY, PGType.INTEGER_ARRAY, PGType.BIGINT_ARRAY, PGType.DOUBLE_ARRAY,
                        PGType.REAL_ARRAY, PGType.NUMERIC_ARRAY, PGType.INT4RANGE, PGType.INT8RANGE, PGType.NUMRANGE -> buildNumberRow(
                            model,
                            field,
                            stateHolder,
                            allFields
                        )
                        // Text
                        PGType.BPCHAR, PGType.TEXT, PGType.VARCHAR, PGType.CHAR -> buildTextRow(
                            model,
                            field,
                            stateHolder,
                            allFields
                        )
                        // Datetime
                        PGType.DATE, PGType.TIME, PGType.TIMETZ, PGType.TIMESTAMPTZ, PGType.TIMESTAMP -> {
                            buildDateTimeRow(model, field, stateHolder, allFields)
                        }
                        // No options
                        PGType.UUID, PGType.BOOL -> {
                            // Only RANDOM is offered, and the combo box has no binding, so the
                            // model is left unchanged for these types.
                            comboBox(listOf(GenType.RANDOM)).label(TYPE) // stateHolder delegate not needed
                        }
                        else -> { // Unsupported type
                            // Type
                            comboBox(listOf(GenType.CUSTOM))
                                .label(TYPE)
                                .columns(COMBO_FIELD_SIZE)
                            // Values
                            allFields.add(
                                textField().columns(VALUES_FIELD_SIZE).bindText(model::values)
                                    .label(VALUES).visibleIf(stateHolder.valuesEnabled)
                                    .validationOnInput { input ->
                                        mustBeUnsupportedVal(input.text)
                                    }
                                    .applyToComponent { toolTipText = TOOLTIP_VALUES }
                            )
                            // The setter calls validateAll() on subPanel, which is not assigned
                            // yet at this point, so the call is deferred. Setting CUSTOM turns on
                            // valuesEnabled, which makes the values field visible.
                            subPanelAfterInit.add {
                                stateHolder.type = GenType.CUSTOM
                            }
                        }
                    }
                }
            }
        }
        // Validators are tied to the dialog's disposable, so they are released when the dialog
        // closes.
        rootPanel.registerValidators(disposable)
        scrollPane.setViewportView(rootPanel)
        scrollPane.viewport.revalidate()
        scrollPane.viewport.repaint()
        subPanel = rootPanel
        subPanelAfterInit.forEach { it() }
        // With more than SCROLLABLE_THRESHOLD fields (16 or more), the panel is shown inside the
        // 900x800 scroll pane. Otherwise the root panel is returned directly.
        return if (fields.size > SCROLLABLE_THRESHOLD) {
            panel { row { cell(scrollPane).align(Align.FILL).resizableColumn() } }
        } else rootPanel
    }


    override fun doOKAction() {
        // The DialogWrapper base action closes the dialog. The bound values are still applied and
        // sent afterwards.
        super.doOKAction()
        // apply() copies the field texts into rowsCount and the option models; skipping it would
        // send the values loaded at startup.
        if (subPanel.isModified()) subPanel.apply()
        // options includes entries for unsupported and no-option columns as well as configured
        // ones.
        project.submitEvent(Topics.GENERATION_REQUEST_EVENT, DataGenRequest(mockId, rowsCount, options))
    }

    companion object {
        const val RANGE_FIELDS_SIZE = 21
        const val COMBO_FIELD_SIZE = 10

        const val VALUES_FIELD_SIZE = 45
        const val THEME_FIELD_SIZE = 17

        const val TOOLTIP_VALUES = "Comma-separated list of values"
        const val TOOLTIP_MIN_TEXT = "The minimum value length"
        const val TOOLTIP_MAX_TEXT = "The maximum value length"

        const val MIN = "Min"
        const val MAX = "Max"
        const val VALUES = "Values"
        const val TYPE = "Type"

        const val UNSUPPORTED_NOTIFICATION =
            "⚠️ This type is currently not fully supported. Using it may cause unexpected behavior. You can input values in the appropriate format at your own risk. Wrap values with double quotes \"val1\", \"val2\" ..."

        const val SCROLLABLE_THRESHOLD = 15
    }
}
