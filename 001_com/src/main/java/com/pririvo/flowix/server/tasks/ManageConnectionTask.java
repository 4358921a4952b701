/*
 * Runs the management channel. It accepts one client at a time on the configured manage port,
 * announces each with a ClientReadyEvent, and hands its input to ManageReceiver. Bus events go
 * back to the client as one-line messages tagged Q, L, E or N. The loop repeats until a QuitEvent
 * clears running and closes the sockets, which ends the blocking accept or read.
 */
package com.pririvo.flowix.server.tasks;

import com.pririvo.flowix.server.AppConfig;
import com.pririvo.flowix.server.Throwing;
import com.pririvo.flowix.server.events.ClientReadyEvent;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.LoadedMockEvent;
import com.pririvo.flowix.server.events.MockErrorMessageEvent;
import com.pririvo.flowix.server.events.NotificationEvent;
import com.pririvo.flowix.server.events.QuitEvent;
import com.pririvo.flowix.server.manage.ManageReceiver;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ManageConnectionTask implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(ManageConnectionTask.class.getName());

  /**
   * Volatile so the accept loop sees the change made by the QuitEvent handler, which may run on
   * another thread.
   */
  private volatile boolean running = true;

  private final EventBus eventBus;
  private final AppConfig appConfig;
  private final ManageReceiver receiver;


  public ManageConnectionTask(EventBus eventBus, AppConfig appConfig) {
    this.eventBus = eventBus;
    this.appConfig = appConfig;
    this.receiver = new ManageReceiver(eventBus);
  }

  @Override
  public void run() {
    LOGGER.info("manage thread created");
    try (ServerSocket serverManageSocket = new ServerSocket(appConfig.MANAGE_PORT())) {
      LOGGER.info("manage socket created");
      while (running) {
        // The client socket is closed when handling ends, before the loop accepts the next client.
        try (Socket manageSocket = serverManageSocket.accept()) {
          try {
            eventBus.publish(new ClientReadyEvent());
            LOGGER.info("manage connection accepted");
            LOGGER.info("manage thread created");
            InputStream manageSocketInputStream = manageSocket.getInputStream();
            OutputStream manageSocketOutputStream = manageSocket.getOutputStream();

            // Sends "Q1" before closing anything, so the client learns of the quit; closing the
            // server socket as well makes a pending accept fail, and with running already false
            // the loop then exits.
            eventBus.subscribe(QuitEvent.class, Throwing.throwable(event -> {
              running = false;
              sendToClient(manageSocketOutputStream, "Q", "1");
              manageSocketInputStream.close();
              manageSocketOutputStream.close();
              manageSocket.close();
              serverManageSocket.close();
            }));

            eventBus.subscribe(LoadedMockEvent.class,
                event -> sendToClient(manageSocketOutputStream, "L", event.serializedData()));

            eventBus.subscribe(MockErrorMessageEvent.class,
                event -> sendToClient(manageSocketOutputStream, "E", event.serializedData()));

            eventBus.subscribe(NotificationEvent.class,
                event -> sendToClient(manageSocketOutputStream, "N", event.serializedData()));

            // The loop reaches accept again only after this call returns.
            receiver.receivedManageData(manageSocketInputStream);
          } catch (IOException e) {
            LOGGER.severe("manage connection failed");
            Sentry.captureException(e);
          }

        } catch (IOException e) {
          LOGGER.severe("manage connection closed: " + e.getMessage());
          Sentry.captureException(e);
        }
      }
    } catch (IOException e) {
      // Also the normal way out after a quit closes the server socket, so it is logged but not
      // reported to Sentry.
      LOGGER.severe("manage socket closed: " + e.getMessage());
    }
  }

  private void sendToClient(OutputStream toClient, String type, String data) {
    // One line per message: a one-letter type followed by the payload, its own line breaks turned
    // into spaces. For example, type "L" with data "x" sends "Lx\n".
    var message = (type + data).strip().replaceAll("\\R", " ") + "\n";
    try {
      toClient.write(message.getBytes(StandardCharsets.UTF_8));
      LOGGER.info("Sent management message: " + message);
    } catch (NullPointerException | IOException ex) {
      LOGGER.warning(
          String.format("The backward management message {%s} was lost because the client did not connect", message));
      LOGGER.log(Level.FINEST, ex.getMessage(), ex);
    }
  }
}
