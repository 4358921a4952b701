/*
 * Builds PostgreSQL backend wire messages from a mock rule and writes them to a client stream, so
 * a matched query can be answered without reaching the real server. sendFullQueryResult is the
 * entry point subclasses call. It writes the optional BEGIN acknowledgements and the Parse/Bind
 * completes for the extended protocol. It then writes either RowDescription plus DataRow messages
 * or NoData, followed by CommandComplete and ReadyForQuery. Each writer assembles a type byte, a
 * four-byte length that counts itself but not the type byte, and a body, then writes it; the
 * rule's status is rewritten during the call, so the rule acts as shared mutable state.
 */
package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.CsvRow;
import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.ByteConverter;
import com.pririvo.flowix.server.postgresql.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds no instance state; each subclass supplies its own handle and reuses these message writers.
 */
public abstract class BaseForwardHandler implements ForwardHandler {
    private static final Logger LOGGER = Logger.getLogger(BaseForwardHandler.class.getName());
    /**
     * sends ParseComplete, BindComplete, CommandComplete, RowDescription, DataRow, NoData and ReadyForQuery
     * based on the mock data provided in mockRule, or an ErrorResponse for an error transaction state
     *
     */
    protected void sendFullQueryResult(OutputStream output, MockRule mockRule, boolean hasBegin, boolean extendedProtocol) throws IOException {
        // Error branch: no Parse/Bind acknowledgements and no rows are sent, only an ErrorResponse
        // with SQLSTATE 08000 and a ReadyForQuery, and the method returns early.
        if (mockRule.getTransactionState().equals("")) {
            LOGGER.severe(mockRule.toString());
            LOGGER.info("Transaction state indicator is 'E' (error). Sending error...");
            errorResponse("08000", "This exception was triggered by a mock", output);
            readyForQuery(output, "");
            return;
        }

        // BEGIN gets its own Parse, Bind and Command completions ahead of the mocked statement's
        // acknowledgements, so the client sees both statements answered in order.
        if (hasBegin) {
            parseComplete(output);
            bindComplete(output);
            commandComplete(output, "BEGIN");
        }
        if (extendedProtocol) {
            parseComplete(output);
            bindComplete(output);
        }
        // When the rule has rows, the row count, preceded by a space, is spliced into the status
        // tag with replaceFirst; with null rows the status is used unchanged.
        String status = mockRule.getRows() == null
                ? mockRule.getStatus()
                : mockRule.getStatus().replaceFirst("", " " + mockRule.getRows().size());
        // Storing the result mutates the rule, so a later call with the same rule starts from the
        // already spliced status.
        mockRule.setStatus(status);

        // A SELECT rule describes its columns and, unless its result is empty, sends one DataRow
        // per CSV row; any other rule answers NoData instead.
        if (mockRule.isSelect()) {
            rowDescription(output, mockRule);
            if(!mockRule.emptyResult()) dataRow(output, mockRule);
        } else {
            noData(output);
        }

        // CommandComplete must follow the rows and precede ReadyForQuery, which tells the client
        // it may send the next command.
        commandComplete(output, status);

        readyForQuery(output, mockRule.getTransactionState());
    }

