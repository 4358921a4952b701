/*
 * Tracks which generation mode a column is in and exposes three observable flags that the row
 * builders tie visibility to. The starting mode comes from the saved model. Setting type turns
 * exactly one flag on and revalidates the whole panel.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogPanel

class DataGenStateHolder(model: DataGenOptions, private var panel: () -> DialogPanel) {
    val themeEnabled = AtomicProperty(model.theme.isNotEmpty())
    /**
     * Theme takes priority: a model with both a theme and values starts with only themeEnabled
     * set.
     */
    val valuesEnabled = AtomicProperty(!themeEnabled.get() && model.values.isNotEmpty())
    val randomEnabled = AtomicProperty(!themeEnabled.get() && !valuesEnabled.get())

    /**
     * For example, theme "x" with values "a,b" gives THEMATIC, and both empty gives RANDOM.
     */
    var type: GenType = if (model.theme.isNotEmpty()) GenType.THEMATIC else if (model.values.isNotEmpty()) GenType.CUSTOM else GenType.RANDOM
        set(value) {
            field = value
            when(value) {
                GenType.CUSTOM -> {
                    valuesEnabled.set(true)
                    randomEnabled.set(false)
                    themeEnabled.set(false)
                }
                GenType.THEMATIC -> {
                    valuesEnabled.set(false)
                    randomEnabled.set(false)
                    themeEnabled.set(true)
                }
                GenType.RANDOM -> {
                    valuesEnabled.set(false)
                    randomEnabled.set(true)
                    themeEnabled.set(false)
                }
            }
            // The lambda is resolved at call time, so setting type before the dialog assigns its
            // panel fails.
            panel().validateAll()
        }

    override fun toString(): String =
        type.toString()
}
