/*
 * Checks that something accepts TCP connections on localhost at the given port by opening a
 * connection and closing it at once. A refused or failed connection surfaces from run as a
 * RuntimeException.
 */
package com.pririvo.tasks;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class HealthCheckTask implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(HealthCheckTask.class.getName());
    private final int port;

    @Override
    public void run() {
        try (var socket = new Socket("localhost", port)) {
            LOGGER.info("Pinging target server...");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
