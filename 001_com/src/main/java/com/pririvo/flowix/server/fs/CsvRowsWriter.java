/*
 * Writes all of a MockRule's rows to a CSV file in one call, with a header from the rule's fields
 * and one line per row. Columns follow field order and each cell is looked up on the row by field
 * name, so row values under names that are not fields are left out.
 */
package com.pririvo.flowix.server.fs;

import com.pririvo.flowix.server.data.CsvRow;
import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.data.MockRule;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CsvRowsWriter {

    public void write(MockRule mockRule, Path fileOut) throws IOException {
        List<CsvRow> rows = mockRule.getRows();
        List<MockField> columns = mockRule.getFields();
        CsvMapper mapper = new CsvMapper();
        CsvSchema schema = CsvSchema.builder()
                .setUseHeader(true)
                .addColumns(columns.stream().map(MockField::name).toList(), CsvSchema.ColumnType.STRING)
                .build();
        // Opens with default options, so an existing file is truncated and overwritten.
        try (BufferedWriter bWriter = Files.newBufferedWriter(fileOut, StandardCharsets.UTF_8)) {
            SequenceWriter seqWriter = mapper.writer(schema).writeValues(bWriter);

            for (CsvRow row : rows) {
                // LinkedHashMap keeps insertion order, so the map's keys come out in the same
                // order as the schema's columns.
                Map<String, String> mapRow = new LinkedHashMap<>();
                for (MockField column : columns) {
                    String name = column.name();
                    String value = row.getValue(name);
                    mapRow.put(name, value);
                }
                seqWriter.write(mapRow);
            }
        }
    }
}
