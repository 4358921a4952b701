/*
 * Starts the proxy server. It reads the logging and command-line settings, then wires the rule,
 * data generation, recording and PostgreSQL mock services onto one asynchronous event bus and
 * schedules background tasks on a three-thread pool. It then accepts client connections on the
 * local port and gives each one its own ProxyThread. In autonomous mode a stub server on the
 * target port accepts and drains connections. A QuitEvent calls stopServer, which clears the
 * shared running flag and closes the server sockets so the blocking accept loops end.
 */
package com.pririvo.flowix.server;

import com.pririvo.flowix.server.datagen.DataGenService;
import com.pririvo.flowix.server.events.AsyncEventBus;
import com.pririvo.flowix.server.events.ClientReadyEvent;
import com.pririvo.flowix.server.events.ManageCommandEvent;
import com.pririvo.flowix.server.events.NotificationEvent;
import com.pririvo.flowix.server.events.QuitEvent;
import com.pririvo.flowix.server.manage.CommandHandler;
import com.pririvo.flowix.server.postgresql.PgMockService;
import com.pririvo.flowix.server.postgresql.PgRecordingService;
import com.pririvo.flowix.server.stats.HttpSender;
import com.pririvo.flowix.server.stats.SentryMetricsProvider;
import com.pririvo.flowix.server.stats.StatisticService;
import com.pririvo.flowix.server.stats.TraceMetadata;
import com.pririvo.flowix.server.tasks.CheckDatabaseConnectionTask;
import com.pririvo.flowix.server.tasks.DirWatcherTask;
import com.pririvo.flowix.server.tasks.ManageConnectionTask;
import com.pririvo.flowix.server.tasks.ProxyThread;

