/*
 * Builds the Kotlin UI DSL rows that set how numeric, text and date/time columns get generated
 * data. Each builder adds a "Type" combo box that writes the chosen GenType into the shared
 * DataGenStateHolder. The holder's randomEnabled, valuesEnabled and themeEnabled predicates show
 * or hide the matching inputs. Text inputs bind to DataGenOptions properties, and their validators
 * are wrapped in validateIfState with the mode they belong to. Min and max fields revalidate each
 * other through revalidate, and every text-field cell is appended to the caller's allFields list.
 */
package com.pririvo.flowix.jbplugin.ui.datagen

import com.pririvo.flowix.jbplugin.data.DataGenOptions
import com.pririvo.flowix.jbplugin.data.DataGenTheme
import com.pririvo.flowix.jbplugin.data.Field
import com.pririvo.flowix.jbplugin.internal.PGType
import com.pririvo.flowix.jbplugin.ui.validation.isFloatingNumber
import com.pririvo.flowix.jbplugin.ui.validation.isIntNumber
import com.pririvo.flowix.jbplugin.ui.validation.validateIfState
import com.pririvo.flowix.jbplugin.ui.validation.mustBeFloatingArray
import com.pririvo.flowix.jbplugin.ui.validation.mustBeFloatingSeq
import com.pririvo.flowix.jbplugin.ui.validation.mustBeInLongRange
import com.pririvo.flowix.jbplugin.ui.validation.mustBeIntArray
import com.pririvo.flowix.jbplugin.ui.validation.mustBeIntRange
import com.pririvo.flowix.jbplugin.ui.validation.mustBeIntSeq
import com.pririvo.flowix.jbplugin.ui.validation.mustBeNumRange
import com.pririvo.flowix.jbplugin.ui.validation.mustBeStringSeq
import com.pririvo.flowix.jbplugin.ui.validation.mustBeValidFloatingStep
import com.pririvo.flowix.jbplugin.ui.validation.mustBeValidMinAndMax
import com.pririvo.flowix.jbplugin.ui.validation.mustBeValidSeq
import com.pririvo.flowix.jbplugin.ui.validation.mustBeValidTimeFormat
import com.pririvo.flowix.jbplugin.ui.validation.mustBeValidTimeList
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.util.containers.addAllIfNotNull
import javax.swing.text.JTextComponent

/**
 * Offers only RANDOM and CUSTOM and preselects the holder's current type; the number and date/time
 * rows use it, while the text row builds its own list that adds THEMATIC.
 */
fun defaultComboModel(stateHolder: DataGenStateHolder) =
    CollectionComboBoxModel(mutableListOf(GenType.RANDOM, GenType.CUSTOM), stateHolder.type)

fun Row.buildNumberRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    allFields: MutableList<Cell<JBTextField>>
) {
    // The cast to GenType holds because the model contains only GenType items.
    comboBox(defaultComboModel(stateHolder))
        .columns(10)
        .label("Type")
        .onChanged { comboBox ->
            stateHolder.type = comboBox.selectedItem as GenType
        }

    // The min and max cells refer to each other inside validators and listeners, so min is
    // lateinit and max starts as null until both are created below.
    lateinit var minField: Cell<JBTextField>
    var maxField: Cell<JBTextField>? = null

    minField = textField()
        .columns(16)
        .bindText(model::min).label("Min")
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                // The per-type sequence check runs first; the min/max comparison runs only when it
                // returns null. The `!!` assumes validation never runs before maxField is assigned
                // further down.
                mustBeValidSeq(input.text, field.pgType())
                    ?: mustBeValidMinAndMax(input.text, maxField!!.component.text)
            }
        }
        .onChanged { input ->
            if (input.text.isNotEmpty()) {
                // Re-triggers max's validation so a min/max ordering error shown on the other
                // field clears or appears there too; the `?.let` covers edits made before max
                // exists.
                maxField?.let { revalidate(it) }
            }
        }
        .visibleIf(stateHolder.randomEnabled)


    maxField = textField()
        .columns(16)
        .bindText(model::max).label("Max")
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidSeq(input.text, field.pgType())
                    ?: mustBeValidMinAndMax(minField.component.text, input.text)
            }
        }
        .onChanged { input ->
            if(input.text.isNotEmpty()) {
                // Mirror of the min field's listener: a non-empty max re-runs min's validation.
                revalidate(minField)
            }
        }
        .visibleIf(stateHolder.randomEnabled)


    // The step value is stored in the model's format property.
    val stepField = textField()
        .columns(5)
        .bindText(model::format).label("Step")
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                // The allowed step depends on what the max field currently holds, not on the
                // step's own type.
                val max = maxField!!.component.text
                when {
                    max.isIntNumber() -> {
                        // A non-positive integer max falls back to the column type's default max.
                        // For example, max "100" allows steps 1..100, while max "0" allows
                        // 1..defaultMax.
                        val maxInt = max.toLong().let { if(it > 0L) it else field.pgType().defaultMax().toLong() }
                        mustBeInLongRange(input.text, 1..maxInt)
                    }

                    // A floating-point max delegates to the step check for the field; any other
                    // max text (empty or invalid) yields no step error here.
                    max.isFloatingNumber() -> {
                        mustBeValidFloatingStep(input.text, field)
                    }

                    else -> null
                }
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    val valuesField = textField()
        .columns(45)
        .bindText(model::values).label("Values")
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.CUSTOM) {
                // Chooses the list format by column type: scalars, arrays and ranges each have
                // their own parser. Any other type throws through kotlin.error, so this row is
                // meant only for the listed numeric types.
                when (field.pgType()) {
                    PGType.SMALLINT, PGType.INTEGER, PGType.BIGINT -> mustBeIntSeq(input.text)
                    PGType.REAL, PGType.DOUBLE, PGType.NUMERIC -> mustBeFloatingSeq(input.text)
                    PGType.SMALLINT_ARRAY, PGType.INTEGER_ARRAY, PGType.BIGINT_ARRAY -> mustBeIntArray(input.text)
                    PGType.REAL_ARRAY, PGType.DOUBLE_ARRAY, PGType.NUMERIC_ARRAY -> mustBeFloatingArray(input.text)
                    PGType.INT4RANGE, PGType.INT8RANGE -> mustBeIntRange(input.text)
                    PGType.NUMRANGE -> mustBeNumRange(input.text)
                    else -> kotlin.error("Wrong pg type")
                }
            }
        }
        .visibleIf(stateHolder.valuesEnabled)
        .applyToComponent {
            toolTipText = "Comma-separated list of values"
        }

    // On leaving random mode, the min, max and step text is reset to the model's current values,
    // dropping edits that were never written back.
    stateHolder.randomEnabled.afterChange { isRandom ->
        if (!isRandom) {
            minField.component.text = model.min
            maxField!!.component.text = model.max
            stepField.component.text = model.format
        }
    }

    // Leaving custom mode empties the values list.
    stateHolder.valuesEnabled.afterChange { isValue ->
        if (!isValue) {
            valuesField.component.text = ""
        }
    }

    // maxField is declared nullable, so addAllIfNotNull accepts it; by this point it has been
    // assigned.
    allFields.addAllIfNotNull(
        minField,
        maxField,
        stepField,
        valuesField
    )
}

