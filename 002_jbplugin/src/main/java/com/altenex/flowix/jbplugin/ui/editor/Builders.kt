/*
 * Builds the Kotlin UI DSL rows of the form that edits one mock: its name and enabled state, its
 * YAML file, its query type and row count, its CSV file with file actions, its delay, and one row
 * per column definition. Text and combo inputs are bound to properties of Mock or Field, so their
 * values reach those objects only when the panel applies its bindings. The rename and
 * file-creation steps in those setters also happen then, while the button actions change the disk
 * or the mock at once. The combo returned by buildQueryTypeRow is passed to buildCsvPathRow, and
 * Topics.CLEAR_CSV_PATH_EVENT on the project message bus links the two rows. File choosers accept
 * only files whose folder lies under the project's mock path, which is read from project user
 * data.
 */
package com.altenex.flowix.jbplugin.ui.editor

import com.altenex.flowix.jbplugin.apiVersionSatisfy
import com.altenex.flowix.jbplugin.configuration.Keys
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.internal.PGConstants
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.listeners.RunEvent
import com.altenex.flowix.jbplugin.listeners.Topics
import com.altenex.flowix.jbplugin.notifyError
import com.altenex.flowix.jbplugin.notifyInfo
import com.altenex.flowix.jbplugin.submitEvent
import com.altenex.flowix.jbplugin.ui.Icons
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog
import com.altenex.flowix.jbplugin.ui.isNoQueryType
import com.altenex.flowix.jbplugin.ui.showQueryTypeError
import com.altenex.flowix.jbplugin.ui.validation.mustBeNotEmpty
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.ui.layout.selectedValueMatches
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Adds UI components for the mock name input field, including field validation and enablement logic.
 *
 * @param mock represents the mock data object.
 * @param editable controls whether the field is editable.
 */
internal fun Row.buildNameRow(mock: Mock, editable: ObservableProperty<Boolean>) {
    textField()
        .columns(25)
        .bindText(mock::name)
        .validationInfo {
            // Exactly 50 characters still passes and 51 fails; an empty name is not rejected here.
            val nameNotValid = it.text.length > 50

            if (nameNotValid) {
                return@validationInfo error("Text length must not exceed 50 characters")
            }

            return@validationInfo null
        }
        .enabledIf(editable)

    // Any state other than DISABLED shows as checked, and the setter writes only ON_FLY or
    // DISABLED, so another non-disabled state is stored as ON_FLY once the setter runs.
    checkBox("Enabled")
        .bindSelected(
            getter = { mock.state != MockState.DISABLED },
            setter = { mock.state = if (it) MockState.ON_FLY else MockState.DISABLED }
        )
        .applyToComponent { toolTipText = "If the checkbox is off, requests will not be intercepted by this rule" }
        .enabledIf(editable)
}

/**
 * Adds UI components for file name input and a button for opening and editing a file for a mock.
 *
 * @param mock represents the mock data object.
 * @param editable controls whether the field is editable.
 */
