package com.pririvo.flowix.server.postgresql.backward;

import com.pririvo.flowix.server.recording.IRecordingService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ReadyForQueryRecordHandler implements RecordHandler {
    private final IRecordingService recordingService;

    /*
    ReadyForQuery (B)
Byte1('Z')
Identifies the message type. ReadyForQuery is sent whenever the backend is ready for a new query cycle.

Int32(5)
Length of message contents in bytes, including self.

Byte1
Current backend transaction status indicator. Possible values are 'I' if idle (not in a transaction block); 'T' if in a transaction block; or 'E' if in a failed transaction block (queries will be rejected until block is ended).
*/

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        // Offset 5 is the status byte, after the type byte and the four length bytes. A buffer
        // shorter than 6 bytes throws ArrayIndexOutOfBoundsException.
        char transactionStatus = (char) dataBytes[5];
        recordingService.readyForQuery(transactionStatus, socketThreadId);
    }
}
