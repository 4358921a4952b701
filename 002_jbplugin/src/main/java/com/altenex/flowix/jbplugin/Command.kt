/*
 * Gives each command the single character that identifies it, where 'L' and 'l' differ only by
 * case.
 */
package com.altenex.flowix.jbplugin

enum class Command(val value: Char) {
    QUIT('Q'),
    LOG('L'),
    LOG_STOP('l'),
    GENERATE_DATA('G'),
    SEND_WORKSPACE_INFO('W')
}
