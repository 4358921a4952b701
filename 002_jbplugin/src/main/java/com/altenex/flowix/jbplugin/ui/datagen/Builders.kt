/*
 * Builds the data-generation settings controls for one table field inside a Kotlin UI DSL row,
 * with one builder each for numeric, text and date/time columns. Each builder adds a
 * generation-type combo box and text fields bound to a DataGenOptions model. Validation runs only
 * while the shared DataGenStateHolder is in the matching GenType. The state holder's
 * randomEnabled, valuesEnabled and themeEnabled predicates control which fields are visible.
 * Switching the type clears the fields that no longer apply. Each builder adds its text cells to
 * the caller's list, and min and max re-trigger each other's validation through revalidate.
 */
package com.altenex.flowix.jbplugin.ui.datagen

import com.altenex.flowix.jbplugin.data.DataGenOptions
import com.altenex.flowix.jbplugin.data.DataGenTheme
import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.internal.PGType
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.COMBO_FIELD_SIZE
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.MAX
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.MIN
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.RANGE_FIELDS_SIZE
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.THEME_FIELD_SIZE
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.TOOLTIP_MAX_TEXT
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.TOOLTIP_MIN_TEXT
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.TOOLTIP_VALUES
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.TYPE
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.VALUES
import com.altenex.flowix.jbplugin.ui.datagen.DataGenDialog.Companion.VALUES_FIELD_SIZE
import com.altenex.flowix.jbplugin.ui.validation.isFloatingNumber
import com.altenex.flowix.jbplugin.ui.validation.isIntNumber
import com.altenex.flowix.jbplugin.ui.validation.mustBeFloatingArray
import com.altenex.flowix.jbplugin.ui.validation.mustBeFloatingSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeInLongRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeIntArray
import com.altenex.flowix.jbplugin.ui.validation.mustBeIntRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeIntSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeNumRange
import com.altenex.flowix.jbplugin.ui.validation.mustBeStringSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidFloatingStep
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidMinAndMax
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidSeq
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidTimeFormat
import com.altenex.flowix.jbplugin.ui.validation.mustBeValidTimeList
import com.altenex.flowix.jbplugin.ui.validation.validateIfState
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
 * Creates a combo model offering only RANDOM and CUSTOM, with the state holder's current type as
 * the initial selection; the numeric and date/time rows use it, while the text row builds its own
 * model that also offers THEMATIC.
 */
fun defaultComboModel(stateHolder: DataGenStateHolder): CollectionComboBoxModel<GenType> {
    return CollectionComboBoxModel(mutableListOf(GenType.RANDOM, GenType.CUSTOM), stateHolder.type)
}


/**
 * Adds type, min, max, step and values controls for a numeric or numeric-array/range column; min,
 * max and step apply in RANDOM mode and values applies in CUSTOM mode.
 */
