// Stand-in for the IntelliJ Platform API (not the IDE's code): documents and text editors.
package com.intellij.openapi.editor

interface Document {
    val text: String
    fun setText(text: CharSequence)
}

interface CaretModel {
    fun moveToOffset(offset: Int)
}

enum class ScrollType { CENTER }

interface ScrollingModel {
    fun scrollToCaret(scrollType: ScrollType)
}

interface Editor {
    val caretModel: CaretModel
    val scrollingModel: ScrollingModel
}
