// Stand-in for the IntelliJ Platform API (not the IDE's code): the platform's icons, drawn plainly.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    /**
     * Painted as flat coloured rectangles in a fixed 16×16 box, unlike the platform's icons, which
     * are loaded images.
     */
    private class Drawn(private val color: Color, private val draw: Graphics.() -> Unit) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create(x, y, 16, 16)
            g2.color = color
            g2.draw()
            g2.dispose()
        }
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }

    object Nodes {
        @JvmField
        val Folder: Icon = Drawn(Color(0xC9A227)) { fillRect(1, 3, 6, 3); fillRect(1, 5, 14, 9) }
    }

    object Diff {
        @JvmField
        val Remove: Icon = Drawn(Color(0xC03030)) { fillRect(3, 7, 10, 3) }
    }
}
