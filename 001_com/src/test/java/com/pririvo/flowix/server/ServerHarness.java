/*
 * Runs the server's main method in a daemon thread, then blocks until its local port accepts
 * connections. Tests reach the server over JDBC through connect, and over a management socket
 * opened by manage. On that socket, send writes a one-byte command, a four-byte length and the
 * UTF-8 payload, and awaitLine reads text lines back. close connects that socket if no test did,
 * sends Q, waits for a line starting with Q1 and joins the thread for up to 10 s.
 */
package com.pririvo.flowix.server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Starts the server as App does, on free ports, against the PostgreSQL named by PGHOST/PGPORT/PGUSER,
 * and talks to it as a management client.
 */
final class ServerHarness implements AutoCloseable {
    static final String PG_HOST = System.getenv().getOrDefault("PGHOST", "localhost");
    static final String PG_PORT = System.getenv().getOrDefault("PGPORT", "5432");
    static final String PG_USER = System.getenv().getOrDefault("PGUSER", "postgres");

    final int localPort = freePort();
    /**
     * Keeps drawing ports until one differs from localPort, because freePort releases each port
     * and two draws can return the same number. Field initializers run in order, so localPort is
     * already set here.
     */
    final int managePort = IntStream.generate(ServerHarness::freePort).filter(p -> p != localPort).findFirst().getAsInt();
    final Path mocks;
    final Path traces;
    private final Thread server;
    private Socket manage;
    private BufferedReader lines;

    ServerHarness(final Path dir, final String... extraArgs) throws Exception {
        mocks = dir.resolve("mocks");
        traces = dir.resolve("traces");
        final var args = new ArrayList<>(List.of("-th=" + PG_HOST, "-tp=" + PG_PORT, "-lp=" + localPort,
            "-mp=" + managePort, "--mock-path=" + mocks, "--trace-path=" + traces, "--disable-force-exit"));
        args.addAll(List.of(extraArgs));
        server = new Thread(() -> {
            try {
                // An IOException from main ends only this thread, so the constructor learns
                // nothing of it until awaitPort gives up.
                App.main(args.toArray(String[]::new));
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }, "server-under-test");
        server.setDaemon(true);
        server.start();
        awaitPort(localPort, 100);
    }

    /** Waits until something accepts connections on the local port, trying every 100 ms. */
    static void awaitPort(final int port, final int tries) throws Exception {
        // A failed attempt i ends the call only once i exceeds tries. So tries = 100 makes 102
        // attempts with 101 sleeps, about 10 s in all.
        for (int i = 0; ; i++) {
            try (var ignored = new Socket("localhost", port)) {
                return;
            } catch (final IOException e) {
                if (i > tries) throw e;
                Thread.sleep(100);
            }
        }
    }

    static int freePort() {
        // Port 0 lets the system pick a free port, which is released again before the server binds
        // it.
        try (var s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    Connection connect(final String... urlParams) throws SQLException {
        // Each url parameter is appended as given, so it must carry its own leading ampersand, as
        // in &loginTimeout=5.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + localPort + "/postgres?sslmode=disable"
            + String.join("", urlParams), PG_USER, "");
    }

    /** Connects the management client; the server then loads the mock rules. */
    ServerHarness manage() throws IOException {
        manage = new Socket("localhost", managePort);
        manage.setSoTimeout(20000);
        lines = new BufferedReader(new InputStreamReader(manage.getInputStream(), StandardCharsets.UTF_8));
        return this;
    }

    void send(final char command, final String payload) throws IOException {
        final var bytes = payload.getBytes(StandardCharsets.UTF_8);
        final var out = new DataOutputStream(manage.getOutputStream());
        // writeByte sends the low eight bits of the char. For send('W', {"id":42}) the stream gets
        // the byte W, then the int 9 as 0 0 0 9, then the nine payload bytes.
        out.writeByte(command);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Reads management lines until one starts with the prefix; returns it. */
    String awaitLine(final String prefix) throws IOException {
        String line;
        // Lines that do not match are consumed and lost to later calls.
        while ((line = lines.readLine()) != null) {
            if (line.startsWith(prefix)) return line;
        }
        throw new IOException("no line starting with " + prefix);
    }

    @Override
    public void close() throws Exception {
        if (manage == null) manage();
        send('Q', "");
        awaitLine("Q1");
        manage.close();
        server.join(10000);
    }
}
