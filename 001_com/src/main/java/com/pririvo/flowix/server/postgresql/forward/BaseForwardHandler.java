package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.CsvRow;
import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.data.MockRule;
import org.postgresql.util.ByteConverter;
import com.pririvo.flowix.server.postgresql.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Shared encoders for the backend messages sent to the client in place of a real server. Each
 * writer flushes after writing.
 */
public abstract class BaseForwardHandler implements ForwardHandler {
    private static final Logger LOGGER = Logger.getLogger(BaseForwardHandler.class.getName());


    /**
     * Sends a full query result with optional transaction handling.
     *
     * @param out              The output stream to send the response data.
     * @param rule             The mock rule specifying the expected query result.
     * @param includeBegin     Whether to include handling for 'BEGIN' transaction.
     * @param extendedProtocol Whether to include handling for 'extendedProtocol'.
     * @throws IOException If an I/O error occurs during the write process.
     */
    protected final void sendFullQueryResult(OutputStream out, MockRule rule, boolean includeBegin, boolean extendedProtocol) throws IOException {
        // getTransactionState() must be non-null. State "E" sends only an ErrorResponse and a
        // ready-for-query with 'I', and skips all result messages.
        if (rule.getTransactionState().equals("E")) {
            LOGGER.finest(rule.toString());
            LOGGER.info("Transaction state indicator is 'E' (error). Sending error...");
            errorResponse("08000", "This exception was triggered by a mock", out);
            readyForQuery(out, "I");
            return;
        }

        // Responses go out in the order the client sent its messages, so these completions come
        // before the result. BEGIN gets its own parse, bind and command completion.
        if (includeBegin) {
            parseComplete(out);
            bindComplete(out);
            commandComplete(out, "BEGIN");
        }
        if (extendedProtocol) {
            parseComplete(out);
            bindComplete(out);
        }

        // The status's trailing count is replaced with the actual row count, so "SELECT 5" with 2
        // rows becomes "SELECT 2". A status without a trailing number, or a rule without rows,
        // keeps the configured status.
        String status = rule.getRows() == null || rule.getRows().isEmpty()
                ? rule.getStatus()
                : rule.getStatus().replaceFirst("\\s\\d+$", " " + rule.getRows().size());
        // The rewritten status is stored back on the rule, so it persists past this call.
        rule.setStatus(status);

        // Non-SELECT rules get NoData in place of a row description.
        if (rule.isSelect()) {
            rowDescription(out, rule);
            if (rule.notEmptyResult()) {
                dataRow(out, rule);
            }
        } else {
            noData(out);
        }

        commandComplete(out, status);
        readyForQuery(out, rule.getTransactionState());
    }


    /**
     * Sends a parse complete message.
     *
     * @param out The output stream to send the message.
     * @throws IOException If an I/O error occurs during the operation.
     */
    @Override
    public final void parseComplete(OutputStream out) throws IOException {
        // A fixed 5-byte message. The length of 4 counts only the length field itself.
        byte[] parseComplete = new byte[]{
                '1',            // pack type      // 1
                0x00, 0x00, 0x00, 0x04  // size (4 bytes) // 4
        };

        // Send response
        out.write(parseComplete);

        char packType = (char) parseComplete[0];

        LOGGER.finest(() -> String.format("          msg mock %s (%s) backwarded", packType, Message.getMessageB(packType)));

        out.flush();
    }

    /**
     * Sends a bind complete message.
     *
     * @param out The output stream to send the message.
     * @throws IOException If an I/O error occurs during the operation.
     */

    @Override
    public final void bindComplete(OutputStream out) throws IOException {
        // Same layout as ParseComplete: a type byte and a length of 4, with no body.
        byte[] bindComplete = new byte[]{
                '2',            // message type // 1
                0x00, 0x00, 0x00, 0x04  // size (4 bytes) // 4
        };
        out.write(bindComplete);
        // Send response
        char packType = (char) bindComplete[0];
        LOGGER.finest(() -> String.format("           msg mock %s (%s) backwarded", packType, Message.getMessageB(packType)));

        out.flush();

    }

    /**
     * Sends a command complete message with the given status.
     *
     * @param out    The output stream to send the message.
     * @param status The status message to include.
     * @throws IOException If an I/O error occurs during the operation.
     */
    @Override
    public final void commandComplete(OutputStream out, String status) throws IOException {
        // Type byte, length, tag and terminator. The last byte keeps its zero default and serves
        // as the terminator. The length excludes the type byte, so "BEGIN" gives 11 bytes and a
        // length of 10.
        byte[] commandComplete = new byte[1 + 4 + status.length() + 1];

        commandComplete[0] = 'C';

        byte[] statusLengthBytes = new byte[4];
        ByteConverter.int4(statusLengthBytes, 0, 5 + status.length());
        System.arraycopy(statusLengthBytes, 0, commandComplete, 1, 4);

        byte[] statusBytes = status.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(statusBytes, 0, commandComplete, 5, statusBytes.length);

// Send response
        out.write(commandComplete);

// log stuff
        char packType = (char) commandComplete[0];
        LOGGER.finest(() -> String.format("        msg mock %s (%s) backwarded", packType, Message.getMessageB(packType)));

// Flush the output stream
        out.flush();
    }

