package com.pririvo.flowix.server.postgresql.backward;

import com.pririvo.flowix.server.data.MockField;
import org.postgresql.util.ByteConverter;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RowDescriptionRecordHandler implements RecordHandler {
    private static final Logger LOGGER = Logger.getLogger(RowDescriptionRecordHandler.class.getName());
    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        // () is the description of the message in documentation
        var bais = new ByteArrayInputStream(dataBytes);

        try {
            //Int32
            // Length of message contents in bytes, including self. (D)
            bais.readNBytes(5);

            // The first five bytes (type and length) were skipped above, so the stream now sits on
            // the field count.
            int numberOfFields = ByteConverter.int2(bais.readNBytes(2), 0); //Int16 // The number of field values that follow (possibly zero). (D)

            MockField[] fields = new MockField[numberOfFields];
            for (int i = 0; i < fields.length; i++) {
                // Values are read strictly in wire order. Each read consumes bytes, so reordering
                // these lines misaligns every value that follows.
                String columnLabel = receiveCanonicalString(bais); // String: The field name // (D)
                int tableOid = ByteConverter.bytesToInt(bais.readNBytes(4)); //Int32 // If the field can be identified as a column of a specific table, the object ID of the table; otherwise zero. (D)
                int positionInTable = ByteConverter.bytesToInt(bais.readNBytes(2)); //Int16 // If the field can be identified as a column of a specific table, the attribute number of the column; otherwise zero. (D)
                int typeOid = ByteConverter.bytesToInt(bais.readNBytes(4)); //Int32 // The object ID of the field's data type. (D)
                int typeLength = ByteConverter.bytesToInt(bais.readNBytes(2)); //Int16 // The data type size (see pg_type.typlen). Note that negative values denote variable-width types. (D)
                int typeModifier = ByteConverter.bytesToInt(bais.readNBytes(4)); //Int32 // The type modifier (see pg_attribute.atttypmod). The meaning of the modifier is type-specific. (D)
                int formatType = ByteConverter.bytesToInt(bais.readNBytes(2)); //Int16 // The format code being used for the field. Currently will be zero (text) or one (binary). In a RowDescription returned from the statement variant of Describe, the format code is not yet known and will always be zero. (D)
                // The six numbers are handed to MockField in the same order they appear on the
                // wire.
                List<Integer> values = new ArrayList<>(Arrays.asList(tableOid, positionInTable, typeOid, typeLength, typeModifier, formatType));
                fields[i] = MockField.newInstance(columnLabel, values);
            }
            recordingService.rowDescription(fields, socketThreadId);
        } catch (IOException e) {
            // On an IOException the error is only logged, and nothing is recorded for this
            // message.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Reads bytes up to a zero terminator or the end of the stream, where read returns -1, and
     * decodes them as UTF-8.
     */
    private String receiveCanonicalString(ByteArrayInputStream bais) {
        int bt = bais.read();
        ByteArrayOutputStream charBuffer = new ByteArrayOutputStream();
        while (bt > 0) { //reading string right till '\0'
            charBuffer.write(bt);
            bt = bais.read();
        }
        return charBuffer.toString(StandardCharsets.UTF_8);
    }
}