fun Row.buildNumberRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    allFields: MutableList<Cell<JBTextField>>
) {
    // The cells are declared as nullable vars before any are created, because the listeners and
    // validators refer to cells built later in this function; the !! calls assume every cell
    // exists before those lambdas run.
    var minField: Cell<JBTextField>? = null
    var maxField: Cell<JBTextField>? = null
    var stepField: Cell<JBTextField>? = null
    var valuesField: Cell<JBTextField>? = null


    comboBox(defaultComboModel(stateHolder))
        .columns(COMBO_FIELD_SIZE)
        .label(TYPE)
        .onChanged {
            // The selection is written into the shared state holder first, so validateIfState and
            // the visibility predicates see the new mode.
            stateHolder.type = it.selectedItem as GenType
            // Clears the fields belonging to the mode just left, e.g. picking CUSTOM empties min,
            // max and step; the model offers only RANDOM and CUSTOM, so the error branch is
            // reached only by another value.
            when (stateHolder.type) {
                GenType.RANDOM -> {
                    valuesField!!.component.text = ""
                }

                GenType.CUSTOM -> {
                    minField!!.component.text = ""
                    maxField!!.component.text = ""
                    stepField!!.component.text = ""
                }

                else -> error("Unexpected value: ${stateHolder.type}")
            }
        }

    minField =
        textField().columns(16).bindText(model::min).label(MIN)
            .validationInfo {
                // Runs only in RANDOM mode; the value must first suit the column's pgType, and
                // only if that passes is it checked against the current max text.
                validateIfState(stateHolder, GenType.RANDOM) {
                    mustBeValidSeq(it.text, field.pgType())
                        ?: mustBeValidMinAndMax(it.text, maxField!!.component.text)
                }
            }.onChanged {
                // Re-runs the max field's validation so a min/max ordering error is shown or
                // cleared on both sides; an empty min skips this.
                if (it.text.isNotEmpty()) {
                    revalidate(maxField)
                }
            }
            .visibleIf(stateHolder.randomEnabled)

    maxField = textField().columns(16)
        .bindText(model::max).label(MAX)
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidSeq(it.text, field.pgType())
                    ?: mustBeValidMinAndMax(minField!!.component.text, it.text)
            }
        }
        .onChanged {
            if (it.text.isNotEmpty()) {
                revalidate(minField)
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    // The step is stored in the model's format property.
    stepField = textField().columns(5)
        .bindText(model::format).label("Step")
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                val max = maxField!!.component.text
                // The step's allowed range depends on the max text, e.g. max "100" allows steps
                // 1..100, while max "0" or "-5" uses the column type's defaultMax as the upper
                // bound.
                if (max.isIntNumber()) {
                    val maxV = if (max.toLong() > 0) max.toLong()
                    else field.pgType().defaultMax().toLong()
                    mustBeInLongRange(it.text, 1..maxV)
                } else if (max.isFloatingNumber()) {
                    mustBeValidFloatingStep(it.text, field)
                } else {
                    null
                }
            }
        }
        .visibleIf(stateHolder.randomEnabled)
    valuesField = textField().columns(VALUES_FIELD_SIZE)
        .bindText(model::values).label(VALUES)
        .validationInfo {
            validateIfState(stateHolder, GenType.CUSTOM) {
                // Picks the list format for CUSTOM values from the column type: plain sequences
                // for scalars, array syntax for array types, range syntax for range types; any
                // other pgType throws, so this builder must be used only for these numeric types.
                when (field.pgType()) {
                    PGType.SMALLINT, PGType.INTEGER, PGType.BIGINT -> mustBeIntSeq(it.text)
                    PGType.REAL, PGType.DOUBLE, PGType.NUMERIC -> mustBeFloatingSeq(it.text)
                    PGType.SMALLINT_ARRAY, PGType.INTEGER_ARRAY, PGType.BIGINT_ARRAY -> mustBeIntArray(it.text)
                    PGType.REAL_ARRAY, PGType.DOUBLE_ARRAY, PGType.NUMERIC_ARRAY -> mustBeFloatingArray(it.text)
                    PGType.INT4RANGE, PGType.INT8RANGE -> mustBeIntRange(it.text)
                    PGType.NUMRANGE -> mustBeNumRange(it.text)
                    else -> throw IllegalStateException("Wrong pg type")
                }
            }
        }.visibleIf(stateHolder.valuesEnabled)
        .applyToComponent { toolTipText = TOOLTIP_VALUES }


    // When RANDOM mode turns off, min, max and step are refilled from the values stored in the
    // model.
    stateHolder.randomEnabled.afterChange {
        if (!it) {
            minField!!.component.text = model.min
            maxField!!.component.text = model.max
            stepField!!.component.text = model.format
        }
    }
    // Leaving CUSTOM mode empties the values text.
    stateHolder.valuesEnabled.afterChange {
        if (!it) {
            valuesField!!.component.text = ""
        }
    }
    // Only the four text cells are handed to the caller's list.
    allFields.addAllIfNotNull(
        minField, maxField, stepField, valuesField
    )
}


/**
 * Adds controls for a text column: min and max lengths for RANDOM, category and subcategory combos
 * for THEMATIC, and a value list for CUSTOM.
 */
