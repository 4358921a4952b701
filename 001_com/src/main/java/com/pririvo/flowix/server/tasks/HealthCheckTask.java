/*
 * Runnable that checks a local port by opening and then closing a TCP socket to it.
 */
package com.pririvo.flowix.server.tasks;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class HealthCheckTask implements Runnable {
    private final static Logger LOGGER = Logger.getLogger(HealthCheckTask.class.getName());
    private final int port;

    @Override
    public void run() {
        try (Socket client = new Socket("localhost", port)) {
            LOGGER.info("Pinging target server...");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
