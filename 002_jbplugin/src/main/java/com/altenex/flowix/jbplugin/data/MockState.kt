/*
 * Lists the three states a mock can be in; Mock writes it as "enabled".
 */
package com.altenex.flowix.jbplugin.data

enum class MockState {
    ON_FLY, CORRUPTED, DISABLED
}