fun Row.buildTextRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    allFields: MutableList<Cell<JBTextField>>
) {
    var minField: Cell<JBTextField>? = null
    var maxField: Cell<JBTextField>? = null
    var valuesField: Cell<JBTextField>? = null
    var categoryField: Cell<ComboBox<String>>? = null
    var subCatField: Cell<ComboBox<String>>? = null

    // Unlike defaultComboModel, this model also offers THEMATIC.
    val comboBoxModel = CollectionComboBoxModel(
        listOf(GenType.RANDOM, GenType.THEMATIC, GenType.CUSTOM),
        stateHolder.type
    )

    comboBox(comboBoxModel)
        .columns(COMBO_FIELD_SIZE)
        .label(TYPE)
        .onChanged {
            stateHolder.type = it.selectedItem as GenType
            // Each branch clears the controls of the modes not selected, e.g. choosing THEMATIC
            // empties the values text as well as min and max.
            if (it.selectedItem != GenType.THEMATIC) {
                categoryField!!.component.selectedItem = null
                subCatField!!.component.selectedItem = null
            }
            if (it.selectedItem != GenType.CUSTOM) {
                valuesField!!.component.text = ""
            }
            if (it.selectedItem != GenType.RANDOM) {
                maxField!!.component.text = ""
                minField!!.component.text = ""
            }
        }

    // Length bounds come from the column's declared length, or from 5_000 when the length is 0 or
    // negative; a column of length 20 therefore allows min and max in 1..20.
    val maxSize = if (field.length > 0) field.length else 5_000
    minField = textField().columns(RANGE_FIELDS_SIZE)
        .bindText(model::min)
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeInLongRange(it.text, 1..maxSize.toLong())
                    ?: mustBeValidMinAndMax(it.text, maxField!!.component.text)
            }
        }
        .label(MIN)
        .onChanged {
            if (it.text.isNotEmpty()) {
                revalidate(maxField)
            }
        }
        .applyToComponent { toolTipText = TOOLTIP_MIN_TEXT }
        .visibleIf(stateHolder.randomEnabled)

    maxField = textField().columns(RANGE_FIELDS_SIZE).bindText(model::max)
        .validationInfo {
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeInLongRange(it.text, 1..maxSize.toLong())
                    ?: mustBeValidMinAndMax(minField!!.component.text, it.text)
            }
        }
        .label(MAX)
        .onChanged {
            if (it.text.isNotEmpty()) {
                revalidate(minField)
            }
        }
        .applyToComponent { toolTipText = TOOLTIP_MAX_TEXT }
        .visibleIf(stateHolder.randomEnabled)

    // The category list comes from DataGenTheme; a saved non-empty rootTheme in the model is
    // preselected.
    val rootModel = CollectionComboBoxModel(DataGenTheme.getCategories())
    val rootTheme = model.rootTheme
    if (!rootTheme.isNullOrEmpty()) {
        rootModel.selectedItem = rootTheme
    }
    // The subcategory list is derived from the current category selection, so that selection must
    // be a non-null String at this point.
    val subModel = CollectionComboBoxModel(
        DataGenTheme.subCategories(
            rootModel.selectedItem as String
        )
    )
    categoryField = comboBox(rootModel)
        .columns(THEME_FIELD_SIZE).label("Category")
        .bindItem(model::rootTheme)
        .onChanged {
            // A new category replaces the subcategory list and selects its first entry, or nothing
            // if the list is empty.
            val newList = DataGenTheme.subCategories(it.selectedItem as String)
            subModel.replaceAll(newList)
            subModel.selectedItem = newList.firstOrNull()
        }
        .validationInfo {
            // In THEMATIC mode an empty category selection is reported as a validation error.
            validateIfState(stateHolder, GenType.THEMATIC) {
                if (it.selectedItem == null) error("Please, specify this value") else null
            }
        }
        .visibleIf(stateHolder.themeEnabled)

    subCatField = comboBox(subModel)
        .columns(THEME_FIELD_SIZE).label("Subcategory")
        .bindItem(model::subTheme)
        .validationInfo {
            validateIfState(stateHolder, GenType.THEMATIC) {
                if (it.selectedItem == null) error("Please, specify this value") else null
            }
        }
        .visibleIf(stateHolder.themeEnabled)

    valuesField = textField().columns(VALUES_FIELD_SIZE)
        .bindText(model::values).label(VALUES)
        .validationInfo {
            validateIfState(stateHolder, GenType.CUSTOM) {
                mustBeStringSeq(it.text)
            }
        }.visibleIf(stateHolder.valuesEnabled)
        .applyToComponent { toolTipText = TOOLTIP_VALUES }

    // Leaving RANDOM mode refills min and max from the model.
    stateHolder.randomEnabled.afterChange {
        if (!it) {
            minField!!.component.text = model.min
            maxField!!.component.text = model.max
        }
    }
    stateHolder.valuesEnabled.afterChange {
        if (!it) {
            valuesField!!.component.text = ""
        }
    }
    // Leaving THEMATIC mode clears both combo selections; the combos are not added to allFields.
    stateHolder.themeEnabled.afterChange {
        if (!it) {
            categoryField!!.component.selectedItem = null
            subCatField!!.component.selectedItem = null
        }
    }
    // Only the three text cells are handed to the caller's list.
    allFields.addAllIfNotNull(
        minField, maxField, valuesField
    )
}

