/*
 * Rule states; toDTO reports every state except DISABLED as enabled.
 */
package com.pririvo.flowix.server.data;

public enum MockState {
    ON_FLY, DISABLED, CORRUPTED
}
