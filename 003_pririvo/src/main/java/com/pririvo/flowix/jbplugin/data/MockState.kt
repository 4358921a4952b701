/*
 * Lists the three states a Mock holds, serialized as its enabled property.
 */
package com.pririvo.flowix.jbplugin.data

enum class MockState {
    ON_FLY, CORRUPTED, DISABLED
}
