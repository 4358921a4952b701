/*
 * Kotlin extension helpers for IntelliJ UI code: a hit test that tells whether a mouse event lands
 * on a tree node's icon, and validation shortcuts for UI DSL cells. The hit test renders the node
 * again to read its icon size. It assumes the icon sits at the row's left edge and is centred
 * vertically.
 */
package com.pririvo.flowix.jbplugin.ui

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.layout.ValidationInfoBuilder

import java.awt.Component
import java.awt.Rectangle
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

fun JTree.inIconArea(e: MouseEvent, node: DefaultMutableTreeNode, path: TreePath) : Boolean {
    // getPathBounds gives null when the path has no visible row, for example under a collapsed
    // parent, so the test fails.
    val bounds: Rectangle = getPathBounds(path) ?: return false

    // The node is rendered as unselected and unfocused because only the icon's size is used.
    val rendererComponent: Component = cellRenderer.getTreeCellRendererComponent(
        this, node, false, isExpanded(path), model.isLeaf(node), getRowForPath(path), false
    )

    (rendererComponent as? JLabel)?.let { label ->
        label.icon?.let { icon ->
            val iconWidth = icon.iconWidth
            val iconHeight = icon.iconHeight

            // Centres the icon in the row: with y=40, height 20 and a 16-pixel icon, iconY = 40 +
            // (20-16)/2 = 42.
            val iconY = bounds.y + (bounds.height - iconHeight) / 2
            val iconX = bounds.x

            // Both ranges are inclusive, so the pixel just past the icon's right or bottom edge
            // still counts as a hit.
            return ((e.x in iconX..(iconX + iconWidth)) && (e.y in iconY..(iconY + iconHeight)))
        }
    }

    // Also reached when the renderer is not a JLabel or has no icon.
    return false
}

/**
 * Whitespace-only input is not empty and passes. A blank value returns an error with the given
 * text, and any other value returns null.
 */
fun ValidationInfoBuilder.mustBeNotEmpty(value: String, text: String = "Please, specify a not empty value") : ValidationInfo? {
    return if (value.isEmpty()) {
        error(text)
    } else null
}

/**
 * Runs the same check on every edit and again when the form is applied.
 */
fun <T : JComponent> Cell<T>.validation(validation: ValidationInfoBuilder.(T) -> ValidationInfo?) : Cell<T> {
    return validationOnInput(validation).validationOnApply(validation)
}