fun Row.buildTextRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    allFields: MutableList<Cell<JBTextField>>
) {
    lateinit var categoryField: Cell<ComboBox<String>>
    lateinit var subCatField: Cell<ComboBox<String>>

    // Text columns also offer THEMATIC. Switching to any other mode clears both theme selections;
    // the lateinit combo cells are assigned below, before the user can change the selection.
    comboBox(CollectionComboBoxModel(listOf(GenType.RANDOM, GenType.THEMATIC, GenType.CUSTOM), stateHolder.type))
        .columns(10)
        .label("Type")
        .onChanged { comboBox ->
            stateHolder.type = comboBox.selectedItem as GenType
            if (comboBox.selectedItem != GenType.THEMATIC) {
                categoryField.component.selectedItem = null
                subCatField.component.selectedItem = null
            }
        }

    lateinit var minField: Cell<JBTextField>
    var maxField: Cell<JBTextField>? = null

    // Length bounds come from the column's dataTypeSize when it is positive, otherwise 5000. A
    // size of 255 allows lengths 1..255, and a size of 0 allows 1..5000.
    val maxSize = if (field.dataTypeSize > 0) field.dataTypeSize else 5000
    minField = textField()
        .columns(21)
        .bindText(model::min)
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                // Min and max here are lengths: each must lie within 1..maxSize before they are
                // compared as a pair.
                mustBeInLongRange(input.text, 1L..maxSize.toLong())
                    ?: mustBeValidMinAndMax(input.text, maxField!!.component.text)
            }
        }
        .label("Min")
        .onChanged { input ->
            if(input.text.isNotEmpty()) {
                maxField?.let { revalidate(it) }
            }
        }
        .applyToComponent {
            toolTipText = "The minimum value length"
        }
        .visibleIf(stateHolder.randomEnabled)

    maxField = textField()
        .columns(21)
        .bindText(model::max)
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                mustBeInLongRange(input.text, 1L..maxSize.toLong())
                    ?: mustBeValidMinAndMax(minField.component.text, input.text)
            }
        }
        .label("Max")
        .onChanged { input ->
            if(input.text.isNotEmpty()) {
                revalidate(minField)
            }
        }
        .applyToComponent {
            toolTipText = "The maximum value length"
        }
        .visibleIf(stateHolder.randomEnabled)

    // Restores the saved category only when one was stored.
    val rootModel = CollectionComboBoxModel(DataGenTheme.categories).apply {
        if(!model.rootTheme.isNullOrEmpty()) {
            selectedItem = model.rootTheme
        }
    }

    // The subcategory list starts from whatever category the root model has selected.
    val subModel = CollectionComboBoxModel(DataGenTheme.subCategories(rootModel.selectedItem as String))

    categoryField = comboBox(rootModel)
        .columns(17)
        .label("Category")
        .bindItem(model::rootTheme)
        .onChanged { comboBox ->
            val subCategories = DataGenTheme.subCategories(comboBox.selectedItem as String)
            // Changing category swaps in that category's subcategories and selects the first one,
            // or null when there are none, which the thematic validator then flags.
            subModel.replaceAll(subCategories)
            subModel.selectedItem = subCategories.firstOrNull()
        }
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.THEMATIC) {
                // An empty category selection is reported only while the holder is in THEMATIC
                // mode.
                if (input.selectedItem == null) {
                    error("Please, specify this value")
                } else null
            }
        }
        .visibleIf(stateHolder.themeEnabled)

    subCatField = comboBox(subModel)
        .columns(17)
        .label("Subcategory")
        .bindItem(model::subTheme)
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.THEMATIC) {
                if (input.selectedItem == null) {
                    error("Please, specify this value")
                } else null
            }
        }
        .visibleIf(stateHolder.themeEnabled)


    val valuesField = textField()
        .columns(45)
        .bindText(model::values).label("Values")
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.CUSTOM) {
                // Custom text values are checked as a string sequence, with no length limits
                // applied.
                mustBeStringSeq(input.text)
            }
        }
        .visibleIf(stateHolder.valuesEnabled)
        .applyToComponent {
            toolTipText = "Comma-separated list of values"
        }

    stateHolder.randomEnabled.afterChange { isRandom ->
        if (!isRandom) {
            minField.component.text = model.min
            maxField!!.component.text = model.max
        }
    }

    stateHolder.valuesEnabled.afterChange { isValue ->
        if (!isValue) {
            valuesField.component.text = ""
        }
    }

    // Leaving thematic mode clears both combo selections so no stale theme remains.
    stateHolder.themeEnabled.afterChange { isTheme ->
        if (!isTheme) {
            categoryField.component.selectedItem = null
            subCatField.component.selectedItem = null
        }
    }

    // The theme combo boxes are not added, because allFields collects only JBTextField cells.
    allFields.addAllIfNotNull(
        minField,
        maxField,
        valuesField,
    )
}

