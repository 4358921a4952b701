/*
 * Starts the proxy: reads logging settings and arguments, prints usage and returns on a help flag,
 * otherwise builds the configuration and wires the services around one shared async event bus.
 * Mock rules are loaded before the recording and mock services that read them are built, and a
 * directory watcher is scheduled to report mock file changes. The accept loop then hands each
 * client connection to its own ProxyThread until a QuitEvent runs stopServer.
 */
package com.pririvo;

import com.pririvo.events.AsyncEventBus;
import com.pririvo.events.ManageCommandEvent;
import com.pririvo.events.QuitEvent;
import com.pririvo.manage.CommandHandler;
import com.pririvo.postgresql.PgMockService;
import com.pririvo.postgresql.PgRecordingService;
import com.pririvo.tasks.DirWatcherTask;
import com.pririvo.tasks.HealthCheckTask;
import com.pririvo.tasks.ManageConnectionTask;
import com.pririvo.tasks.ProxyThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class SocketProxy {

    private static final Logger LOGGER = Logger.getLogger(SocketProxy.class.getName());

    private static final long MOCK_DIR_WATCHER_DELAY = 2;
    private static final long MOCK_DIR_WATCHER_STARTUP = 5;

    /**
     * Written by stopServer on an event-bus thread and read by the accept loop, so volatile makes
     * the change visible to that loop.
     */
    private volatile boolean running = true;

    public void start(String[] args) throws IOException {
        LogManager.getLogManager().readConfiguration(SocketProxy.class.getResourceAsStream("/logging.properties"));
        ArgParser argParser = new ArgParser(args);
        if (argParser.containsHelp()) {
            System.out.println("""
                Usage: java -jar flowixsql.jar [OPTIONS]
                
                Options:
                  -h, --help
                        Show this help message and exit.
                
                  --mock-path <path>
                        Path to mocks directory. Default: ./mocks
                
                  --trace-path <path>
                        Path to output traces directory. Default: ./traces
                
                  -lp <port>
                        Port number for local flowix.sql proxy. Default: 10001
                
                  -mp <port>
                        Port number for management server. Default: 7777
                
                  -tp <port>
                        Port number for target PostgreSQL server. Default: 5432
                
                  -th <host>
                        Hostname of target PostgreSQL server. Default: localhost
                
                  -ll <level>
                        Logging level: OFF, SEVERE, INFO (default), FINEST
                """);
            return;
        }
        AppConfig appConfig = AppConfigHolder.getInstance(argParser).appConfig;

        Path mockPath = Paths.get(appConfig.MOCK_PATH());
        Path logPath = Paths.get(appConfig.LOG_PATH());
        Level logLevel = appConfig.LOG_LEVEL();
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        // Both the root logger and its handlers get the level, because a record must pass both
        // levels to be printed.
        rootLogger.setLevel(logLevel);
        for (Handler handler : rootLogger.getHandlers()) {
            handler.setLevel(logLevel);
        }

        // These three pooled threads are shared by the event bus, the management task, the
        // directory watcher and the health check.
        ScheduledExecutorService taskService = Executors.newScheduledThreadPool(3);
        AsyncEventBus eventBus = new AsyncEventBus(taskService);

        ManageConnectionTask manageConnectionTask = new ManageConnectionTask(eventBus);
        taskService.execute(manageConnectionTask);

        MockRuleService mockRuleService = new MockRuleService(mockPath, eventBus);
        // The constructor has only subscribed the service to bus events; this call performs the
        // first load directly.
        mockRuleService.loadMockRules();

        PgRecordingService recordingService = new PgRecordingService(mockRuleService, appConfig.FILTERS(), logPath, eventBus);
        IMockService mockService = new PgMockService(mockRuleService, recordingService, eventBus);

        DirWatcherTask dirWatcherTask = new DirWatcherTask(mockPath, eventBus);
        // With a fixed delay the watcher first runs 5 s after scheduling and then 2 s after each
        // previous run finishes, so runs never overlap.
        taskService.scheduleWithFixedDelay(dirWatcherTask, MOCK_DIR_WATCHER_STARTUP, MOCK_DIR_WATCHER_DELAY, TimeUnit.SECONDS);

        LOGGER.info(String.format("Starting proxy. %s", appConfig));
        try (ServerSocket serverSocket = new ServerSocket(appConfig.LOCAL_PORT())) {
            // Forced exit is on unless the configuration disables it.
            eventBus.subscribe(QuitEvent.class, e -> stopServer(taskService, serverSocket, !appConfig.DISABLE_FORCE_EXIT()));
            CommandHandler manageCmdHandler = new CommandHandler(eventBus);
            eventBus.subscribe(ManageCommandEvent.class, e -> manageCmdHandler.handle(e.manageCommand()));
            LOGGER.info("socket created");
            // A single health check runs 2 s after the listening socket is open.
            taskService.schedule(new HealthCheckTask(appConfig.LOCAL_PORT()), 2, TimeUnit.SECONDS);
            while (running) {
                // accept blocks, so running is only checked between connections; when stopServer
                // closes the socket, accept throws SocketException and the catch below ends the
                // method.
                Socket clientSocket = serverSocket.accept();
                // Turning off Nagle's algorithm sends small protocol messages at once instead of
                // holding them back to batch.
                clientSocket.setTcpNoDelay(true);
                new ProxyThread(clientSocket, mockService, eventBus).start();
            }
        } catch (SocketException e) {
            LOGGER.severe("socket connection closed");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "socket connection failed", e);
        }
    }

    /**
     * Clears running, stops the pool and closes the listening socket to unblock accept; the
     * finally block exits the JVM when forceExit is set, even if shutdown failed.
     */
    private void stopServer(ScheduledExecutorService taskService, ServerSocket serverSocket, boolean forceExit)  {
        running = false;
        try {
            LOGGER.info("Server stopping...");
            // Requests shutdown, waits up to 1 s, then stops the tasks still running.
            taskService.shutdown();
            boolean closed = taskService.awaitTermination(1, TimeUnit.SECONDS);
            if (!closed) {
                taskService.shutdownNow();
            }
            serverSocket.close();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            if (forceExit) {
                System.exit(0);
            }
        }
    }

}