internal fun Row.buildFileNameRow(project: Project, mock: Mock, editable: ObservableProperty<Boolean>) {
    // The field shows the name without ".yaml". The setter turns spaces into underscores and
    // appends ".yaml", so "my mock" becomes "my_mock.yaml". The file on disk is renamed or created
    // before mock.mockFileName changes.
    val cell = textField()
        .columns(25)
        .bindText(
            getter = { mock.mockFileName.withoutExtension("yaml") },
            setter = {
                val newFileName = it.replace(" ", "_") + ".yaml"
                renameFile(mock.mockPath, mock.mockFileName, newFileName)
                mock.mockFileName = newFileName
            }
        )
        .applyToComponent { isEditable = editable.get() }
        .validationInfo { mustBeNotEmpty(it.text, "Enter the file name; the field cannot be empty") }

    // Chooser for the mock's YAML file; the button is built hidden.
    actButton(object : AnAction(Icons.OPEN) {
        override fun actionPerformed(e: AnActionEvent) {
            val descriptor = FileChooserDescriptor(true, false, false, false, false, false).also {
                it.title = "Choose Mock File"
            }
            // The extension filter is set only when apiVersionSatisfy reports at least 2024.3;
            // older versions show every file.
            if (apiVersionSatisfy("2024.3")) {
                descriptor.withExtensionFilter("YAML", "yml", "yaml")
            }

            // The current file is preselected only if it exists on disk; otherwise the chooser
            // opens with nothing selected.
            val initialPath = mock.fullMockPath
            val vfile = if (Files.exists(initialPath)) {
                LocalFileSystem.getInstance().refreshAndFindFileByIoFile(initialPath.toFile())
            } else {
                null
            }

            // The chosen file's parent folder must lie under the project mock path. Otherwise
            // isCorrect shows an error and neither the field nor the mock changes. On success,
            // mock.mockPath is set at once rather than through a binding.
            FileChooser.chooseFile(descriptor, project, null, vfile) { file ->
                file.parent.path.run {
                    val mockPath = Paths.get(this)
                    val targetPath = project.getMockPath()
                    if (mockPath.isCorrect(targetPath)) {
                        cell.component.text = file.name
                        mock.mockPath = this
                    }
                }
            }
        }
    }).visible(false)

    actButton(object : AnAction("Edit File", null, Icons.EDIT) {
        override fun actionPerformed(e: AnActionEvent) {
            // Refreshing lets the virtual file system see files that renameFile just created or
            // moved; a missing file throws instead of silently doing nothing.
            val vf = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(mock.fullMockPath)
                ?: throw IllegalStateException("Virtual file not found: ${mock.fullMockPath}")
            val fileEditorManager = FileEditorManager.getInstance(project)
            fileEditorManager.openFile(vf)

            val psiFile = PsiManager.getInstance(project).findFile(vf)
                ?: throw IllegalStateException("PSI file not found: ${mock.fullMockPath}")

            // first() throws if the PSI file has no YAML document.
            val yamlDocument = psiFile.children.filterIsInstance<YAMLDocument>().first()

            // Searches key-value pairs at any depth for an "id" key whose text equals the mock id.
            // If none matches, the file stays open with the caret where it was.
            val idKeyValue = PsiTreeUtil.findChildrenOfType(yamlDocument, YAMLKeyValue::class.java)
                .firstOrNull { it.keyText == "id" && it.valueText == mock.id.toString() }
                ?: return

            // Returns silently if no text editor is selected after opening.
            val editor = fileEditorManager.selectedTextEditor ?: return
            editor.caretModel.moveToOffset(idKeyValue.textOffset)
            editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        }
    })
}

/**
 * Adds UI components for query type and status count in the mock configuration panel.
 *
 * @param project represents the current IDE project instance.
 * @param mock represents the mock data object.
 * @param editable controls whether the field is editable.
 * @return [Cell] with the [ComboBox] instance.
 */
internal fun Row.buildQueryTypeRow(
    project: Project,
    mock: Mock,
    editable: ObservableProperty<Boolean>
): Cell<ComboBox<String>> {
    // The model starts with mock.statusTag selected. The setter's !! throws if the combo has no
    // selection when bindings are applied.
    val model = CollectionComboBoxModel(PGConstants.STATUS_LIST, mock.statusTag)
    val cell = comboBox(model)
        .columns(8)
        .bindItem({ mock.statusTag }, { mock.statusTag = it!! })
        .onChanged {
            // Any choice outside SELECT_QUERIES broadcasts CLEAR_CSV_PATH_EVENT; the CSV row's
            // subscriber empties its text field.
            if (it.selectedItem !in PGConstants.SELECT_QUERIES) {
                project.submitEvent(Topics.CLEAR_CSV_PATH_EVENT)
            }
        }
        .validationInfo {
            // This reads mock.fields, the object's current list, so column rows added in the form
            // count only once they are in that list.
            if (PGConstants.SELECT_QUERIES.contains(it.model.selectedItem) && mock.fields.isEmpty()) {
                return@validationInfo error("At least one column must be added")
            }

            return@validationInfo null
        }
        .enabledIf(editable)

    // Row count input bound to mock.statusCount, built hidden; editable is read only once.
    textField()
        .columns(9)
        .bindText(mock::statusCount)
        .applyToComponent {
            toolTipText = "Row count"
            isEditable = editable.get()
        }
        .visible(false)

    return cell
}

/**
 * The method represents the CSV file path row in the mock configuration UI. It allows the user to specify or generate a CSV file for a mock
 * and provides functionality to select, create, or clear the file. Validation ensures the mock's state is appropriate for any actions.
 *
 * @param project represents the current IDE project instance.
 * @param mock represents the mock data object.
 * @param editable controls whether the field is editable.
 * @param queryTypeComponent represents the combobox of query types.
 * @param subPanel represents the dialog panel.
 */
