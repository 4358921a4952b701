/*
 * Reads a CSV file whose first line is a header into an unmodifiable list of CsvRow, one per data
 * line, each built from a header-to-value map. Any failure, from a missing file to bad content, is
 * logged and returns an empty list, so callers cannot tell an empty file from one that failed to
 * parse.
 */
package com.pririvo.flowix.server.fs;

import com.pririvo.flowix.server.data.CsvRow;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class CsvRowsParser implements Parser<List<CsvRow>> {

    private static final Logger LOGGER = Logger.getLogger(CsvRowsParser.class.getName());

    @Override
    public List<CsvRow> parse(Path path) {
        File csvFile = path.toFile();

        // Empty cells become null, blank lines are skipped, and cells past the header's last
        // column are dropped rather than failing the read.
        CsvMapper mapper = new CsvMapper()
                .enable(CsvParser.Feature.EMPTY_STRING_AS_NULL)
                .enable(CsvParser.Feature.SKIP_EMPTY_LINES)
                .enable(CsvParser.Feature.IGNORE_TRAILING_UNMAPPABLE);
        CsvSchema schema = CsvSchema.emptySchema().withHeader();

        try (MappingIterator<Map<String, String>> iterator = mapper
                .readerFor(Map.class)
                .with(schema)
                .readValues(csvFile)) {

            List<CsvRow> result = new ArrayList<>();
            while (iterator.hasNext()) {
                result.add(new CsvRow(iterator.next()));
            }
            return Collections.unmodifiableList(result);
        } catch (Exception e) {
            LOGGER.severe(String.format("Error parsing csv file %s. %s", csvFile.getName(), e.getMessage()));
            return Collections.emptyList();
        }
    }
}
