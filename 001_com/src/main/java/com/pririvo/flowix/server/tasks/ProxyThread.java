/*
 * Relays one client connection to the configured target server through the mock service, which
 * reads each direction's traffic and writes what goes on. run connects to the target, pumps both
 * directions on their own threads until both end, and always closes the client socket. A connect
 * failure or an interrupt is logged, reported to Sentry and published as a notification.
 */
package com.pririvo.flowix.server.tasks;

import com.pririvo.flowix.server.AppConfig;
import com.pririvo.flowix.server.IMockService;
import com.pririvo.flowix.server.Throwing;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.NotificationEvent;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProxyThread extends Thread {

  private final Socket clientSocket;
  private final IMockService mockService;
  private final EventBus eventBus;
  private final AppConfig appConfig;
  private static final Logger LOGGER = Logger.getLogger(ProxyThread.class.getName());

  public ProxyThread(Socket clientSocket, IMockService mockService, EventBus eventBus, AppConfig appConfig) {
    this.clientSocket = clientSocket;
    this.mockService = mockService;
    this.eventBus = eventBus;
    this.appConfig = appConfig;
    this.setName("ProxyThread");
  }

  @Override
  public void run() {
    // The target socket and all four streams close when the try ends; the client socket, received
    // from the caller, is closed in finally instead.
    try (Socket serverSocket = new Socket(
        appConfig.TARGET_HOST(), appConfig.TARGET_PORT());
         InputStream clientInput = clientSocket.getInputStream();
         OutputStream clientOutput = clientSocket.getOutputStream();
         InputStream serverInput = serverSocket.getInputStream();
         OutputStream serverOutput = serverSocket.getOutputStream()) {

      final long socketThreadId = currentThread().getId();

      LOGGER.info("new socket connection created, thread: " + socketThreadId);

      // One thread per direction, run concurrently. The parent thread id tags both thread names
      // and the mock service calls. When one side closes, its pump closes the other side for
      // writing, so that side sees the end (a cancel's client waits for it) and closes in turn,
      // which ends the other pump.
      Thread clientToServer = new Thread(Throwing.throwable(() -> {
        // Also handed clientOutput, so forward handling can write to the client as well as to the
        // server.
        mockService.parseAndMockForwardData(clientInput, serverOutput, clientOutput, socketThreadId);
        serverSocket.shutdownOutput();
      }), "ClientToServer" + socketThreadId);

      Thread serverToClient = new Thread(Throwing.throwable(() -> {
        mockService.parseAndMockBackwardData(serverInput, clientOutput, socketThreadId);
        clientSocket.shutdownOutput();
      }), "ServerToClient" + socketThreadId);

      clientToServer.start();
      serverToClient.start();

      // Joining both keeps the streams open until each direction finishes; leaving the try earlier
      // would close them under the running pumps.
      clientToServer.join();
      serverToClient.join();
    } catch (IOException | InterruptedException e) {
      // Exceptions inside the pump threads never reach here; only connecting, stream setup and an
      // interrupted join do.
      LOGGER.log(Level.SEVERE, "socket connection failed", e);
      Sentry.captureException(e);
      eventBus.publish(new NotificationEvent("Failed to connect to Postgres", true));
    } finally {
      try {
        clientSocket.close();
      } catch (IOException e) {
        LOGGER.severe("socket connection failed to close");
        Sentry.captureException(e);
      }
    }
  }
}