internal fun Row.buildCsvPathRow(
    project: Project,
    mock: Mock,
    editable: ObservableProperty<Boolean>,
    queryTypeComponent: ComboBox<String>,
    subPanel: () -> DialogPanel
) {
    // The field shows the CSV name without ".csv". On apply, blank text sets mock.csvFile to null.
    // Otherwise "daily data" becomes "daily_data.csv".
    val csvField = textField()
        .columns(25)
        .bindText(
            getter = { mock.csvFile.withoutExtension("csv") },
            setter = {
                val newCsvFileName = if (it.isNotBlank()) {
                    val newFileName = it.replace(" ", "_") + ".csv"
                    // When csvFile is null, the literal name "null" is passed on, so renameFile
                    // normally finds no old file and creates an empty new one.
                    val csvFile = mock.csvFile ?: "null"
                    // An existing file, such as one picked with Select File, is taken as it is.
                    if (Files.notExists(Paths.get(mock.mockPath, newFileName))) {
                        renameFile(mock.mockPath, csvFile, newFileName)
                    }

                    newFileName
                } else {
                    null
                }

                mock.csvFile = newCsvFileName
            }
        )
        .enabledIf(editable)

    // Clearing through the event empties only the text. mock.csvFile becomes null when the binding
    // is next applied with that blank text.
    project.messageBus.connect().subscribe(Topics.CLEAR_CSV_PATH_EVENT, RunEvent { csvField.component.text = "" })

    actButton(object : AnAction("Select File", null, Icons.OPEN) {
        override fun actionPerformed(e: AnActionEvent) {
            // Both the file actions and the Create File action refuse to run while isNoQueryType
            // holds for the current selection.
            val queryType = queryTypeComponent.selectedItem as String

            if (isNoQueryType(queryType)) {
                showQueryTypeError()
            } else {
                val descriptor = FileChooserDescriptor(true, false, false, false, false, false)
                    .also {
                        it.title = "Select File"
                    }
                if (apiVersionSatisfy("2024.3")) {
                    descriptor.withExtensionFilter("csv")
                }

                // Preselects the current CSV only when a name is set and the file exists in
                // mock.mockPath.
                val csvFile = mock.csvFile ?: ""
                val file = if (csvFile.isNotEmpty()) {
                    val file = File(mock.mockPath, csvFile)
                    if (file.exists()) {
                        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
                    } else {
                        null
                    }
                } else {
                    null
                }

                // Only the name without ".csv" goes into the field. The mock is updated by the
                // text binding on apply, where the existing-file check keeps this file untouched.
                FileChooser.chooseFile(descriptor, project, null, file) {
                    val mockPath = project.getMockPath()
                    val mainCsvPath = Paths.get(it.parent.path)
                    if (mainCsvPath.isCorrect(mockPath)) {
                        csvField.component.text = it.name.withoutExtension("csv")
                    }
                }
            }
        }
    }).enabledIf(editable)

    actButton(object : AnAction("Create File", null, Icons.EDIT) {
        override fun actionPerformed(e: AnActionEvent) {
            val queryType = queryTypeComponent.selectedItem as String

            if (isNoQueryType(queryType)) {
                showQueryTypeError()
            } else {
                // Finds the first unused name by counting up. For mockFileName "orders.yaml", it
                // tries "orders.yaml_1.csv", then "orders.yaml_2.csv" while each exists.
                var id = 1
                var newCsvPath: Path
                do {
                    val csvFileName = "${mock.mockFileName}_${id++}.csv"
                    newCsvPath = Paths.get(mock.mockPath, csvFileName)
                } while (Files.exists(newCsvPath))

                // An existing CSV of the mock is opened as it is. A new file is created only when
                // csvFile is null or its file is gone, and then its name goes into the field.
                // mock.csvFile is not updated until the binding is applied.
                val csvFile = mock.csvFile ?: "notExisted"
                var csvPath = Paths.get(csvFile)
                var tempPath = Paths.get(mock.mockPath).resolve(csvPath)
                if (!Files.exists(tempPath) || mock.csvFile == null) {
                    csvPath = Files.createFile(newCsvPath)
                    tempPath = Paths.get(mock.mockPath).resolve(csvPath)
                    csvField.component.text = newCsvPath.fileName.toString().withoutExtension("csv")
                }
                // !! throws if the virtual file system cannot find the path.
                val vf = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(tempPath)
                FileEditorManager.getInstance(project).openFile(vf!!)
            }
        }
    }).enabledIf(editable)

    actButton(object : AnAction("Generate Data", null, Icons.GENERATE) {
        override fun actionPerformed(e: AnActionEvent) {
            // Checks run in order and the first failing one supplies the message. The CSV name
            // must be saved, columns must exist, and the panel must have no unapplied edits.
            val errMsg = when {
                mock.csvFile == null -> {
                    val suggestion = if (csvField.component.text.isNotEmpty()) "Maybe the mock was not saved?" else ""
                    "CSV file not found. $suggestion"
                }

                mock.fields.isEmpty() -> "Please define table columns for the mock before proceeding"
                // subPanel is a function, so the panel is looked up at click time rather than
                // while this row is built.
                subPanel().isModified() -> "The mock has been modified. Please save the mock first"
                else -> null
            }

            if (errMsg == null) {
                // The dialog gets only the mock id and its column list.
                DataGenDialog(project, mock.id, mock.fields).show()
            } else {
                Messages.showErrorDialog(errMsg, "Error")
            }
        }
    }).enabledIf(editable)

    actButton(object : AnAction("Clear", null, AllIcons.Diff.Remove) {
        override fun actionPerformed(e: AnActionEvent) {
            // Unlike the event-driven clear, this also sets mock.csvFile to null at once; the file
            // on disk is left in place.
            csvField.component.text = ""
            mock.csvFile = null
        }
    }).visibleIf(editable)
}

