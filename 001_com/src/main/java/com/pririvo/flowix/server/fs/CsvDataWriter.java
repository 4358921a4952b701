/*
 * Streams rows into a CSV file through a sibling ".tmp" file, so the target changes only when
 * writing finishes. The constructor opens the temp file with a header built from the field names,
 * writeRow appends rows, and then close or discard must be called once: close moves the temp over
 * the target, discard deletes it.
 */
package com.pririvo.flowix.server.fs;

import com.pririvo.flowix.server.data.MockField;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class CsvDataWriter {

    private final SequenceWriter writer;
    private final Path fileOut;
    private final Path tmp;

    public CsvDataWriter(List<MockField> columns, Path fileOut) throws IOException {
        this.fileOut = fileOut;
        // For fileOut data/out.csv the temp is data/out.csv.tmp, kept in the same directory so the
        // final move can be atomic.
        this.tmp = fileOut.getParent().resolve(fileOut.getFileName() + ".tmp");
        BufferedWriter bWriter = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
        );
        CsvMapper mapper = new CsvMapper();

        CsvSchema schema = CsvSchema.builder()
                .setUseHeader(true)
                .addColumns(columns.stream().map(MockField::name).toList(), CsvSchema.ColumnType.STRING)
                .build();

        writer = mapper.writer(schema).writeValues(bWriter);
    }

    public void writeRow(List<String> row) throws IOException {
        // Values map to columns by position, so each row must follow the field order given to the
        // constructor.
        this.writer.write(row);
    }

    public void close() throws IOException {
        writer.flush();
        writer.close();
        // ATOMIC_MOVE lets readers see either the old file or the new one, never a partial one;
        // REPLACE_EXISTING lets a new run overwrite earlier output.
        Files.move(tmp, fileOut, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Closes the ".tmp" file and deletes it, so fileOut stays as it was.
     */
    public void discard() throws IOException {
        writer.close();
        Files.deleteIfExists(tmp);
    }
}
