package com.pririvo.flowix.server.postgresql.backward;

import org.postgresql.util.ByteConverter;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CommandCompleteRecordHandler implements RecordHandler {
    private final IRecordingService recordingService;

    /*
	 *  The command completion indicator.
  The message body primarily consists of the command tag, which identifies which SQL command was completed.

CommandComplete (B)
Byte1('C')
Identifies the message as a command-completed response.

Int32
Length of message contents in bytes, including self.

String
The command tag. This is usually a single word that identifies which SQL command was completed.

  For an INSERT command, the tag is INSERT oid rows, where rows is the number of rows inserted. oid is the object ID of the inserted row if rows is 1 and the target table has OIDs; otherwise oid is 0.

  For a DELETE command, the tag is DELETE rows where rows is the number of rows deleted.

  For an UPDATE command, the tag is UPDATE rows where rows is the number of rows updated.

  For a MERGE command, the tag is MERGE rows where rows is the number of rows inserted, updated, or deleted.

  For a SELECT or CREATE TABLE AS command, the tag is SELECT rows where rows is the number of rows retrieved.

  For a MOVE command, the tag is MOVE rows where rows is the number of rows the cursor's position has been changed by.

  For a FETCH command, the tag is FETCH rows where rows is the number of rows that have been retrieved from the cursor.

  For a COPY command, the tag is COPY rows where rows is the number of rows copied.
	 */
    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        // dataBytes holds the whole message from its type byte, so the length field starts at
        // offset 1 and the tag at offset 5. Subtracting 4 for the length field itself and 1 for
        // the tag's terminator gives the tag size. For example, "SELECT 3" arrives with length 13,
        // which gives 8.
        int length = ByteConverter.int4(dataBytes, 1) - 4 - 1;
        // Clamped to the range 0 to dataBytes.length - 5, so a short or truncated buffer yields a
        // shorter or empty tag instead of failing in arraycopy.
        length = Math.max(0, Math.min(length, dataBytes.length - 5));
        byte[] status = new byte[length];
        System.arraycopy(dataBytes, 5, status, 0, length);
        var statusString = new String(status, StandardCharsets.UTF_8);
        recordingService.commandComplete(statusString, socketThreadId);
    }
}