/**
 * Adds UI components for the artificial request delay in the mock configuration panel, including field validation and enablement logic.
 *
 * @param mock represents the mock data object.
 * @param editable controls whether the field is editable.
 */
internal fun Row.buildDelayRow(mock: Mock, editable: ObservableProperty<Boolean>) {
    // The same text serves as the context help and the validation error.
    val notice = "Specify a fixed delay or a range for a random delay. Valid values: 0-600000"

    textField()
        .columns(25)
        .bindText(mock::delay)
        .comment("Example: 500, 500-900")
        .applyToComponent {
            emptyText.text = "0"
            contextHelp(notice)
        }
        .validationInfo {
            val text = it.text
            // Accepts digits with an optional "-digits" part; signs, spaces and decimals fail the
            // pattern.
            var matches = Regex("\\d+(-\\d+)?").matches(text)

            if (matches) {
                val splits = text.split("-")
                val min = splits[0].toLong()
                // A single value passes if it is between 0 and DELAY_MAX. For a range, "500-900"
                // passes, while "900-500" and "500-500" fail because min must be below max.
                matches = if (splits.size == 1) {
                    0 <= min && min <= MockDialog.DELAY_MAX
                } else {
                    val max = splits[1].toLong()
                    0 <= min && min < max && 1 <= max && max <= MockDialog.DELAY_MAX
                }
            }

            // Empty text passes, and the empty-text hint shows 0.
            if (text.isNotEmpty() && !matches) {
                return@validationInfo error(notice)
            }

            return@validationInfo null
        }
        .enabledIf(editable)
}

/**
 * Adds UI components for defining and editing field properties (such as position, name and data type)
 * within a mock configuration. Provides validation and functionality to remove the field.
 *
 * @param field represents the field object associated with a mock.
 * @param editable controls whether the field is editable.
 * @param nameValidator represents a callback for field name validation.
 * @param removeAction represents a callback for removing the field.
 */
