/*
 * Application-level component that stores UserSettings in flowix_user_settings.xml through
 * IntelliJ's persistent-state mechanism. It starts from a default UserSettings instance.
 */
package com.altenex.flowix.jbplugin.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@Service(Service.Level.APP)
@State(name = "FlowixSettings", storages = [Storage("flowix_user_settings.xml")])
class SettingsService : SimplePersistentStateComponent<UserSettings>(UserSettings()) {
    /**
     * Returns the live state object, not a copy.
     */
    val userSettings: UserSettings
        get() = this.state
}