    /**
     * Sends a ready-for-query message with the given transaction status indicator.
     *
     * @param out                  The output stream to send the message.
     * @param transactionStatusIndicator The transaction status indicator.
     * @throws IOException If an I/O error occurs during the operation.
     */
    @Override
    public final void readyForQuery(OutputStream out, String transactionStatusIndicator) throws IOException {
        byte[] readyForQuery = new byte[]{
                'Z',            // message type
                0x00, 0x00, 0x00, 0x05,  // size (4 bytes)
                0        // transactionStatus indicator
        };
        // Only the first byte of the indicator is sent. An empty string throws
        // ArrayIndexOutOfBoundsException.
        readyForQuery[5] = transactionStatusIndicator.getBytes()[0];

        // Send response
        out.write(readyForQuery);

        char packType = (char) readyForQuery[0];
        LOGGER.finest(() -> String.format("          msg mock %s (%s) backwarded", packType, Message.getMessageB(packType)));

        out.flush();

    }

    /**
     * Sends a no-data message.
     *
     * @param out The output stream to send the message.
     * @throws IOException If an I/O error occurs during the operation.
     */
    @Override
    public final void noData(OutputStream out) throws IOException {
        // Like ParseComplete, a type byte and a length of 4 with no body.
        byte[] noData = new byte[]{
                'n',            // message type
                0x00, 0x00, 0x00, 0x04  // size (4 bytes)
        };

        // Send response
        out.write(noData);

        char packType = (char) noData[0];
        LOGGER.finest(() -> String.format("         msg mock %s (%s) backwarded", packType, Message.getMessageB(packType)));
        out.flush();
    }

    /**
     * Sends a row description message for the given mock rule.
     *
     * @param out       The output stream to send the message.
     * @param mockRule The mock rule specifying the row description.
     * @throws IOException If an I/O error occurs during the operation.
     */
    @Override
    public final void rowDescription(OutputStream out, MockRule mockRule) throws IOException {
        byte packType = 'T';
        List<byte[]> arrays = new ArrayList<>();
        AtomicInteger size = new AtomicInteger();
        // Fields are sent sorted by position, the same order dataRow uses for values, so columns
        // and values line up.
        mockRule.getFields().stream().sorted(Comparator.comparingInt(MockField::position)).forEach(mf -> {
            var bytes = mf.toByteArray();
            arrays.add(bytes);
            size.addAndGet(bytes.length);
        });
        // Adds 4 for the length field and 2 for the field count. The extra array byte holds the
        // type byte, which the length excludes. Two 25-byte fields give a length of 56 and a
        // 57-byte message.
        size.addAndGet(6);
        byte[] sizes = new byte[4];
        byte[] fieldSize = new byte[2];
        byte[] rowDescription = new byte[size.get() + 1];
        rowDescription[0] = packType;
        int counter = 1;
        ByteConverter.int4(sizes, 0, size.get());
        ByteConverter.int2(fieldSize, 0, mockRule.getFields().size());
        System.arraycopy(sizes, 0, rowDescription, counter, sizes.length);
        counter += sizes.length;
        System.arraycopy(fieldSize, 0, rowDescription, counter, fieldSize.length);
        counter += fieldSize.length;
        for (byte[] arr : arrays) {
            System.arraycopy(arr, 0, rowDescription, counter, arr.length);
            counter += arr.length;
        }
        out.write(rowDescription);
        char packType2 = (char) rowDescription[0];
        // The hex dump is only built when FINEST logging is enabled.
        LOGGER.finest(() -> String.format("         msg mock %s (%s) backwarded, description bytes: %s", packType2, Message.getMessageB(packType2),
                arrays.stream().map(arr -> IntStream.range(0, arr.length).mapToObj(i -> String.format("%02X", arr[i]))
                        .collect(Collectors.joining(" ", "[", "]"))).collect(Collectors.joining(", ", "[", "]"))));
        out.flush();
    }

