// Stand-in for the IntelliJ Platform API (not the IDE's code): finds the data a component's actions run with.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component
import java.awt.Window

/** Asks the component and then its parents (a window's parent is its owner) until one of them, a DataProvider, knows. */
abstract class DataManager {
    abstract fun getDataContext(component: Component?): DataContext

    companion object {
        private val instance = object : DataManager() {
            override fun getDataContext(component: Component?) = DataContext { dataId ->
                generateSequence(component) { if (it is Window) it.owner else it.parent }
                    .firstNotNullOfOrNull { (it as? DataProvider)?.getData(dataId) }
            }
        }

        @JvmStatic
        fun getInstance(): DataManager = instance
    }
}