/**
 * Adds min, max and values controls for a date/time column, with formats checked against the
 * column's pgType.
 */
fun Row.buildDateTimeRow(
    model: DataGenOptions,
    field: Field,
    stateHolder: DataGenStateHolder,
    allFields: MutableList<Cell<JBTextField>>
) {
    var minField: Cell<JBTextField>? = null
    var maxField: Cell<JBTextField>? = null
    var valuesField: Cell<JBTextField>? = null


    // The combo listener mirrors the numeric row without a step field: RANDOM clears values, and
    // CUSTOM clears min and max.
    comboBox(defaultComboModel(stateHolder)).columns(COMBO_FIELD_SIZE)
        .label(TYPE)
        .onChanged {
            stateHolder.type = it.selectedItem as GenType
            when (stateHolder.type) {
                GenType.RANDOM -> {
                    valuesField!!.component.text = ""
                }

                GenType.CUSTOM -> {
                    minField!!.component.text = ""
                    maxField!!.component.text = ""
                }

                else -> error("Unexpected value: ${stateHolder.type}")
            }
        }

    minField = textField().columns(RANGE_FIELDS_SIZE).bindText(model::min).label(MIN)
        .onChanged {
            if (it.text.isNotEmpty()) {
                revalidate(maxField)
            }
        }
        .validationInfo {
            // Each bound must first parse in the column's time format; then min and max are
            // checked together as a sequence, passed in min-then-max order.
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidTimeFormat(it.text, field.pgType())
                    ?: mustBeValidSeq(it.text, maxField!!.component.text, field.pgType())
            }
        }
        .visibleIf(stateHolder.randomEnabled)

    maxField = textField().columns(RANGE_FIELDS_SIZE).bindText(model::max).label(MAX)
        .onChanged {
            if (it.text.isNotEmpty()) {
                revalidate(minField)
            }
        }.validationInfo {
            // The arguments are passed as (min text, own text), so the ordering check matches the
            // one run from the min field.
            validateIfState(stateHolder, GenType.RANDOM) {
                mustBeValidTimeFormat(it.text, field.pgType())
                    ?: mustBeValidSeq(minField!!.component.text, it.text, field.pgType())
            }
        }
        .visibleIf(stateHolder.randomEnabled)
    valuesField = textField().columns(VALUES_FIELD_SIZE)
        .bindText(model::values).label(VALUES)
        .validationInfo {
            validateIfState(stateHolder, GenType.CUSTOM) {
                // CUSTOM values must be a list of times valid for the column's pgType.
                mustBeValidTimeList(it.text, field.pgType())
            }
        }.visibleIf(stateHolder.valuesEnabled)
        .applyToComponent { toolTipText = TOOLTIP_VALUES }

    // Leaving RANDOM mode refills min and max from the model, as in the other rows.
    stateHolder.randomEnabled.afterChange {
        if (!it) {
            minField!!.component.text = model.min
            maxField!!.component.text = model.max
        }
    }
    stateHolder.valuesEnabled.afterChange {
        if (!it) {
            valuesField!!.component.text = ""
        }
    }
    // Only the text cells are handed to the caller's list.
    allFields.addAllIfNotNull(
        minField, maxField, valuesField
    )
}

// Re-sets the text so the field's validation runs again
private fun revalidate(cell: Cell<out JTextComponent>?) = cell?.component?.let {
    // The text is saved first so the field ends up with its original content.
    val text = it.text
    try {
        // Emptying the field and then restoring its text fires two document changes, which re-runs
        // its validation; a null cell does nothing, and an IllegalStateException from those
        // listeners is ignored.
        it.text = ""
        it.text = text
    } catch (ignore: IllegalStateException) {
    }
}