internal fun Panel.buildFieldRow(
    field: Field,
    editable: ObservableProperty<Boolean>,
    nameValidator: ValidationInfoBuilder.(String) -> ValidationInfo?,
    removeAction: () -> Unit
) {
    // Nested panels put position, name, type and the type-specific inputs in one block, with the
    // remove button in a separate column.
    panel {
        row {
            panel {
                row {
                    panel {
                        row {
                            label("Position:")
                            textField()
                                .bindIntText(field::position)
                                .columns(3)
                                .applyToComponent { isEditable = editable.get() }
                        }
                    }
                    panel {
                        row {
                            label("Name:")
                            textField()
                                .bindText(field::name)
                                .columns(12)
                                .applyToComponent {
                                    setSize(50, 50)
                                    isEditable = editable.get()
                                }.validationInfo { nameValidator.invoke(this, it.text) }
                        }
                    }

                    // If oid matches no supported type, the combo starts on PGType.UNKNOWN, but
                    // the binding getter returns null for that case.
                    val standardList = PGType.supportedTypes
                    val type = standardList.firstOrNull { it.oid == field.oid } ?: PGType.UNKNOWN
                    val dataTypeModel = CollectionComboBoxModel(standardList, type)
                    val typeCombo = comboBox(dataTypeModel)
                        .columns(14)
                        .bindItem(
                            { standardList.firstOrNull { it.oid == field.oid } },
                            { selected ->
                                if (selected != null) {
                                    // Choosing a type also writes its size into field.length; a
                                    // null selection leaves both oid and length unchanged.
                                    field.oid = selected.oid
                                    field.length = selected.size
                                }
                            }
                        )
                        .enabledIf(editable)

                    panel {
                        // Length is only shown for character types
                        row {
                            label("Length:")
                            textField()
                                .bindIntText(field::length)
                                .columns(6)
                                .applyToComponent { isEditable = editable.get() }
                        }.visibleIf(typeCombo.component.selectedValueMatches {
                            it in setOf(PGType.VARCHAR, PGType.CHAR, PGType.BPCHAR)
                        })
                        row {
                            label("Precision:")
                            textField()
                                .bindIntText(field::precision)
                                .columns(6)
                                .applyToComponent { isEditable = editable.get() }
                        }.visibleIf(typeCombo.component.selectedValueMatches { it == PGType.NUMERIC })
                    }
                    // Scale uses the same NUMERIC check as precision, so both appear and disappear
                    // together.
                    panel {
                        row {
                            label("Scale")
                            textField()
                                .bindIntText(field::scale)
                                .columns(6)
                                .applyToComponent {
                                    isEditable = editable.get()
                                    contextHelp("For unconstrained numeric type, leave both precision and scale set to 0")
                                }
                        }.visibleIf(typeCombo.component.selectedValueMatches { it == PGType.NUMERIC })
                    }
                }
            }
            panel {
                row {
                    actButton(object : AnAction(AllIcons.Diff.Remove) {
                        override fun actionPerformed(e: AnActionEvent) {
                            // What removal does, such as dropping the field from the mock and
                            // rebuilding rows, is up to the caller.
                            removeAction.invoke()
                        }
                    }).visibleIf(editable)
                }
            }
        }
    }
}

private fun Project.getMockPath(): Path? {
    // Returns null when the project has no MOCK_PATH user data, and isCorrect then rejects every
    // chosen file.
    return getUserData(Keys.MOCK_PATH)?.toPath()
}

private fun Row.actButton(action: AnAction): Cell<ActionButton> {
    // From 2024.1 the DSL's actionButton is used. Older versions wrap a plain ActionButton with a
    // cloned template presentation and the default minimum toolbar size.
    return if (apiVersionSatisfy("2024.1")) {
        actionButton(action)
    } else {
        cell(
            ActionButton(
                action,
                action.templatePresentation.clone(),
                "unknown",
                ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
            )
        )
    }
}

/**
 * Removes the specified file extension from the string.
 *
 * @param ext file extension without '.', e.g. 'yaml'
 */
private fun String?.withoutExtension(ext: String): String {
    // Cuts at the first ".ext", so "a.yaml" gives "a" and "a.yaml.bak" also gives "a". A name
    // without it stays whole, and null gives "".
    return this?.substringBefore(".$ext") ?: ""
}

private fun renameFile(mockPath: String, oldFileName: String, newFileName: String) {
    // Both paths are built by joining strings with "/" inside mockPath.
    val oldPath = Paths.get("$mockPath/$oldFileName")
    val newPath = Paths.get("$mockPath/$newFileName")

    // Moves the old file if it exists and otherwise creates the new one only if it is absent. If
    // the old file is missing and the new one exists, nothing happens. Files.move throws if
    // newPath already exists.
    if (Files.exists(oldPath)) {
        Files.move(oldPath, newPath)
        notifyInfo("Renamed file: ${oldPath.fileName} -> ${newPath.fileName}")
    } else if (Files.notExists(newPath)) {
        Files.createFile(newPath)
        notifyInfo("Created file: ${newPath.fileName}")
    }
}

private fun Path.isCorrect(mockPath: Path?): Boolean {
    if (mockPath == null) return false

    // Path.startsWith compares whole name elements, so "/p/mocks/sub" passes for "/p/mocks" but
    // "/p/mocksX" does not. A relative path never starts with an absolute one.
    return startsWith(mockPath).also { correctPath ->
        if (!correctPath) {
            notifyError("You should specify a subfolder inside $mockPath")
        }
    }
}
