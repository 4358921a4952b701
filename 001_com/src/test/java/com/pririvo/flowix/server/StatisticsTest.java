/*
 * Runs a collector as a separate Java process from a source file; it writes what it receives to
 * envelopes.log. The server is then started with --enable-statistics, queried, and sent workspace
 * info over the management socket. arrived polls that log until a given op shows up, and the
 * checks then search the whole text. A second test starts no collector and checks that queries are
 * still answered, and Sentry is closed after each test.
 */
package com.pririvo.flowix.server;

import io.sentry.Sentry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * --enable-statistics against the collector stand-in (stubs/statcollector), which the surefire
 * settings FLOWIX_STAT_HOST and FLOWIX_STAT_DSN point at.
 */
class StatisticsTest {
    /**
     * Read when the class loads. FLOWIX_STAT_HOST must be a URI with an explicit port, or PORT is
     * -1.
     */
    static final int PORT = URI.create(System.getenv("FLOWIX_STAT_HOST")).getPort();

    @TempDir
    Path dir;

    @Test
    void queriesRuleAndWorkspaceInfoReachTheCollector() throws Exception {
        final var envelopes = dir.resolve("envelopes.log");
        // The java launcher from java.home runs StatCollector.java as a source file, with a path
        // relative to the working directory. Its output goes to collector.out.
        final var collector = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            Path.of("..", "stubs", "statcollector", "StatCollector.java").toString(), String.valueOf(PORT), envelopes.toString())
            .redirectErrorStream(true).redirectOutput(dir.resolve("collector.out").toFile()).start();
        try {
            // Allows 300 tries, about 30 s, since the collector has to compile before it listens.
            ServerHarness.awaitPort(PORT, 300);
            MockRulesTest.writeRules(dir.resolve("mocks"));
            try (var server = new ServerHarness(dir, "--enable-statistics").manage()) {
                server.awaitLine("L");
                try (var c = server.connect(); var st = c.createStatement()) {
                    try (var rs = st.executeQuery("select * from users")) {
                        assertEquals(List.of("1:Alice", "2:Bob"), MockRulesTest.rows(rs));
                    }
                    st.executeQuery("select 1").close();
                }
                server.send('W', "{\"id\":42}"); // fields missing: not sent, and no later send is stopped
                server.send('W', """
                    {"id":42,"ide":"IntelliJ IDEA","ideVer":"2025.1","os":"Linux","osVer":"6.1","java":"17",
                     "javaRuntime":"17.0.9+9","locale":"en_US","zoneId":"Europe/Berlin","pluginVer":"1.0.0"}""");
                // Commands run concurrently: a Q sent at once could stop the server before W is handled.
                arrived(envelopes, "\"op\":\"WORKSPACE_INFO\"");
            } // Q: the last batch
            // Returns the whole log, so the checks below see every envelope, not only the one
            // carrying techData.
            final var text = arrived(envelopes, "\"op\":\"techData\"");
            for (final var expected : List.of("\"op\":\"WORKSPACE_INFO\"", "\"ide\":\"IntelliJ IDEA\"", "\"zoneId\":\"Europe/Berlin\"",
                "\"workspaceId\":42", "\"op\":\"techData\"", "\"op\":\"QUERY_INTERCEPT\"", "\"minLength\":8", "\"countMOCKS\":1",
                "\"op\":\"MOCK_LOAD\"", "\"conditionSize\":19", "\"value\":\"VARCHAR\"")) {
                assertTrue(text.contains(expected), expected + " missing from " + text);
            }
            assertFalse(text.contains("Optional"), text); // lengths go as numbers
        } finally {
            // Sentry keeps process-wide state, so it is closed before the next test starts it
            // again.
            Sentry.close();
            collector.destroy();
            // waitFor after destroy, so the collector has ended and released its port before
            // another test binds it.
            collector.waitFor();
        }
    }

    static String arrived(final Path envelopes, final String part) throws Exception {
        // Up to 200 reads 100 ms apart, about 20 s. A log file not yet created counts as empty
        // text.
        for (int i = 0; i < 200; i++) {
            final var text = Files.exists(envelopes) ? Files.readString(envelopes) : "";
            if (text.contains(part)) return text;
            Thread.sleep(100);
        }
        throw new AssertionError(part + " did not arrive");
    }

    @Test
    void withoutCollectorTheServerGoesOnServing() throws Exception {
        // Nothing is started on PORT here. The resources close in reverse order, the result set
        // first and the server last.
        try (var server = new ServerHarness(dir, "--enable-statistics");
             var c = server.connect(); var st = c.createStatement(); var rs = st.executeQuery("select 42")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        } finally {
            Sentry.close();
        }
    }
}
