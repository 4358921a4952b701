/*
 * Returns the mock's current status tag each time it is invoked.
 */
package com.pririvo.flowix.jbplugin.ui

class StatusTagGetter(private val dialog:MockDialog): () -> String? {
    override fun invoke(): String? {
        return dialog.mock.statusTag
    }
}
