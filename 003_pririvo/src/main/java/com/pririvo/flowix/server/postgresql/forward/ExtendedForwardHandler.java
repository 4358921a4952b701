/*
 * Queues extended-protocol messages in a deque shared across handler calls and acts only when
 * built with isSync set. At that point, with no mock rule, every queued message, including the
 * current one, goes to the server in arrival order. While the recording service runs, Query and
 * Parse bodies are also handed to it. With a mock rule, nothing queued reaches the server: the
 * client gets a full mocked result and the queue is emptied, so handlers built without isSync only
 * accumulate messages for a later sync handler.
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
public class ExtendedForwardHandler extends BaseForwardHandler {
    private static final Logger LOGGER = Logger.getLogger(ExtendedForwardHandler.class.getName());
    /**
     * Supplied through the constructor, so messages shelved by earlier handler instances sharing
     * this deque are drained here.
     */
    private final ArrayDeque<PgMessage> shelveList;
    private final IRecordingService recordingService;
    private final long socketThreadId;
    private final Boolean isSync;


    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException {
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
                    LOGGER.finest(() -> String.format("msg %s (%s) forwarded", msg.getCmd(), Message.getMessageF((char) msg.getCmd())));
                    LOGGER.finest(() -> "---------------");
                    serverOutput.write(msg.getBytes());
                    if (recordingService.isRunning()) {
                        if (msg.getCmd() == 'Q' || msg.getCmd() == 'P') {
                            recordingService.queryParse(msg.getBody(), socketThreadId);
                        }
                    }
                }
                serverOutput.flush();
                LOGGER.finest(() -> "===============");
            } else {
                LOGGER.log(Level.INFO, "msg mocked rule applied {0}", StringUtils.crop(appliedMockRule.getCondition(), 100));
                LOGGER.finest(() -> "===============");

                boolean hasBegin = false;
                // Only the first queued message is checked: a body equal to 'begin', in any letter
                // case, makes the mocked reply acknowledge BEGIN first.
                PgMessage msg = shelveList.peekFirst();
                if (msg != null) {
                    if ( msg.getBody() != null) {
                        if (msg.getBody().equalsIgnoreCase("begin")) hasBegin = true;
                    }
                }
                sendFullQueryResult(clientOutput, appliedMockRule, hasBegin, true);
                // Clearing drops the shelved messages unsent, so the next extended batch starts
                // from an empty queue.
                shelveList.clear();
            }
        }
    }
}
