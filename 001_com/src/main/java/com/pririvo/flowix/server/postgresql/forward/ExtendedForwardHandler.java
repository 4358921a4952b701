/*
 * Queues every message of an extended-protocol batch in the deque given at construction, and acts
 * on the batch only in a handler built with isSync set. With no mock rule, it drains the queue in
 * arrival order to the server stream and passes matching message bodies to the recording service
 * while recording runs, then flushes once. With a mock rule, nothing reaches the server. The queue
 * is cleared, and a full mocked result is written to the client, along with whether the first
 * queued body was "begin".
 */
package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.StringUtils;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.Message;
import com.pririvo.flowix.server.postgresql.PgMessage;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ExtendedForwardHandler extends BaseForwardHandler {

	private static final Logger LOGGER = Logger.getLogger(ExtendedForwardHandler.class.getName());

	/**
	 * Supplied from outside, so messages added by handlers built without isSync stay here until a
	 * handler built with isSync drains or clears them.
	 */
	private final ArrayDeque<PgMessage> shelveList;

	private final IRecordingService recordingService;

	private final long socketThreadId;

	/**
	 * Decides whether this call ends the batch; when false, the message is only shelved.
	 */
	private final boolean isSync;

	@Override
	public void handle(final OutputStream serverOutput, final OutputStream clientOutput, final MockRule appliedMockRule,
						PgMessage cmd) throws IOException {
		LOGGER.finest("extended protocol queue activated");
		shelveList.add(cmd);
		LOGGER.finest(() -> "msg shelved");
		LOGGER.finest(() -> "------------");

		if (isSync) {
			LOGGER.finest(() -> "extended protocol queue completed");
			if (appliedMockRule == null) {
				while (!shelveList.isEmpty()) {
					PgMessage msg = shelveList.removeFirst();
					LOGGER.finest(() -> "msg forward from queue");
					LOGGER.finest(() -> String.format("msg %s (%s) forwarded", msg.cmd(),
							Message.getMessageF((char) msg.cmd())));
					LOGGER.finest(() -> "---------------");
					serverOutput.write(msg.bytes());
					LOGGER.finest("RUNNING: " + recordingService.isRunning());
					// Only messages whose command byte StringUtils.byteEquals matches against 'Q'
					// and 'P' are recorded, and only while the recording service reports it is
					// running.
					if (recordingService.isRunning() && StringUtils.byteEquals(msg.cmd(), 'Q', 'P')) {
						recordingService.queryParse(msg.body(), socketThreadId);
					}
				}
				// A single flush after the loop sends the whole batch to the server together.
				serverOutput.flush();
				LOGGER.finest(() -> "===============");
			} else {
				LOGGER.log(Level.INFO, "msg mocked rule applied {0}", StringUtils.crop(appliedMockRule.getCondition(), 100));
				LOGGER.finest(() -> "===============");
				boolean hasBegin = false;
				PgMessage msg = shelveList.peekFirst();
				// The begin check must read the head of the queue before the clear below empties
				// it; an empty queue or a bodiless first message leaves hasBegin false.
				if (msg != null && msg.hasBody() && msg.body().equalsIgnoreCase("begin")) {
					hasBegin = true;
				}
				// A mocked batch never reaches the server. The queue is emptied before the answer
				// goes out, so the next batch, which the client may send at once, starts empty.
				shelveList.clear();
				sendFullQueryResult(clientOutput, appliedMockRule, hasBegin, true);
			}
		}
	}

}
