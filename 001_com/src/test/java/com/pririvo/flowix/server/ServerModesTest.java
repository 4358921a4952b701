/*
 * Runs the server with its database port set to a freshly chosen free port, so no database answers
 * there. With --autonomous, the server answers from mock rules written by MockRulesTest. Without
 * it, the failed connection shows up as a management line.
 */
package com.pririvo.flowix.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServerModesTest {
    @TempDir
    Path dir;

    @Test
    void autonomousModeAnswersEverySessionWithoutADatabase() throws Exception {
        MockRulesTest.writeRules(dir.resolve("mocks"));
        try (var server = new ServerHarness(dir, "--autonomous", "-tp=" + ServerHarness.freePort()).manage()) {
            server.awaitLine("NNAutonomous mode enabled");
            try (var c = server.connect(); var st = c.createStatement()) {
                try (var rs = st.executeQuery("select * from users")) {
                    assertEquals(List.of("1:Alice", "2:Bob"), MockRulesTest.rows(rs));
                }
                // A query that no rule matches is answered with SQLSTATE 42P01.
                final var e = assertThrows(SQLException.class, () -> st.executeQuery("select * from nowhere"));
                assertEquals("42P01", e.getSQLState());
                c.abort(Runnable::run); // leaves without Terminate
            }
            // More sessions than the stub's backlog of 50, which they would fill were it stuck on one.
            for (int i = 0; i < 60; i++) {
                // loginTimeout=5 bounds each connect, so a server stuck on an earlier session ends
                // the loop with an error within seconds.
                try (var c = server.connect("&loginTimeout=5"); var st = c.createStatement()) {
                    assertEquals(1, st.executeUpdate("insert into audit values (1)"), "session " + i);
                }
            }
        }
    }

    @Test
    void unreachableDatabaseIsReportedToTheManagementClient() throws Exception {
        try (var server = new ServerHarness(dir, "-tp=" + ServerHarness.freePort()).manage()) {
            server.awaitLine("NEFailed to connect to Postgres");
        }
    }
}
