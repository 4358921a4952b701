/*
 * Proxies one accepted client connection to the configured target host and port, passing both
 * directions through the mock service. run opens the server socket and all four streams, then
 * starts one thread per direction. It waits for both threads to end before the streams and server
 * socket close. The forward thread is also given the client output stream. Both threads get the
 * proxy thread's id, which also names them.
 */
package com.pririvo.tasks;

import com.pririvo.AppConfig;
import com.pririvo.AppConfigHolder;
import com.pririvo.IMockService;
import com.pririvo.Throwing;
import com.pririvo.events.EventBus;
import com.pririvo.events.NotificationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

public class ProxyThread extends Thread {
    private final Socket clientSocket;
    private final IMockService mockService;
    private final EventBus eventBus;
    private static final Logger LOGGER = Logger.getLogger(ProxyThread.class.getName());

    public ProxyThread(Socket clientSocket, IMockService mockService,  EventBus eventBus) {
        this.clientSocket = clientSocket;
        this.mockService = mockService;
        this.eventBus = eventBus;
        setName("ProxyThread");
    }

    @Override
    public void run() {
        // The target address is read when the connection is handled, not when the thread is built.
        AppConfig appConfig = AppConfigHolder.getInstance().appConfig;
        try (Socket serverSocket = new Socket(appConfig.TARGET_HOST(), appConfig.TARGET_PORT());
                InputStream clientInput = clientSocket.getInputStream();
                OutputStream clientOutput = clientSocket.getOutputStream();
                InputStream serverInput = serverSocket.getInputStream();
                OutputStream serverOutput = serverSocket.getOutputStream()
        ) {
            long socketThreadId = Thread.currentThread().getId();
            LOGGER.info("new socket connection created, thread: " + socketThreadId);

            // Forwarding data between client and server
            Thread clientToServer = new Thread(Throwing.throwable(() ->
                    mockService.parseAndMockForwardData(clientInput, serverOutput, clientOutput, socketThreadId)
            ), "ClientToServer" + socketThreadId);
            Thread serverToClient = new Thread(Throwing.throwable(() ->
                    mockService.parseAndMockBackwardData(serverInput, clientOutput, socketThreadId)
            ), "ServerToClient" + socketThreadId);

            // Both directions run at the same time, so a blocking read on one side does not hold
            // up the other.
            clientToServer.start();
            serverToClient.start();

            // Wait for both threads to finish
            clientToServer.join();
            // Joining both keeps the try block open; leaving it earlier would close the streams
            // under the running copy threads.
            serverToClient.join();
        } catch (IOException | InterruptedException e) {
            // Failing to open the server socket or its streams, and an interrupt during join, all
            // end here as the same error notification.
            LOGGER.severe("socket connection failed");
            eventBus.publish(new NotificationEvent("Failed to connect to Postgres", true));
        } finally {
            try {
                // The client socket is not a try resource, so it is closed here; this also runs
                // when connecting to the target fails before any stream is opened.
                clientSocket.close();
            } catch (IOException e) {
                LOGGER.severe("socket connection failed to close");
            }
        }
    }
}
