/*
 * Chooser callback: if the chosen file's folder passes the dialog's check, it puts the file name
 * in the field and the folder in the mock's path.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import java.nio.file.Paths

internal class ChosenFileHandler(
    private val dialog: MockDialog,
    private val fileNameField: Cell<JBTextField>
) :
    (VirtualFile) -> Unit {
    override fun invoke(chosenFile: VirtualFile) {
        val folderName: String = chosenFile.parent.path
        // A rejected folder leaves both the field and the mock path unchanged.
        if (!dialog.isCorrect(Paths.get(folderName))) {
            return
        }
        fileNameField.component.text = chosenFile.name
        dialog.mock.mockPath = folderName
    }
}
