package com.pririvo.flowix.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppTest {
    @TempDir
    Path dir;

    @Test
    void helpPrintsUsageAndStartsNothing() throws Exception {
        final var out = new ByteArrayOutputStream();
        final var stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            App.main(new String[] {"-help", "--mock-path=" + dir.resolve("mocks")});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("Usage: java -jar flowixsql.jar"));
        assertFalse(Files.exists(dir.resolve("mocks")));
    }

    @Test
    void proxiesQueriesToPostgresInANewFolder() throws Exception {
        try (var server = new ServerHarness(dir); var c = server.connect(); var st = c.createStatement()) {
            assertTrue(Files.isDirectory(server.mocks));
            st.execute("drop table if exists app_test; create table app_test(id int, name text)");
            st.execute("insert into app_test values (1, 'one'), (2, 'two'), (3, 'three')");
            final List<String> rows = new ArrayList<>();
            try (var rs = st.executeQuery("select id, name from app_test order by id")) {
                while (rs.next()) rows.add(rs.getInt(1) + ":" + rs.getString(2));
            }
            assertEquals(List.of("1:one", "2:two", "3:three"), rows);
        }
    }

    @Test
    void messageHeadersSplitAcrossReadsAreJoined() throws Exception {
        // A startup message from the client and AuthenticationOk from the database, each sent
        // with its header in two parts.
        final byte[] startup = {0, 0, 0, 8, 0, 3, 0, 0};
        final byte[] ok = {'R', 0, 0, 0, 8, 0, 0, 0, 0};
        try (var db = new ServerSocket(0); var server = new ServerHarness(dir, "-tp=" + db.getLocalPort());
             var client = new Socket("localhost", server.localPort)) {
            client.setSoTimeout(5000);
            db.setSoTimeout(5000);
            sendInTwoParts(client, startup, 2);
            while (true) {
                // The harness's own probe of the proxy came first and sends nothing.
                final var backend = db.accept();
                backend.setSoTimeout(1000);
                final byte[] received;
                try {
                    received = backend.getInputStream().readNBytes(startup.length);
                } catch (final SocketTimeoutException e) {
                    continue;
                }
                if (received.length == 0) continue;
                assertArrayEquals(startup, received);
                sendInTwoParts(backend, ok, 3);
                assertArrayEquals(ok, client.getInputStream().readNBytes(ok.length));
                return;
            }
        }
    }

    static void sendInTwoParts(final Socket socket, final byte[] message, final int split) throws Exception {
        socket.getOutputStream().write(message, 0, split);
        Thread.sleep(300);
        socket.getOutputStream().write(message, split, message.length - split);
    }

    @Test
    void quitEndsTheProcessWithoutForcedExit() throws Exception {
        final int localPort = ServerHarness.freePort();
        final int managePort = IntStream.generate(ServerHarness::freePort).filter(p -> p != localPort).findFirst().getAsInt();
        final var server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), App.class.getName(), "-th=" + ServerHarness.PG_HOST,
            "-tp=" + ServerHarness.PG_PORT, "-lp=" + localPort, "-mp=" + managePort, "--mock-path=" + dir.resolve("mocks"),
            "--trace-path=" + dir.resolve("traces"), "--disable-force-exit")
            .redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
        try {
            ServerHarness.awaitPort(managePort, 300);
            try (var manage = new Socket("localhost", managePort)) {
                manage.getOutputStream().write(new byte[] {'Q', 0, 0, 0, 0});
                assertTrue(server.waitFor(20, TimeUnit.SECONDS), "still running after Q");
            }
        } finally {
            server.destroyForcibly();
        }
    }
}
