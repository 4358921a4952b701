/*
 * Handles a simple-protocol message at once, without queuing. With no mock rule, it passes the
 * body to the recording service, then writes the raw bytes to the server and flushes. With a rule,
 * it answers the client with a mocked result.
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
public final class SimpleForwardHandler extends BaseForwardHandler {

	private static final Logger LOGGER = Logger.getLogger(SimpleForwardHandler.class.getName());

	private final IRecordingService recordingService;

	private final long socketThreadId;

	@Override
	public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule,
					   PgMessage cmd) throws IOException {
		if (appliedMockRule == null) {
			LOGGER.finest(() -> "msg forwarded");
			LOGGER.finest(() -> "===========");
			// Unlike the extended handler, this records every forwarded body without checking
			// isRunning or the command byte.
			recordingService.queryParse(cmd.body(), socketThreadId);
			serverOutput.write(cmd.bytes());
			serverOutput.flush();
		} else {
			LOGGER.finest(() -> "msg mocked");
			LOGGER.finest(() -> "===========");
			// Both flags are false here, whereas the extended handler passes its begin check and
			// true.
			sendFullQueryResult(clientOutput, appliedMockRule, false, false);
		}
	}

}
