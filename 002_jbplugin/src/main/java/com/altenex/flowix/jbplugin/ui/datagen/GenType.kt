/*
 * Defines the generation modes, displayed as capitalized names such as "Random".
 */
package com.altenex.flowix.jbplugin.ui.datagen

import java.util.Locale

enum class GenType {
    RANDOM,
    CUSTOM,
    THEMATIC;

    override fun toString() =
        name.lowercase().replaceFirstChar { char -> char.titlecase(Locale.getDefault()) }
}
