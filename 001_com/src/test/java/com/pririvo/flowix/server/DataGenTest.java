package com.pririvo.flowix.server;

import com.pririvo.flowix.server.datagen.DataFakerSchemaExtractor;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataGenTest {
    static final String ID = "77777777-7777-7777-7777-777777777777";

    /** Column name, oid, precision, scale, option (format, min, max, values, theme) and the shape of its values. */
    static final String[][] COLUMNS = {
        {"id", "23", "0", "0", "5", "1", "1000", "", "", "[1-9]\\d*[05]|5"},
        {"price", "1700", "8", "2", "0.25", "1", "100", "", "", "\\d{1,3}(\\.(25|5|75))?"},
        {"name", "1043", "0", "0", "", "", "", "Alice,Bob", "", "Alice|Bob"},
        {"first", "25", "0", "0", "", "", "", "", "name.firstName", "\\S.*"},
        {"note", "25", "0", "0", "", "5", "10", "", "", ".{5,10}"},
        {"created", "1114", "0", "0", "yyyy-MM-dd HH:mm:ss", "2020-01-01 00:00:00", "2020-12-31 00:00:00", "", "", "2020-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"},
        {"day", "1082", "0", "0", "yyyy-MM-dd", "2021-03-01", "2021-03-31", "", "", "2021-03-\\d\\d"},
        {"uid", "2950", "0", "0", "", "", "", "", "", "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"},
        {"flag", "16", "0", "0", "", "", "", "", "", "true|false"},
        {"ratio", "701", "0", "0", "", "0", "10", "", "", "\\d+(\\.\\d+)?"},
        {"nums", "1007", "0", "0", "", "1", "9", "", "", "\\{[1-8]}"},
        {"span", "3904", "0", "0", "", "1", "9", "", "", "\\[[1-8],[1-8]]"},
        {"words", "1009", "0", "0", "", "", "", "{a,b} {c}", "", "\\{a,b}|\\{c}"},
    };

    @TempDir
    Path dir;

    @Test
    void generatesRowsForEveryFamilyAndAnswersWithThem() throws Exception {
        final var mocks = Files.createDirectories(dir.resolve("mocks"));
        final var fields = new StringBuilder();
        final List<Map<String, String>> options = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            final var c = COLUMNS[i];
            fields.append("    - {name: %s, position: %d, oid: %s, length: -1, precision: %s, scale: %s}\n"
                .formatted(c[0], i + 1, c[1], c[2], c[3]));
            options.add(Map.of("columnName", c[0], "format", c[4], "min", c[5], "max", c[6], "values", c[7], "theme", c[8]));
        }
        Files.writeString(mocks.resolve("gen.yaml"), """
            - id: %s
              condition: from gen_table
              transactionState: I
              status: SELECT 1
              csvFile: gen.csv
              fields:
            %s""".formatted(ID, fields));
        Files.writeString(mocks.resolve("gen.csv"), String.join(",", List.of(COLUMNS).stream().map(c -> c[0]).toList()) + "\n"
            + ",".repeat(COLUMNS.length - 1) + "\n");
        final var json = new ObjectMapper();
        final var request = dir.resolve("gen_" + ID + ".json");
        Files.writeString(request, json.writeValueAsString(Map.of("mockId", ID, "rowsCount", 25, "options", options)));

        try (var server = new ServerHarness(dir).manage()) {
            server.awaitLine("L{");
            server.send('G', json.writeValueAsString(request.toString()));
            server.awaitLine("NNGenerated data was saved to the file: gen.csv");

            final var lines = Files.readAllLines(mocks.resolve("gen.csv"));
            assertEquals(26, lines.size());
            for (final var line : lines.subList(1, lines.size())) {
                final var cells = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                for (int i = 0; i < COLUMNS.length; i++) {
                    final var cell = cells[i].replaceAll("^\"|\"$", "");
                    assertTrue(cell.matches(COLUMNS[i][9]), COLUMNS[i][0] + ": " + cell);
                }
            }
            // More than a thousand rows are generated in chunks.
            Files.writeString(request, json.writeValueAsString(Map.of("mockId", ID, "rowsCount", 1201, "options", options)));
            server.send('G', json.writeValueAsString(request.toString()));
            server.awaitLine("NNGenerated data was saved to the file: gen.csv");
            assertEquals(1202, Files.readAllLines(mocks.resolve("gen.csv")).size());
            // A generation that fails on its way leaves the rule's file as it was and no unfinished file.
            final List<Map<String, String>> failing = new ArrayList<>(options);
            failing.set(4, Map.of("columnName", "note", "format", "", "min", "x", "max", "10", "values", "", "theme", ""));
            Files.writeString(request, json.writeValueAsString(Map.of("mockId", ID, "rowsCount", 1201, "options", failing)));
            server.send('G', json.writeValueAsString(request.toString()));
            server.awaitLine("NE");
            for (int i = 0; i < 50 && Files.exists(mocks.resolve("gen.csv.tmp")); i++) Thread.sleep(100);
            assertFalse(Files.exists(mocks.resolve("gen.csv.tmp")));
            assertEquals(1202, Files.readAllLines(mocks.resolve("gen.csv")).size());
            while (!server.awaitLine("L").contains(ID)) {
                // the list sent before the new rows were read
            }
            try (var c = server.connect(); var rs = c.createStatement().executeQuery("select * from gen_table")) {
                int rows = 0;
                while (rs.next()) {
                    assertTrue(rs.getString("uid").matches(COLUMNS[7][9]));
                    rows++;
                }
                assertEquals(1201, rows);
            }
        }
    }

    @Test
    void themeListNamesProvidersAndTheirMethods() throws Exception {
        final var out = new ByteArrayOutputStream();
        final var stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            DataFakerSchemaExtractor.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        final Map<?, ?> themes = new ObjectMapper().readValue(out.toString(), Map.class);
        assertTrue(((List<?>) themes.get("name")).contains("firstName"));
    }
}
