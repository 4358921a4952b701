/*
 * Runs for each opened project after startup. It first reconciles the application-wide user
 * settings with the version held by the per-project ConfigService. Then, if the
 * anonymous-statistics setting still holds its initial value, it opens a welcome dialog so the
 * user can choose one.
 */
package com.altenex.flowix.jbplugin.listeners

import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.SettingsService
import com.altenex.flowix.jbplugin.services.UserSettings
import com.altenex.flowix.jbplugin.ui.WelcomeDialog
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StartupProjectActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val settingsService = service<SettingsService>()
        val userSettings = settingsService.userSettings
        val configService = project.service<ConfigService>()
        // Only a stored, non-null version that differs from the configured one triggers drop. A
        // null stored version leaves the settings untouched.
        userSettings.version?.let { version ->
            if (version != configService.version) {
                userSettings.drop(configService.version)
            }
        }
        if (UserSettings.initial(userSettings.anonymousStatistic)) {
            // The dialog is Swing UI, so it is launched on the EDT in a separate scope. Because of
            // that, execute returns without waiting for the user's answer.
            CoroutineScope(Dispatchers.EDT).launch {
                val dialog = WelcomeDialog(project) {
                    // Writes the user's choice back through the service's current settings object
                    // rather than the one captured earlier.
                    settingsService.userSettings.anonymousStatistic = it
                }
                dialog.show()
            }
        }
    }
}
