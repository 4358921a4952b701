package com.pririvo.flowix.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecordingTest {
    static final String SIMPLE = "select * from prices order by id";
    static final String PREPARED = "select id, price from prices where id > ? order by id";

    @TempDir
    Path dir;

    static List<String> rows(final ResultSet rs) throws SQLException {
        final List<String> rows = new ArrayList<>();
        final var meta = rs.getMetaData();
        while (rs.next()) {
            final var row = new StringBuilder();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.append(rs.getString(i)).append(':').append(meta.getColumnTypeName(i)).append(' ');
            }
            rows.add(row.toString());
        }
        if (meta.getColumnCount() == 3) {
            rows.add("length " + meta.getPrecision(2) + " precision " + meta.getPrecision(3) + " scale " + meta.getScale(3));
        }
        return rows;
    }

    static List<List<String>> run(final ServerHarness server) throws Exception {
        try (var simple = server.connect("&preferQueryMode=simple"); var c = server.connect();
             var ps = c.prepareStatement(PREPARED)) {
            ps.setInt(1, 0);
            try (var rs1 = simple.createStatement().executeQuery(SIMPLE); var rs2 = ps.executeQuery();
                 var rs3 = c.createStatement().executeQuery("select 'not recorded'")) {
                return List.of(rows(rs1), rows(rs2));
            }
        }
    }

    @Test
    void recordedQueriesAnswerTheSameQueriesAsRules() throws Exception {
        final List<List<String>> live;
        try (var server = new ServerHarness(dir, "-filters=prices").manage()) {
            try (var c = server.connect(); var st = c.createStatement()) {
                st.execute("drop table if exists prices; create table prices(id int, name varchar(20), price numeric(10,2))");
                st.execute("insert into prices values (1, 'apple', 1.50), (2, 'pear', 22.25)");
            }
            server.send('L', "");
            Thread.sleep(500);
            live = run(server);
            server.send('l', "");
            Thread.sleep(500);
        }
        final List<Path> traces;
        try (Stream<Path> files = Files.walk(dir.resolve("traces"))) {
            traces = files.filter(Files::isRegularFile).toList();
        }
        final var yamls = new StringBuilder();
        for (final var trace : traces) {
            if (trace.toString().endsWith(".yaml")) yamls.append(Files.readString(trace));
            Files.copy(trace, dir.resolve("mocks").resolve(trace.getFileName()));
        }
        assertTrue(yamls.toString().contains("precision: 10\n    scale: 2"), yamls.toString());
        assertFalse(yamls.toString().contains("not recorded"), yamls.toString());

        try (var server = new ServerHarness(dir).manage()) {
            server.awaitLine("L{\"");
            try (var c = server.connect(); var st = c.createStatement()) {
                st.execute("drop table prices");
            }
            assertEquals(live, run(server));
        }
    }
}
