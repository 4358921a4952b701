/*
 * Holds the user's choices as Int flags with three states (NOT_DEFINED -1, YES 1, NO 0), plus a
 * version string. The values are declared through BaseState property delegates so the platform can
 * persist them.
 */
package com.altenex.flowix.jbplugin.services

import com.intellij.openapi.components.BaseState

class UserSettings: BaseState()  {
    companion object {
        const val NOT_DEFINED = -1
        const val YES = 1
        const val NO = 0

        fun yes(value: Int) = value == YES
        fun no(value: Int) = value == NO
        fun initial(value: Int) = value == NOT_DEFINED
    }

    /**
     * Fresh settings start at NOT_DEFINED, so they satisfy initial().
     */
    var anonymousStatistic: Int by property(NOT_DEFINED)
    var workspaceId: Int by property(NOT_DEFINED)
    var workspaceSent: Int by property(NOT_DEFINED)
    var version: String? by string("0.0.1")

    /**
     * Records newVersion and resets all three flags to NOT_DEFINED, so initial() becomes true for
     * each of them again.
     */
    fun drop(newVersion: String) {
        this.version = newVersion
        this.workspaceId = NOT_DEFINED
        this.workspaceSent = NOT_DEFINED
        this.anonymousStatistic = NOT_DEFINED
    }
}
