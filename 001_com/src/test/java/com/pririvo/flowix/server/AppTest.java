package com.pririvo.flowix.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
}