    @Override
    public void parseComplete(OutputStream output) throws IOException {
        byte[] resultMessage = new byte[]{};

        output.write(resultMessage);
        char messageType = (char) resultMessage[0];
        LOGGER.finest(() -> String.format("          msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    @Override
    public void bindComplete(OutputStream output) throws IOException {
        byte[] resultMessage = new byte[]{};

        output.write(resultMessage);
        char messageType = (char) resultMessage[0];
        LOGGER.finest(() -> String.format("           msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    @Override
    public void commandComplete(OutputStream output, String status) throws IOException {
        // The length counts the four length bytes, the tag text and a terminating zero byte; the
        // last array slot stays zero as that terminator. For status 'INSERT 0 1' (10 chars) the
        // length is 15 and 16 bytes are written.
        byte commandTag = 'C';
        byte[] lengthBytes = new byte[4];
        ByteConverter.int4(lengthBytes, 0, 4 + 1 + status.length());
        byte[] resultMessage = new byte[1 + 4 + status.length() + 1];
        resultMessage[0] = commandTag;
        System.arraycopy(lengthBytes, 0, resultMessage, 1, lengthBytes.length);
        byte[] statusBytes = status.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(statusBytes, 0, resultMessage, 5, statusBytes.length);
        output.write(resultMessage);
        char messageType = (char) resultMessage[0];
        LOGGER.finest(() -> String.format("        msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    @Override
    public void readyForQuery(OutputStream output, String transactionStatus) throws IOException {
        byte[] resultMessage = new byte[]{};

        // Offset 5 follows the type byte and the four length bytes and holds the transaction
        // status indicator, taken as the first byte of transactionStatus.
        resultMessage[5] = transactionStatus.getBytes()[0];

        output.write(resultMessage);
        char messageType = (char) resultMessage[0];
        LOGGER.finest(() -> String.format("          msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    @Override
    public void noData(OutputStream output) throws IOException {
        byte[] resultMessage = new byte[]{};

        output.write(resultMessage);
        char messageType = (char) resultMessage[0];
        LOGGER.finest(() -> String.format("         msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    @Override
    public void rowDescription(OutputStream output, MockRule mockRule) throws IOException {
        byte commandTag = 'T';
        List<byte[]> fieldsBytes = new ArrayList<>();
        AtomicInteger messageSize = new AtomicInteger();
        // Fields are serialized in positionInTable order, the same order dataRow uses, so column
        // descriptions line up with cell values; the AtomicInteger lets the lambda accumulate the
        // total size.
        mockRule.getFields().stream()
                .sorted(Comparator.comparingInt(MockField::positionInTable))
                .forEach(mf -> {
                    byte[] fb = mf.toByteArray();
                    fieldsBytes.add(fb);
                    messageSize.addAndGet(fb.length);
                });

        // Adds the length field itself and the two-byte field count; the type byte is added
        // separately in the array size. Two fields of 18 and 24 bytes give length 48 and a 49-byte
        // message.
        messageSize.addAndGet(4 + 2);
        byte[] messageSizeBytes = new byte[4];
        byte[] fieldsSizeBytes = new byte[2];

        byte[] resultMessage = new byte[messageSize.get() + 1];
        resultMessage[0] = commandTag;
        int position = 1;

        ByteConverter.int4(messageSizeBytes, 0, messageSize.get());
        // The field count comes from the field list size, which equals the number of serialized
        // entries in fieldsBytes.
        ByteConverter.int2(fieldsSizeBytes, 0, mockRule.getFields().size());

        System.arraycopy(messageSizeBytes, 0, resultMessage, position, messageSizeBytes.length);
        position += messageSizeBytes.length;

        System.arraycopy(fieldsSizeBytes, 0, resultMessage, position, fieldsSizeBytes.length);
        position += fieldsSizeBytes.length;

        for (byte[] f: fieldsBytes) {
            System.arraycopy(f, 0, resultMessage, position, f.length);
            position += f.length;
        }

        output.write(resultMessage);
        char messageType = (char) resultMessage[0];
        LOGGER.finest(() -> String.format("         msg mock %s (%s) backwarded, description bytes: %s",
                messageType,
                Message.getMessageB(messageType),
                fieldsBytes.stream()
                        .map(arr -> IntStream.range(0, arr.length)
                                .mapToObj(i -> String.format("", arr[i]))
                                .collect(Collectors.joining(" ", "[", "]"))
                        )
                        .collect(Collectors.joining(", ", "[", "]"))
                )
        );
        output.flush();
    }

    @Override
    public void dataRow(OutputStream output, MockRule mockRule) throws IOException {
        // Built lazily, so the joining runs only when finest logging is enabled; values follow
        // each row's own CSV column order, not the wire order.
        LOGGER.finest(() -> "Data from the mock: " + mockRule.getRows().stream()
                    .map(mr -> mr.getCsvColumns().stream()
                            .map(mr::getValue)
                            .collect(Collectors.joining(","))
                    ).collect(Collectors.joining(","))
        );

        List<List<byte[]>> data = new ArrayList<>();
        for (CsvRow mockDataRow: mockRule.getRows()) {
            List<byte[]> dataRow = new ArrayList<>();
            // Column names are recomputed for each row in positionInTable order, matching
            // rowDescription, and each name is looked up in the CSV row.
            List<String> columns = mockRule.getFields().stream()
                    .sorted(Comparator.comparingInt(MockField::positionInTable))
                    .map(MockField::getName).toList();
            for (String column : columns) {
                String cell = mockDataRow.getValue(column);
                // A missing cell is kept as null and later written as length -1, which the
                // protocol reads as SQL NULL.
                if (cell != null) {
                    dataRow.add(cell.getBytes(StandardCharsets.UTF_8));
                } else {
                    dataRow.add(null);
                }
            }
            data.add(dataRow);
        }

        LOGGER.finest(() -> String.format("                msg mock D (DataRow size: %d backwarded", data.size()));
        sendData(output, data);
    }

    /**
     * Writes one DataRow per row: a header of type byte, total length and column count, then each
     * cell as a four-byte length followed by its bytes.
     */
    private void sendData(OutputStream output, List<List<byte[]>> rowData) throws IOException {
        for (List<byte[]> row: rowData) {
            byte commandTag = 'D';
            // length field plus column count field
            int rowSize = 4 + 2;
            byte[] rowSizeBytes = new byte[4];
            byte[] columnSizeBytes = new byte[2];
            // This buffer is reused for every cell, which works because each prefix is written out
            // before the next cell overwrites it.
            byte[] columnDataSizeBytes = new byte[4];
            // Each cell adds its four-byte length prefix plus its bytes, and a null cell adds only
            // the prefix. Cells 'ab' and null give 6 + (4 + 2) + 4 = 16.
            for (byte[] cell: row) {
                if (cell != null) rowSize += cell.length;
                rowSize += 4;
            }

            ByteConverter.int4(rowSizeBytes, 0, rowSize);
            ByteConverter.int2(columnSizeBytes, 0, row.size());

            byte[] header = new byte[1 + rowSizeBytes.length + columnSizeBytes.length];

            header[0] = commandTag;
            System.arraycopy(rowSizeBytes, 0, header, 1, rowSizeBytes.length);
            System.arraycopy(columnSizeBytes, 0, header, 1 + rowSizeBytes.length, columnSizeBytes.length);

            output.write(header);

            for (byte[] cell: row) {
                if (cell != null) {
                    ByteConverter.int4(columnDataSizeBytes, 0, cell.length);
                    output.write(columnDataSizeBytes);
                    output.write(cell);
                } else {
                    ByteConverter.int4(columnDataSizeBytes, 0, -1);
                    output.write(columnDataSizeBytes);
                }
                // Flushes after every cell rather than once per row.
                output.flush();
            }
        }
    }

    @Override
    public void errorResponse(String code, String message, OutputStream output) throws IOException {
        String S = "SERROR";
        String V = "VERROR";
        String C = "" + code;
        String M = "" + message;
        String P = "";
        String F = "Fpostgres.c";
        String L = "";
        String R = "RProcessInterrupts";
        String delim = "";
        // The body is built from the code and message pieces. The length field is the body length
        // plus four, and nothing is flushed here, so in sendFullQueryResult the following
        // readyForQuery does the flush.
        String full = "" + C + "" + M + "";
        byte[] body = full.getBytes(StandardCharsets.UTF_8);
        byte[] length = new byte[4];
        ByteConverter.int4(length, 0, body.length + 4);
        // The five extra bytes hold the type byte at offset 0 and the length at offsets 1 to 4.
        byte[] outputMessage = new byte[body.length + 5];
        System.arraycopy("".getBytes(), 0, outputMessage, 0, 1);
        System.arraycopy(length, 0, outputMessage, 1, 4);
        System.arraycopy(body,0, outputMessage, 5, body.length);
        output.write(outputMessage);
    }
/*    S - серьезность (локализованная)

    V - серьезность (нелокализованная, никогда не переводится)

    C - код SQLSTATE

    M - основное сообщение

    D - детальное сообщение

    P - позиция

    p - внутренняя позиция

    q - внутренний запрос

    W - контекст

    s - имя схемы

    t - имя таблицы

    c - имя столбца

    d - имя типа данных

    n - имя ограничения

    F - файл

    L - строка

    R - процедура
*/


}