import io.sentry.Sentry;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class SocketProxy {
    private static final Logger LOGGER = Logger.getLogger(SocketProxy.class.getName());

    /**
     * This is the default stats host; the FLOWIX_STAT_HOST environment variable overrides it.
     */
    private static final String STAT_HOST = "https://stats.example/";
    /**
     * This is the default Sentry DSN; the FLOWIX_STAT_DSN environment variable overrides it.
     */
    private static final String STAT_DSN = "https://<SENTRY_DSN_KEY>@stats.example/231";

    /**
     * The prefix sets the level of the package logger and also selects the root handlers whose
     * classes live in this package.
     */
    private static final String APP_PACKAGE = "com.pririvo.flowix.server";
    /**
     * This timeout goes to HttpSender.isAccessible; if that check fails, no statistics sender is
     * ever scheduled.
     */
    private static final int STAT_HOST_CHECKING_TIMEOUT = 3000;

    /**
     * The units are seconds: the watcher first runs 5 s after start, then 3 s after each previous
     * run ends.
     */
    public static final long MOCK_DIR_WATCHER_DELAY = 3;
    public static final long MOCK_DIR_WATCHER_STARTUP = 5;
    public static final long STAT_SENDING_PERIOD = 15;

    /**
     * The field is volatile because stopServer clears it from a QuitEvent subscriber while the
     * accept loops read it on other threads. A loop sees the change only after accept returns, so
     * closing the sockets is what actually unblocks them.
     */
    private volatile boolean running = true;

    /**
     * One random id per process, attached to every Sentry event and to the statistics service.
     */
    private final UUID sessionId = UUID.randomUUID();

    /**
     * The stub server's socket in autonomous mode, closed by stopServer so its accept loop ends.
     */
    private volatile ServerSocket stubSocket;

    /**
     * This call blocks on the accept loop until the server socket closes. The pool of three
     * threads is shared by the directory watcher, the manage task, the stub server, the database
     * check and the statistics sender, while client connections run on their own threads outside
     * the pool.
     */
    public void start(final String[] args) throws IOException {
        final var maxPoolSize = 3;

        try (final var loggingConfig = SocketProxy.class.getResourceAsStream("/logging.properties")) {
            LogManager.getLogManager().readConfiguration(loggingConfig);
        }

        final var argsParser = new ArgParser(args);

        // Help is checked before parse, so asking for help prints the message without building a
        // config or opening any socket.
        if (argsParser.containsHelp()) {
            System.out.println(Constants.HELP_MESSAGE);
            return;
        }

        final var config = argsParser.parse();

        try {
            final var mockPath = Paths.get(config.MOCK_PATH());
            final var tracePath = Paths.get(config.LOG_PATH());

            // Logging is configured only after parsing, because the level comes from the parsed
            // config.
            configureLogging(config);

            final var taskService = Executors.newScheduledThreadPool(maxPoolSize);
            final var eventBus = new AsyncEventBus(taskService);
            final var mockService = new MockRuleService(mockPath, eventBus);

            // Constructed only for its side effects
            new DataGenService(mockService, eventBus);

            final var recordingService = new PgRecordingService(mockService, config.FILTERS(), tracePath, eventBus);
            final var pgService = new PgMockService(mockService, recordingService, eventBus, config.AUTONOMOUS_MODE());

            // The watcher walks the mock folder at once, so it must exist before the first load.
            Files.createDirectories(mockPath);
            final var dirWatcher = new DirWatcherTask(mockPath, eventBus);

            taskService.scheduleWithFixedDelay(dirWatcher,
                MOCK_DIR_WATCHER_STARTUP, MOCK_DIR_WATCHER_DELAY, TimeUnit.SECONDS);

            if (config.ENABLE_STATISTICS()) {
                initStatistics(taskService, eventBus, config);
            }

            // The notification subscriber is added per start, so every ClientReadyEvent publishes
            // one "Autonomous mode enabled" notification.
            if (config.AUTONOMOUS_MODE()) {
                launchStubServer(taskService, config);
                eventBus.subscribe(ClientReadyEvent.class, e ->
                    eventBus.publish(new NotificationEvent("Autonomous mode enabled", false)));
            }

            final var manageTask = new ManageConnectionTask(eventBus, config);
            taskService.execute(manageTask);

            LOGGER.info(String.format("Starting proxy. %s", config));

            try (final var serverSocket = new ServerSocket(config.LOCAL_PORT())) {
                // The subscription is made inside the try so the lambda can capture the server
                // socket, and the process force-exits unless DISABLE_FORCE_EXIT is set.
                eventBus.subscribe(QuitEvent.class, e -> stopServer(taskService, dirWatcher, serverSocket, !config.DISABLE_FORCE_EXIT()));

                final var manageCmdHandler = new CommandHandler(eventBus);
                eventBus.subscribe(ManageCommandEvent.class, e -> manageCmdHandler.handle(e.manageCommand()));
                LOGGER.info("socket created");

                // The database connection check runs once, 2 s after the listening socket exists.
                taskService.schedule(new CheckDatabaseConnectionTask(config.LOCAL_PORT()), 2, TimeUnit.SECONDS);

                while (running) {
                    final var socket = serverSocket.accept();
                    // TCP_NODELAY turns off Nagle's algorithm, so small protocol messages are sent
                    // at once instead of being batched.
                    socket.setTcpNoDelay(true);
                    new ProxyThread(socket, pgService, eventBus, config).start();
                }
            } catch (final BindException | ConnectException | NoRouteToHostException | PortUnreachableException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            } catch (final SocketException e) {
                LOGGER.info("Flowix socket connection closed");
            } catch (final IOException e) {
                LOGGER.log(Level.SEVERE, "Flowix socket connection failed", e);
            }
        } catch (final Exception e) {
            LOGGER.severe(e.getMessage());

            Sentry.captureException(e);
        }
    }

    /**
     * Handlers from this package are opened fully to FINEST, so the package logger level alone
     * decides what is written.
     */
    private static void configureLogging(final AppConfig config) {
        Logger.getLogger(APP_PACKAGE).setLevel(config.LOG_LEVEL());

        for (final var h : Logger.getLogger("").getHandlers()) {
            if (h.getClass().getName().startsWith(APP_PACKAGE)) {
                h.setLevel(Level.FINEST);
            }
        }
    }

    /**
     * The stub serves one connection at a time. It reads bytes until end of stream or a zero byte,
     * sends nothing back, closes the socket and then accepts the next connection.
     */
    private void launchStubServer(final ScheduledExecutorService taskService, final AppConfig config) {
        taskService.submit(() -> {
            try (final var stubServerSocket = new ServerSocket(config.TARGET_PORT())) {
                // The socket is published so that stopServer can close it and break the blocking
                // accept.
                stubSocket = stubServerSocket;
                while (running) {
                    try (final var socket = stubServerSocket.accept()) {
                        final var is = socket.getInputStream();
                        var b = 0;

                        while ((b = is.read()) != -1) {
                            if (b == 0) {
                                break;
                            }
                        }
                    }
                }
            } catch (final BindException | ConnectException | NoRouteToHostException | PortUnreachableException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            } catch (final SocketException e) {
                LOGGER.info("stub socket connection closed");
            } catch (final IOException e) {
                LOGGER.log(Level.SEVERE, "stub socket connection failed", e);
            }
        });
    }

    private void initStatistics(final ScheduledExecutorService taskService, final AsyncEventBus eventBus, final AppConfig config) {
        Sentry.init(options -> {
            options.setDsn(System.getenv().getOrDefault("FLOWIX_STAT_DSN", STAT_DSN));
            options.setEnvironment(config.ENVIRONMENT());
            // A rate of 1.0 samples every trace.
            options.setTracesSampleRate(1.0);
            if (config.ENVIRONMENT().equals("develop")) options.setDebug(true);

            // Each event sent gets the app name plus TraceMetadata holding the session id and the
            // OS name.
            options.setBeforeSend((event, hint) -> {
                final var properties = System.getProperties();
                var app = new io.sentry.protocol.App();
                app.setAppName("FlowixServer");
                var context = event.getContexts();
                context.setApp(app);
                context.set("context", new TraceMetadata(sessionId, properties.getProperty("os.name")));
                return event;
            });
        });

        final var appSender = new HttpSender(System.getenv().getOrDefault("FLOWIX_STAT_HOST", STAT_HOST));
        // Reachability is checked only once, at startup.
        final var accessible = appSender.isAccessible(STAT_HOST_CHECKING_TIMEOUT);

        if (accessible) {
            LOGGER.finest("Stat service available");

            // Made before any client is ready, so it already counts the rules that the client's
            // arrival loads. Sending starts only after a client is ready; each such event
            // schedules its own sender every 15 s.
            final var statService = new StatisticService(new SentryMetricsProvider(), sessionId, eventBus);
            // Each ClientReadyEvent schedules another sender, so two ready clients mean two
            // senders running every 15 s.
            eventBus.subscribe(ClientReadyEvent.class, e -> {
                taskService.scheduleWithFixedDelay(
                    statService::sendAndClear,
                    STAT_SENDING_PERIOD, STAT_SENDING_PERIOD, TimeUnit.SECONDS);
            });
        } else {
            LOGGER.severe("Stat service unavailable");
        }
    }

    /**
     * The steps run in order. The flag is cleared first, then the watcher is closed and the pool
     * is given up to 1 s to finish, and only then are the sockets closed, which ends both accept
     * loops. A failure is reported with the session id and rethrown, and with exit set the finally
     * block still calls System.exit(0).
     */
    private void stopServer(
        final ScheduledExecutorService taskService,
        final DirWatcherTask dirWatcher,
        final ServerSocket pgServerSocket,
        final boolean exit
    ) {
        running = false;

        try {
            LOGGER.info("Server stopping...");
            dirWatcher.close();
            taskService.shutdown();
            taskService.awaitTermination(1, TimeUnit.SECONDS);
            pgServerSocket.close();
            // The stub socket is null when autonomous mode is off or the stub has not yet bound.
            if (stubSocket != null) {
                stubSocket.close();
            }
        } catch (final IOException | InterruptedException e) {
            Sentry.captureException(e, s -> s.setExtra("sessionId", sessionId.toString()));

            throw new RuntimeException(e);
        } finally {
            if (exit) {
                System.exit(0);
            }
        }
    }
}