    /**
     * Sends a data row message for the given mock rule.
     *
     * @param out The output stream to send the message.
     * @param rule         The mock rule specifying the data rows.
     * @throws IOException If an I/O error occurs during the operation.
     */
    @Override
    public final void dataRow(OutputStream out, MockRule rule) throws IOException {
        LOGGER.finest(() -> "Data from the mock: " + rule.getRows().stream().map(mr -> mr.getCsvColumns().stream().map(mr::getValue).collect(Collectors.joining(","))).collect(Collectors.joining(",")));
        List<List<byte[]>> rowList = new ArrayList<>();
        for (CsvRow data : rule.getRows()) {
            List<byte[]> dataList = new ArrayList<>();
            // Values are looked up by field name in position order. A name missing from the row
            // yields null and is sent as a NULL column.
            List<String> columnNames = rule.getFields().stream()
                    .sorted(Comparator.comparingInt(MockField::position))
                    .map(MockField::name).toList();
            for (String columnName : columnNames) {
                String dataForColumn = data.getValue(columnName);
                if (dataForColumn != null) {
                    dataList.add(dataForColumn.getBytes(StandardCharsets.UTF_8));
                } else {
                    dataList.add(null);
                }
            }
            rowList.add(dataList);
        }
        LOGGER.finest(() -> String.format("                msg mock D (DataRow size: %d backwarded", rowList.size()));
        sendData(out, rowList);
    }

    private void sendData(OutputStream out, List<List<byte[]>> rows) throws IOException {
        for (List<byte[]> row : rows) {
            //length field (4 bytes) + column count (2 bytes)
            int rowLength = 6;
            byte[] rowLenBytes = new byte[4];
            byte[] colSizeBytes = new byte[2];
            byte[] colLengthBytes = new byte[4];
            // Each column adds 4 for its length field plus its bytes, and a NULL adds only the 4.
            // A row with "ab" and a NULL gives 6 + 4 + 2 + 4 = 16.
            for (byte[] col : row) {
                if (col != null) {
                    rowLength += col.length;
                }
                rowLength += colLengthBytes.length;
            }

            ByteConverter.int4(rowLenBytes, 0, rowLength);
            ByteConverter.int2(colSizeBytes, 0, row.size());

            // The header is the type byte, length and column count. The 1 for the type byte is not
            // counted in rowLength.
            byte[] rowHeader = new byte[1 + rowLenBytes.length + colSizeBytes.length];
            rowHeader[0] = (byte) 'D';
            System.arraycopy(rowLenBytes, 0, rowHeader, 1, rowLenBytes.length);
            System.arraycopy(colSizeBytes, 0, rowHeader, 1 + rowLenBytes.length, colSizeBytes.length);

            out.write(rowHeader);
            for (byte[] col : row) {
                if (col != null) {
                    ByteConverter.int4(colLengthBytes, 0, col.length);

                    out.write(colLengthBytes);
                    out.write(col);
                } else {
                    ByteConverter.int4(colLengthBytes, 0, -1);
                    //                    Int32           A field can have a length of zero.
                    //            If the bytes for a field are zero in number, this indicator is not followed by the Byte[n] that represents field contents.

                    //            "The value -1 indicates a NULL column value.
                    //            No value bytes follow in the NULL case.
                    //            The value of field is represented in the format indicated by the associated format code.
                    //            field is omitted if the column is NULL."
                    out.write(colLengthBytes);
                }
                // Flushed after every column, not once per row.
                out.flush();
            }
        }
    }

    @Override
    public final void errorResponse(String errorCode, String errorMessage, OutputStream outputStream) throws IOException {
        // The body is built first so its length is known, and the whole packet then goes out in a
        // single write.
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        // Обязательные поля протокола
        writeField(body, 'S', "ERROR");
        writeField(body, 'V', "ERROR");
        writeField(body, 'C', errorCode);
        writeField(body, 'M', errorMessage);

        // Дополнительные поля (можно добавить по необходимости)
        writeField(body, 'P', "1"); // Позиция
        // The P, F, L and R fields are fixed and sent with every error regardless of errorCode.
        writeField(body, 'F', "parse_relation.c"); // Файл
        writeField(body, 'L', "1392"); // Строка
        writeField(body, 'R', "parserOpenTable"); // Функция

        // Завершение сообщения
        body.write(0);

        // Формируем полный пакет
        byte[] errorBody = body.toByteArray();
        // The length covers the body plus the 4 length bytes, but not the type byte. The extra
        // zero written before it ends the field list.
        byte[] length = ByteBuffer.allocate(4).putInt(errorBody.length + 4).array();

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write('E');
        packet.write(length);
        packet.write(errorBody);

        outputStream.write(packet.toByteArray());
        outputStream.flush();
    }

    /**
     * Each field is its type byte, the UTF-8 value and a zero terminator. value must not be null.
     */
    private static void writeField(ByteArrayOutputStream out, char type, String value) throws IOException {
        out.write((byte) type);
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }
}
