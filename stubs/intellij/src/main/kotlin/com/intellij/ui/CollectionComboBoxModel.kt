// Stand-in for the IntelliJ Platform API (not the IDE's code): a list-backed combo box model.
package com.intellij.ui

import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel

/** Combo box model over a copy of [items]; without an explicit selection the first item is selected. */
open class CollectionComboBoxModel<T>(items: List<T>, selection: T?) : AbstractListModel<T>(), ComboBoxModel<T> {
    private val items: MutableList<T> = ArrayList(items)
    private var selection: Any? = selection

    constructor(items: List<T>) : this(items, items.firstOrNull())

    override fun getSize(): Int = items.size
    override fun getElementAt(index: Int): T = items[index]
    override fun getSelectedItem(): Any? = selection

    override fun setSelectedItem(item: Any?) {
        if (selection != item) {
            selection = item
            fireContentsChanged(this, -1, -1)
        }
    }

    /** Replaces every item; the selection is kept as it was. */
    fun replaceAll(elements: List<T>) {
        val old = items.size
        items.clear()
        if (old > 0) fireIntervalRemoved(this, 0, old - 1)
        items.addAll(elements)
        if (items.isNotEmpty()) fireIntervalAdded(this, 0, items.size - 1)
    }
}
