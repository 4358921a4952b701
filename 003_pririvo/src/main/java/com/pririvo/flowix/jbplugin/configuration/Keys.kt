/*
 * Typed IntelliJ user-data keys for a mock File, a path string and the toolbar state; each key's
 * type parameter fixes what it stores.
 */
package com.pririvo.flowix.jbplugin.configuration

import com.pririvo.flowix.jbplugin.actions.ToolbarState
import com.intellij.openapi.util.Key
import java.io.File

object Keys {
    val MOCK_PATH = Key.create<File>("com.pririvo.flowixsql.mockpath")
    val FLOWIX_PATH = Key.create<String>("com.pririvo.flowixsql.flowixpath")
    val TOOLBAR_STATE = Key.create<ToolbarState>("com.pririvo.flowixsql.toolbarstate")
}
