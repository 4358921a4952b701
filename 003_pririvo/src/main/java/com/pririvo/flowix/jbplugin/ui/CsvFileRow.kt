/*
 * Builds the CSV row of a mock dialog: a text field bound to dialog.mock.csvFile, plus Open, Edit
 * and Clear buttons. The field shows the file name without its .csv suffix. Open and Edit change
 * only the field text, and the binding's setter stores the name and calls dialog.renameFile when
 * the panel applies. Clear writes mock.csvFile directly. Open and Edit are enabled, and Clear is
 * visible, only while dialog.editable holds.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.apiVersionSatisfy
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Configuration of the CSV file selection block.
 */
private class CsvFileRow(private val dialog: MockDialog) : Function1<Row, Unit> {
    override fun invoke(row: Row) {
        val csvFileField = with(row) {
            // The getter cuts the name at the first .csv, so an unset file shows as empty text.
            // The setter turns blank text into null; otherwise it replaces spaces and appends
            // .csv.
            textField().columns(25).bindText(
                { dialog.mock.csvFile?.substringBefore(".csv") ?: "" },
                { v ->
                    dialog.mock.csvFile = v.takeIf { it.isNotBlank() }?.let {
                        // For example, "my data" becomes "my_data.csv", and renameFile receives
                        // that name before it is stored.
                        val newFileName = v.replace(" ", "_") + ".csv"
                        dialog.renameFile(newFileName)
                        newFileName
                    }
                }
            )
        }

        dialog.actButton(
            row,
            object : AnAction(Icons.OPEN) {
                override fun actionPerformed(e: AnActionEvent) {
                    // Only a single file can be chosen, and the csv extension filter is added only
                    // when apiVersionSatisfy("2024.3") returns true.
                    val descriptor = FileChooserDescriptor(true, false, false, false, false, false).apply {
                        title = "Open File"
                        if(apiVersionSatisfy("2024.3")) {
                            withExtensionFilter("csv")
                        }
                    }

                    val initialPath = dialog.mock.csvFile ?: ""
                    // The stored file is preselected only when it is set and exists under
                    // mockPath.
                    val toSelect = if (initialPath.isNotEmpty()) {
                        val file = File(dialog.mock.mockPath, initialPath)
                        if (file.exists()) LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) else null
                    } else null

                    FileChooser.chooseFile(descriptor, dialog.project, null, toSelect) { chosenFile ->
                        val path = Paths.get(chosenFile.parent.path)
                        // A file whose parent directory fails dialog.isCorrect is ignored without
                        // feedback.
                        if (dialog.isCorrect(path)) {
                            csvFileField.component.text = chosenFile.name.substringBefore(".csv")
                        }
                    }
                }
            },
            "Open File"
        ).enabledIf(dialog.editable)
        dialog.actButton(
            row,
            object : AnAction(Icons.EDIT) {
                override fun actionPerformed(e: AnActionEvent) {
                    // Probes mockFileName_1.csv, then _2 and so on under mockPath until a name is
                    // free; with _1 and _2 present it yields _3.
                    var (id, newCsvPath) = Pair(1, { it: Int ->
                        Paths.get(
                            dialog.mock.mockPath,
                            "${dialog.mock.mockFileName}_$it.csv"
                        )
                    }).let {
                        var attempt = 1
                        var newPath = it.second(attempt)
                        while (Files.exists(newPath)) {
                            attempt += 1
                            newPath = it.second(attempt)
                        }
                        Pair(attempt, newPath)
                    }

                    val csvFile = dialog.mock.csvFile ?: "notExisted"
                    var csvPath = Paths.get(csvFile)
                    csvPath = Paths.get(dialog.mock.mockPath).resolve(csvPath)
                    // When no CSV is set or the stored one is gone, a new empty numbered file is
                    // created and the field is pointed at it.
                    if (!Files.exists(csvPath) || dialog.mock.csvFile == null) {
                        csvPath = Files.createFile(newCsvPath)
                        csvPath = Paths.get(dialog.mock.mockPath).resolve(csvPath)
                        csvFileField.component.text = newCsvPath.fileName.toString().substringBefore(".csv")
                    }
                    // The refresh lets the virtual file system see a file just created on disk; a
                    // null result makes the !! throw.
                    val vf = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(csvPath)
                    FileEditorManager.getInstance(dialog.project).openFile(vf!!)
                }
            },
            "Edit File"
        ).enabledIf(dialog.editable)
        dialog.actButton(
            row,
            object : AnAction(AllIcons.Diff.Remove) {
                override fun actionPerformed(e: AnActionEvent) {
                    csvFileField.component.text = ""
                    dialog.mock.csvFile = null
                }
            },
            "Clear"
        ).visibleIf(dialog.editable)
    }
}