fun Row.buildDateTimeRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    allFields: MutableList<Cell<JBTextField>>
) {
    // Date/time rows use the same RANDOM/CUSTOM choice as numeric rows.
    comboBox(defaultComboModel(stateHolder))
        .columns(10)
        .label("Type")
        .onChanged { comboBox ->
            stateHolder.type = comboBox.selectedItem as GenType
        }

    lateinit var minField: Cell<JBTextField>
    var maxField: Cell<JBTextField>? = null

    minField = textField()
        .columns(21)
        .bindText(model::min).label("Min")
        .onChanged { input ->
            if(input.text.isNotEmpty()) {
                maxField?.let { revalidate(it) }
            }
        }
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                // Checks this field's own format first, then passes min, max and type to the
                // three-argument sequence check to compare the pair.
                mustBeValidTimeFormat(input.text, field.pgType())
                    ?: mustBeValidSeq(input.text, maxField!!.component.text, field.pgType())
            }
        }
        .visibleIf(stateHolder.randomEnabled)


    maxField = textField()
        .columns(21)
        .bindText(model::max).label("Max")
        .onChanged { input ->
            if(input.text.isNotEmpty()) {
                revalidate(minField)
            }
        }
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.RANDOM) {
                // Same two-step check as the min field, with this input as the upper bound.
                mustBeValidTimeFormat(input.text, field.pgType())
                    ?: mustBeValidSeq(minField.component.text, input.text, field.pgType())
            }
        }
        .visibleIf(stateHolder.randomEnabled)


    val valuesField = textField()
        .columns(45)
        .bindText(model::values).label("Values")
        .validationInfo { builder, input ->
            builder.validateIfState(stateHolder, GenType.CUSTOM) {
                // Each custom value must match the column's date/time type.
                mustBeValidTimeList(input.text, field.pgType())
            }
        }
        .visibleIf(stateHolder.valuesEnabled)
        .applyToComponent {
            toolTipText = "Comma-separated list of values"
        }

    // Only min and max are restored here; date/time rows have no step field.
    stateHolder.randomEnabled.afterChange { isRandom ->
        if (!isRandom) {
            minField.component.text = model.min
            maxField!!.component.text = model.max
        }
    }

    stateHolder.valuesEnabled.afterChange { isValue ->
        if (!isValue) {
            valuesField.component.text = ""
        }
    }

    allFields.addAllIfNotNull(
        minField,
        maxField,
        valuesField
    )
}


// Re-sets the current text so that the field's validation runs again
private fun revalidate(cell: Cell<out JTextComponent>?) {
    // Sets the text to empty and then back, so the field's change listeners and validation run
    // again without its value changing. A null cell or component does nothing.
    cell?.let {
        it.component?.let { comp ->
            val txt: String = comp.text
            // The bounce can return to the field that started it: a min edit revalidates max, and
            // max's restore then revalidates min while min's document may still be sending its
            // change notice. Swing rejects that mutation with IllegalStateException, and the catch
            // swallows it, which ends the back-and-forth.
            try {
                comp.text = ""
                comp.text = txt
            } catch (_: IllegalStateException) {}
        }
    }
}
