package com.pririvo.flowix.server.postgresql.backward;

import org.postgresql.util.ByteConverter;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class DataRecordHandler implements RecordHandler {
    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        // () is the description of the message in documentation

        var bais = new ByteArrayInputStream(dataBytes);
        List<String> list = new ArrayList<>();
        try {
            //Int32 // Length of message contents in bytes, including self. (D)
            bais.readNBytes(5);

            int size = ByteConverter.int2(bais.readNBytes(2), 0); //Int16 // The number of column values that follow (possibly zero). (D)
            for (int i = 0; i < size; i++) {
                // Stops early when fewer than 4 bytes remain, so a truncated row records only the
                // columns read so far.
                if (bais.available() < 4) {
                    break;
                }
                int colLen = ByteConverter.int4(bais.readNBytes(4), 0); //Int32 // The length of the column value, in bytes (this count does not include itself). Can be zero. As a special case, -1 indicates a NULL column value. No value bytes follow in the NULL case. (D)
                // A negative length (-1 on the wire) is a NULL column. It is kept as a null entry
                // so positions stay aligned with the row description.
                if (colLen < 0) {
                    list.add(null);
                } else {
                    // Reads at most what is left, so an overstated length gives a shorter value
                    // rather than an error.
                    byte[] colBytes = bais.readNBytes(Math.min(colLen, bais.available()));//Byten // The value of the column, in the format indicated by the associated format code. n is the above length. (D)
                    list.add(new String(colBytes, StandardCharsets.UTF_8));
                }
            }
     } catch (IOException e) {
            throw new RuntimeException(e);
        }
        recordingService.dataRow(list, socketThreadId);
    }
}
