// Stand-in for the IntelliJ Platform API (not the IDE's code): the syntax tree of a file. Only YAML files get one here.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.yaml.psi.YAMLDocument

interface PsiElement {
    val children: Array<PsiElement>
    val textOffset: Int
}

interface PsiFile : PsiElement

abstract class PsiManager {
    abstract fun findFile(file: VirtualFile): PsiFile?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = object : PsiManager() {
            override fun findFile(file: VirtualFile): PsiFile? {
                val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
                val yaml = file.name.endsWith(".yaml") || file.name.endsWith(".yml")
                return object : PsiFile {
                    override val children: Array<PsiElement> = if (yaml) YAMLDocument.parse(text).toTypedArray() else emptyArray()
                    override val textOffset = 0
                }
            }
        }
    }
}
