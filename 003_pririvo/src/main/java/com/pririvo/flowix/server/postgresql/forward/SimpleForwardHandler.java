/*
 * Handles one simple-protocol message at a time. Without a mock rule it passes the message body to
 * the recording service and forwards the message unchanged to the server. With one, it answers the
 * client directly with the mocked result, and the server never sees the message. The mocked reply
 * carries no BEGIN or Parse/Bind acknowledgements.
 */
package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.PgMessage;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SimpleForwardHandler extends BaseForwardHandler {
    private static final Logger LOGGER = Logger.getLogger(SimpleForwardHandler.class.getName());
    private final IRecordingService recordingService;
    private final Long socketThreadId;

    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException {
        if (appliedMockRule == null) {
            LOGGER.finest(() -> "msg forwarded");
            LOGGER.finest(() -> "===========");
            recordingService.queryParse(cmd.getBody(), socketThreadId);
            serverOutput.write(cmd.getBytes());
            serverOutput.flush();
        } else {
            LOGGER.finest(() -> "msg mocked");
            LOGGER.finest(() -> "===========");
            sendFullQueryResult(clientOutput, appliedMockRule, false, false);
        }
    }
}
