/*
 * Holds the process id and key pair carried by a backend message.
 */
package com.pririvo.flowix.server.postgresql;

public record BackendKeyData(int pid, int key) {
}
