/*
 * Shared IntelliJ user-data keys, each typed to the value it carries, created once so every lookup
 * uses the same key instance.
 */
package com.altenex.flowix.jbplugin.configuration

import com.altenex.flowix.jbplugin.actions.ToolbarState
import com.intellij.openapi.util.Key
import java.io.File

object Keys {
  val MOCK_PATH: Key<File> = Key.create("com.altenex.flowix.jbplugin.mockpath")
  val FLOWIX_PATH: Key<String> = Key.create("com.altenex.flowix.jbplugin.flowixpath")
  val SYSTEM_PATH: Key<File> = Key.create("com.altenex.flowix.jbplugin.systempath")
  val TOOLBAR_STATE: Key<ToolbarState> = Key.create("com.altenex.flowix.jbplugin.toolbarstate")
}
