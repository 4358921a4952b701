/*
 * Probes a local port by opening and at once closing a TCP socket to it.
 */
package com.pririvo.flowix.server.tasks;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CheckDatabaseConnectionTask implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(CheckDatabaseConnectionTask.class.getName());

  private final int port;

  @Override
  public void run() {
    try (var ignored = new Socket("localhost", port)) {
      LOGGER.info("Pinging target server...");
    } catch (IOException e) {
      // A failed connection is rethrown unchecked, since run cannot declare IOException.
      throw new RuntimeException(e);
    }
  }
}
