/*
 * Builds the dialog row for the mock's YAML file name: a text field followed by an open button and
 * an edit button on the same row. The field shows the name without ".yaml" and, when the form is
 * applied, turns the typed text back into a file name and asks the dialog to rename the file. The
 * open button passes the user's chosen file to ChosenFileHandler with the text field, and the edit
 * button jumps to this mock's "id" entry in the file.
 */
package com.pririvo.flowix.jbplugin.ui

import com.pririvo.flowix.jbplugin.apiVersionSatisfy
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import java.nio.file.Files
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue

class MockFileNameRow(private val dialog:MockDialog): (Row) -> Unit {
    override fun invoke(row: Row) {
                row.textField()
                    .columns(25)
                    .bindText(
                        { dialog.mock.mockFileName.substringBefore(".yaml")},
                        {
                            // Spaces become underscores and the suffix is added back, so "my mock"
                            // is stored as "my_mock.yaml"; the getter's substringBefore shows that
                            // as "my_mock", and a name without ".yaml" is shown whole.
                            val newFileName = it.replace(" ", "_") + ".yaml"
                            // renameFile runs while mock.mockFileName still holds the old name;
                            // the new name is stored only after renameFile returns.
                            dialog.renameFile(newFileName)
                            dialog.mock.mockFileName = newFileName
                        }
                    )
                    .applyToComponent { isEditable = dialog.editable.get() }
                    .validation {
                        mustBeNotEmpty(it.text, "Select a file; the field can not be empty")
                    }
            .also { textField ->
                dialog.actButton(row, object : AnAction(Icons.OPEN) {
                    override fun actionPerformed(e: AnActionEvent) {
                        val descriptor = FileChooserDescriptor(true, false, false, false, false, false).apply {
                            title = "Choose Mock File"
                            // The YAML filter is added only when apiVersionSatisfy accepts this
                            // version string; otherwise the chooser accepts any single file.
                            if (apiVersionSatisfy("2024.3")) {
                                withExtensionFilter("YAML", "yml", "yaml")
                            }
                        }
                        val initialPath = dialog.mock.fullMockPath
                        // When the file does not exist, the chooser opens with nothing
                        // preselected; the refresh lets the virtual file system see a file created
                        // outside the IDE.
                        val vfile = if(Files.exists(initialPath)) {
                            LocalFileSystem.getInstance()
                                .refreshAndFindFileByIoFile(initialPath.toFile())
                        } else null
                        FileChooser.chooseFile(descriptor, dialog.project, null, vfile,
                            ChosenFileHandler(dialog, textField)
                        )
                    }
                }).visible(false)
            }
                .also { dialog.actButton(row, object : AnAction(Icons.EDIT) {
                // Opens the mock file and moves the caret to this mock's "id" entry
                override fun actionPerformed(e: AnActionEvent) {
                    val vf = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(dialog.mock.fullMockPath)
                        ?: throw IllegalStateException("Virtual file not found: ${dialog.mock.fullMockPath}")
                    FileEditorManager.getInstance(dialog.project).openFile(vf)
                    val psiFile = PsiManager.getInstance(dialog.project).findFile(vf)
                        ?: throw IllegalStateException("PSI file not found: ${dialog.mock.fullMockPath}")
                    // first() throws when the file has no YAML document. The search covers nested
                    // key-values too, so a mock with id 7 matches the first `id: 7` found; without
                    // a match the file stays open with the caret unmoved.
                    val line = psiFile.children.filterIsInstance<YAMLDocument>().first()
                        .let { PsiTreeUtil.findChildrenOfType(it, YAMLKeyValue::class.java) }
                        .firstOrNull {  it.keyText == "id" && it.valueText == dialog.mock.id.toString() }
                        ?: return
                    // The selected editor is taken to be the one openFile just showed.
                    val editor = FileEditorManager.getInstance(dialog.project).selectedTextEditor
                        ?: return
                    // textOffset is where the matched key-value starts, and the view is scrolled
                    // to center it.
                    editor.caretModel.moveToOffset(line.textOffset)
                    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
                }
            }, "Edit File")
                }
    }
}
