/*
 * Proxies one PostgreSQL connection in both directions, splitting each stream into protocol
 * messages and reading the client's query text to apply mock rules. The forward reader stores a
 * matched rule per connection when a Query or Parse arrives. It consumes that rule on that Query
 * or on a later Sync, either handling the message at once or, for a rule with a delay, running the
 * handler later on a thread pool. The backward reader forwards server bytes unchanged, feeds
 * selected messages to the recorder and stores each connection's BackendKeyData. Three
 * synchronized maps tie the directions together, letting a CancelRequest or a pg_cancel_backend
 * query interrupt a pending delay.
 */
package com.pririvo.flowix.server.postgresql;

import com.pririvo.flowix.server.IMockRuleService;
import com.pririvo.flowix.server.IMockService;
import com.pririvo.flowix.server.StringUtils;
import com.pririvo.flowix.server.Throwing;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.NotificationEvent;
import com.pririvo.flowix.server.events.QuitEvent;
import com.pririvo.flowix.server.postgresql.backward.CommandCompleteRecordHandler;
import com.pririvo.flowix.server.postgresql.backward.DataRecordHandler;
import com.pririvo.flowix.server.postgresql.backward.ReadyForQueryRecordHandler;
import com.pririvo.flowix.server.postgresql.backward.RecordHandler;
import com.pririvo.flowix.server.postgresql.backward.RowDescriptionRecordHandler;
import com.pririvo.flowix.server.postgresql.forward.DummyForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.ExtendedForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.ForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.SimpleForwardHandler;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PgMockService implements IMockService {

    private static final Logger LOGGER = Logger.getLogger(PgMockService.class.getName());
    private final IMockRuleService mockRuleService;
    private final IRecordingService recordingService;
    private final EventBus eventBus;
    /**
     * A cached pool, so each sleeping delayed query holds its own thread instead of queueing
     * behind others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The rule matched by a connection's latest Query or Parse text; it is removed when a Query or
     * Sync consumes it, so each stored rule applies once.
     */
    private final Map<Long, MockRule> appliedMockRules = Collections.synchronizedMap(new HashMap<>());
    /**
     * Each connection's process ID and secret key, filled by the backward reader from the server's
     * BackendKeyData message.
     */
    private final Map<Long, BackendKeyData> keyDataMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Pending delayed tasks keyed by key data, because a CancelRequest arrives on its own
     * connection and names its target only by process ID and secret key.
     */
    private final Map<BackendKeyData, Future<?>> delayed = Collections.synchronizedMap(new HashMap<>());
    /**
     * The zero AuthenticationOk code expected right after the header.
     */
    private static final byte[] AUTHENTICATION_OK = {0, 0, 0, 0};

    /**
     * Reads client-to-server messages until the stream ends or TLS is seen. Each message is
     * decoded, classified by type and passed to a handler together with the server and client
     * streams and any consumed rule.
     */
    @Override
    public void parseAndMockForwardData(InputStream input,
                                        OutputStream serverOutput,
                                        OutputStream clientOutput,
                                        long socketThreadId) throws IOException
    {

        byte[] header = new byte[5];
        int lengthIdx = 0;
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        int bytesRead = 0;
        // Passed to every extended-protocol handler built for this connection, so Parse, Bind,
        // Describe, Execute and Sync share one deque.
        var shelveList = new ArrayDeque<PgMessage>();
        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            // On a short read, remember how much arrived and request only the missing header bytes
            // next.
            if (bytesRead < bytesToRead) {
                bytesReadPosition += bytesRead;
                bytesToRead -= bytesRead;
                continue;
            }
            bytesReadPosition = 0;
            bytesToRead = 5;

            char messageType = (char) header[0];
            // Startup, SSLRequest and CancelRequest have no type byte and begin with a length
            // whose first byte is zero, so their length is read at offset 0. After the first typed
            // message, the offset stays 1 for this connection.
            if (messageType != 0) {
                lengthIdx = 1;
            }

            // A first byte equal to any of these values is taken as TLS traffic, which this reader
            // cannot split into messages, so it notifies, publishes a quit event and stops.
            boolean tlsFlow = switch (header[0]) {
                case 0x15, 0x14, 0x16, 0x17, (byte)0xFF  -> true;
                default -> false;
            };

            if (tlsFlow) {
                var message = "TlS was detected. Flowixsql server does not support TLS";
                LOGGER.severe(message);
                eventBus.publish(new NotificationEvent(message, true));
                eventBus.publish(new QuitEvent());
                return;
            }

            // The length counts itself but not the type byte, so readMessage adds the offset to
            // get the full size.
            int messageLength = ByteConverter.int4(header, lengthIdx);
            byte[] dataBytes = readMessage(input, header, messageLength, lengthIdx);

            LOGGER.finest(() -> "--> forward data, socketThreadId " + socketThreadId);
            LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));

            PgMessage cmd = BytesToPgMessageConverter.convert(messageType, dataBytes);

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("msg %s (%s) forwarded, msg length: %d, timestamp: %d",
                        messageType, Message.getMessageF(messageType), cmd.getBytes().length, System.nanoTime()));
            }
            if (cmd.getBody() != null && LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("query text: \n%s", cmd.getBody().trim()));
            }

            // An untyped message whose length bytes give 16 is treated as a CancelRequest.
            if (Arrays.equals(Arrays.copyOf(header, 4),new byte[]{0x00, 0x00, 0x00, 0x10})) {
                messageType = '>';
            }

            // A query calling pg_cancel_backend( is marked so its pid can cancel another
            // connection's delayed query.
            if (cmd.getBody() != null && cmd.getBody().contains("pg_cancel_backend(")) {
                messageType = ')';
            }

            // Only Sync is built with the last flag true; cancel markers and unlisted types get a
            // DummyForwardHandler.
            ForwardHandler forwardHandler = switch (messageType) {
                case '>' -> {
                    byte[] bytes = cmd.getBytes();
                    // A CancelRequest holds length, request code, process ID and secret key, so
                    // the last two sit at offsets 8 and 12.
                    BackendKeyData keyData = new BackendKeyData(ByteConverter.int4(bytes, 8), ByteConverter.int4(bytes, 12));
                    LOGGER.finest(() -> "KeyData for cancelling: " + keyData);
                    cancelDelayedQuery(keyData);
                    yield new DummyForwardHandler();
                }
                case ')' -> {
                    // Only a plain integer argument matches, and only the first call in the text
                    // is used.
                    Pattern pattern = Pattern.compile("pg_cancel_backend\\((\\d+)\\)");
                    Matcher matcher = pattern.matcher(cmd.getBody());
                    if (matcher.find()) {
                        int pid = Integer.parseInt(matcher.group(1));

                        // toArray on the synchronized view copies under the map's lock, so the
                        // stream scans a snapshot; the first key data with that pid is cancelled.
                        var keyDataOpt = Arrays.stream(keyDataMap.values().toArray(new BackendKeyData[0]))
                                .filter(kd -> kd.pid() == pid)
                                .findFirst();

                        LOGGER.finest(() -> "KeyData for cancelling: " + keyDataOpt);

                        keyDataOpt.ifPresent(this::cancelDelayedQuery);

                    }
                    yield new DummyForwardHandler();
                }
                case 'Q' -> {
                    shelveMockRule(socketThreadId, cmd.getBody());
                    yield new SimpleForwardHandler(recordingService, socketThreadId);
                }
                case 'P' -> {
                    shelveMockRule(socketThreadId, cmd.getBody());
                    yield new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false);
                }
                case 'B', 'D', 'E' -> new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false);
                case 'S' -> new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, true);
                default -> new DummyForwardHandler();
            };

            // Parse stores a rule that the next Sync takes here, while Bind, Describe and Execute
            // in between pass null. Get followed by remove consumes the rule.
            if (messageType == 'Q' || messageType == 'S') {
                MockRule appliedMockRule = appliedMockRules.get(socketThreadId);
                appliedMockRules.remove(socketThreadId);

                LOGGER.finest(() -> "Mock rule found: " + appliedMockRule);


                // A delay is scheduled only when the rule asks for one and no task is registered
                // yet under this connection's key data; otherwise the rule is applied immediately.
                boolean needDelay = appliedMockRule != null && appliedMockRule.getDelay() > 0
                        && !delayed.containsKey(keyDataMap.get(socketThreadId));

                if (needDelay) {
                    shelveDelayedQuery(
                            socketThreadId,
                            appliedMockRule,
                            clientOutput,
                            Throwing.throwable(
                                    () -> forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd)
                            )
                    );
                    // The handler runs on the pool after the delay, while this reader goes on to
                    // the client's next message.
                    continue;
                }

                forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd);
            } else {
                forwardHandler.handle(serverOutput, clientOutput, null, cmd);
            }

        }
    }

    /**
     * The five header bytes already belong to the message, so messageLength + offset - 5 more are
     * read. A Query of length 13 at offset 1 reads 9 more for 14 in all, and an SSLRequest of
     * length 8 at offset 0 reads 3.
     */
    private static byte[] readMessage(InputStream input, byte[] header, int messageLength, int offset) throws IOException {
        // A length below 4 cannot cover itself. The other checks keep messageLength + offset from
        // overflowing and require the message to span at least the header already read.
        if (messageLength < 4 || messageLength > Integer.MAX_VALUE - offset
                || messageLength + offset < header.length) {
            throw new IOException("Invalid message length: " + messageLength);
        }
        byte[] rest = input.readNBytes(messageLength + offset - header.length);
        byte[] dataBytes = new byte[header.length + rest.length];
        System.arraycopy(header, 0, dataBytes, 0, header.length);
        System.arraycopy(rest, 0, dataBytes, header.length, rest.length);
        return dataBytes;
    }

    /**
     * A miss or a null body leaves the map as it is; a later hit replaces an earlier rule for the
     * connection.
     */
    private void shelveMockRule(long socketThreadId, String body) {
        if (body != null) {
            mockRuleService.findMockRule(body.trim())
                    .ifPresent(
                            mr -> {
                                LOGGER.finest( () -> String.format("Saving mock rule: %s for body: %s", mr, StringUtils.crop(body, 50)));
                                appliedMockRules.put(socketThreadId, mr);
                            }
                    );
        }
    }

    private void cancelDelayedQuery(BackendKeyData keyData) {
        var future = delayed.get(keyData);
        if (future != null) {
            // cancel(true) interrupts the sleeping task, which then sends its cancellation reply;
            // with no pending task for the key, nothing happens.
            future.cancel(true);
            delayed.remove(keyData);
            LOGGER.finest("delayed task cancelling... " + future);
        }
    }

    private void shelveDelayedQuery(long socketThreadId,
                                    MockRule mockRule,
                                    OutputStream toClient,
                                    Runnable runnable) {
        // The lambda cannot reassign a local, so the countdown lives in an AtomicLong.
        AtomicLong delay = new AtomicLong(mockRule.getDelay());
        Future<?> future = executor.submit(Throwing.throwable(() -> {
            LOGGER.info(() -> "Running delay: " + delay.get() + " ms");
            long chunk = 500;
            try {
                // Sleeps in 500 ms steps. A 1200 ms delay counts 1200, 700, 200, -300 and so waits
                // 1500 ms.
                while (delay.get() > 0) {
                    try {
                        LOGGER.finest("chunk " + delay.get());
                        Thread.sleep(chunk);
                        delay.set(delay.get() - chunk);
                    } catch (InterruptedException e) {
                        LOGGER.finest("Delay was interrupted");
                        var forwardHandler = new DummyForwardHandler();
                        forwardHandler.rowDescription(toClient, mockRule);
                        forwardHandler.errorResponse("57014", "cancelling statement due to user request", toClient);
                        forwardHandler.readyForQuery(toClient, "I");

                        // Restores the interrupt status that catching the exception cleared.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } finally {
                // Runs on both paths, so the entry is gone before the held message is handled, and
                // a later Query or Sync may schedule a new delay.
                delayed.remove(keyDataMap.get(socketThreadId));
            }
            runnable.run();
        }));
        // Registered under the connection's key data, so both cancel paths and the needDelay check
        // can find it.
        delayed.put(keyDataMap.get(socketThreadId), future);
        LOGGER.finest("task shelved: " + future);
    }

    /**
     * Reads server-to-client messages until the stream ends, forwarding each one unchanged after
     * noting key data and, while recording runs, passing selected messages to record handlers.
     */
    @Override
    public void parseAndMockBackwardData(InputStream input,
                                         OutputStream output,
                                         long socketThreadId) throws IOException
    {

        byte[] header = new byte[5];
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        int bytesRead = 0;
        // The server's one-byte answer to an SSL request comes before its first message.
        boolean beforeFirstMessage = true;
        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {

            // header reading not finished
            if (bytesRead < bytesToRead) {

                // A single byte on the very first read is the server's S or N answer to
                // SSLRequest; it has no header, so it is written to the client as is.
                if (beforeFirstMessage && bytesReadPosition == 0 && bytesRead == 1) {
                    String tlsCheckResult = switch (header[0]) {
                        case 0x53 -> "Postgresql server supports SSL";
                        case 0x4e -> "Postgresql server does not support SSL";
                        default -> "Unknown command " + header[0];
                    };

                    LOGGER.info(tlsCheckResult);
                    output.write(header, 0, bytesRead);
                    output.flush();
                    continue;
                }

                bytesReadPosition += bytesRead;
                bytesToRead -= bytesRead;
                continue;
            }
            bytesReadPosition = 0;
            bytesToRead = 5;
            beforeFirstMessage = false;

            char messageType = (char) header[0];
            // Every server message is typed, so the length always sits at offset 1.
            int messageLength = ByteConverter.int4(header, 1);
            byte[] dataBytes = readMessage(input, header, messageLength, 1);

            // This only logs when the four bytes after the header are zero, as in
            // AuthenticationOk.
            if (Arrays.equals(Arrays.copyOfRange(dataBytes, 5, 9), AUTHENTICATION_OK)) {
                LOGGER.finest("CONNECTED");
                LOGGER.finest("===========");
            }

            if (messageType == 'K') {
                // Process ID at offset 5 and secret key at offset 9, stored per connection for the
                // forward reader's cancel and delay lookups.
                BackendKeyData keyData = new BackendKeyData(ByteConverter.int4(dataBytes, 5), ByteConverter.int4(dataBytes, 9));
                LOGGER.finest(() -> "New backend key data: " + keyData);
                keyDataMap.put(socketThreadId, keyData);
            }

            LOGGER.finest(() -> "running: " + recordingService.isRunning());
            if (recordingService.isRunning()) {
                // Only RowDescription, DataRow, CommandComplete and ReadyForQuery reach a record
                // handler.
                RecordHandler recordHandler = switch (messageType) {
                    case 'T' -> new RowDescriptionRecordHandler(recordingService);
                    case 'D' -> new DataRecordHandler(recordingService);
                    case 'C' -> new CommandCompleteRecordHandler(recordingService);
                    case 'Z' -> new ReadyForQueryRecordHandler(recordingService);
                    default -> null;
                };

                if (recordHandler != null) {
                    recordHandler.handle(dataBytes, socketThreadId);
                }
            }

            PgMessage cmd = BytesToPgMessageConverter.convert(messageType, dataBytes);

            LOGGER.finest(() -> "<-- backward data, socketThreadId: " + socketThreadId);

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("msg %s (%s) backwarded, msg length: %d",
                        messageType, Message.getMessageB(messageType), dataBytes.length));
            }
            if (cmd.getBody() != null) {
                LOGGER.finest(() -> String.format("msg back text: \n%s", cmd.getBody().trim()));
            }
            LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));
            LOGGER.finest(() -> "------------");

            if (messageType == 'Z') {
                LOGGER.finest(() -> "================");
            }

            // The exact bytes read, header included, go to the client, flushed after every
            // message.
            output.write(dataBytes, 0, dataBytes.length);
            output.flush();
        }
    }
}
