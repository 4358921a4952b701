/*
 * Passes each message to the server unchanged: the raw bytes from cmd go to serverOutput and
 * nothing is written to the client.
 */
package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public final class DummyForwardHandler extends BaseForwardHandler {
    private static final Logger LOGGER = Logger.getLogger(DummyForwardHandler.class.getName());

    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException {
        LOGGER.finest(() -> "msg forwarded without changes");
        LOGGER.finest(() -> "===========");
        // Flushing right away keeps the bytes from waiting in a buffered stream.
        serverOutput.write(cmd.bytes());
        serverOutput.flush();
    }
}
