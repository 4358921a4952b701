package com.pririvo.flowix.server.postgresql;

import com.pririvo.flowix.server.IMockRuleService;
import com.pririvo.flowix.server.IMockService;
import com.pririvo.flowix.server.StringUtils;
import com.pririvo.flowix.server.Throwing;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.MockInterceptEvent;
import com.pririvo.flowix.server.events.NotificationEvent;
import com.pririvo.flowix.server.events.QueryInterceptEvent;
import com.pririvo.flowix.server.events.QuitEvent;
import com.pririvo.flowix.server.postgresql.backward.CommandCompleteRecordHandler;
import com.pririvo.flowix.server.postgresql.backward.DataRecordHandler;
import com.pririvo.flowix.server.postgresql.backward.ReadyForQueryRecordHandler;
import com.pririvo.flowix.server.postgresql.backward.RecordHandler;
import com.pririvo.flowix.server.postgresql.backward.RowDescriptionRecordHandler;
import com.pririvo.flowix.server.postgresql.forward.AutonomousForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.DummyForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.ExtendedForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.ForwardHandler;
import com.pririvo.flowix.server.postgresql.forward.SimpleForwardHandler;
import com.pririvo.flowix.server.recording.IRecordingService;
import org.postgresql.util.ByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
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
public final class PgMockService implements IMockService {

  private static final Logger LOGGER = Logger.getLogger(PgMockService.class.getName());

  private final IMockRuleService mockRuleService;
  private final IRecordingService recordingService;
  private final EventBus eventBus;
  private final boolean autonomousMode;

  private final ExecutorService executor = Executors.newCachedThreadPool();
  // Shared by every connection's threads and the delay tasks.
  private final Map<Long, MockRule> appliedMockRules = Collections.synchronizedMap(new HashMap<>());

  private final Map<Long, BackendKeyData> keyDataMap = Collections.synchronizedMap(new HashMap<>());
  private final Map<BackendKeyData, Future<?>> delayed = Collections.synchronizedMap(new HashMap<>());

  private static final byte[] AUTHENTICATION_OK = new byte[]{0, 0, 0, 0};

  @Override
  public void parseAndMockForwardData(InputStream input, OutputStream serverOutput, OutputStream clientOutput,
                                      long socketThreadId) throws IOException {

    final byte[] header = new byte[5];

    int lengthIdx = 0;
    int bytesRead;
    int bytesToRead = header.length;
    int bytesReadPosition = 0;

    ArrayDeque<PgMessage> shelveList = new ArrayDeque<>();

    if (autonomousMode) {
      LOGGER.info(() -> "Autonomous mode activated");
    }

    while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {

      if (bytesReadPosition + bytesRead < header.length) {
        bytesReadPosition += bytesRead;
        bytesToRead -= bytesRead;
        continue;
      }
      // header complete, the next read starts a new header
      bytesReadPosition = 0;
      bytesToRead = header.length;

      char messageType = (char) header[0];

      if (messageType != 0) {
        lengthIdx = 1;
      }

      boolean tlsFlow = switch (header[0]) {
        case -1, 20, 21, 22, 23 -> true;
        default -> false;
      };

      if (tlsFlow) {
        String message = "TlS was detected. Flowixsql server does not support TLS";
        LOGGER.severe(message);
        eventBus.publish(new NotificationEvent(message, true));
        eventBus.publish(new QuitEvent());
        return;
      }

      int messageLength = ByteConverter.int4(header, lengthIdx) + lengthIdx;

      byte[] dataBytes = readMessage(input, header, messageLength);

      LOGGER.finest(() -> "--> forward data, socketThreadId " + socketThreadId);
      LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));

      PgMessage cmd = BytesToPgMessageConverter.convert(messageType, dataBytes);

      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest(String.format("msg %s (%s) forwarded, msg length: %d, timestamp: %d",
            messageType, Message.getMessageF(messageType), cmd.bytes().length, System.nanoTime()));
      }

      if (cmd.hasBody() && LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest(String.format("query text: \n%s", cmd.body().trim()));
      }

      if (Arrays.equals(Arrays.copyOf(header, 4), new byte[]{0, 0, 0, 16})) {
        messageType = '>';
      }

      if (cmd.hasBody() && cmd.body().contains("pg_cancel_backend(")) {
        messageType = ')';
      }

      ForwardHandler forwardHandler;
      switch (messageType) {
        case 'Q' -> {
          shelveMockRule(socketThreadId, cmd.body());
          forwardHandler = new SimpleForwardHandler(recordingService, socketThreadId);
          eventBus.publish(new QueryInterceptEvent(cmd.body().length()));
        }
        case 'X' -> {
          if (autonomousMode) {
            serverOutput.write(0);
          }
          forwardHandler = new DummyForwardHandler();
        }
        case 'P' -> {
          shelveMockRule(socketThreadId, cmd.body());
          forwardHandler = new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false);
          eventBus.publish(new QueryInterceptEvent(cmd.body().length()));
        }
        case 'D', 'E', 'B', 'C' -> forwardHandler =
            new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false);
        case 'S' -> forwardHandler =
            new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, true);
        case '>' -> {
          byte[] bytes = cmd.bytes();
          BackendKeyData keyData = new BackendKeyData(ByteConverter.int4(bytes, 8),
              ByteConverter.int4(bytes, 12));
          LOGGER.finest(() -> "KeyData for cancelling: " + keyData);
          cancelDelayedQuery(keyData);
          forwardHandler = new DummyForwardHandler();
        }
        case '\u0000' -> {
          if (autonomousMode) {
            forwardHandler = new AutonomousForwardHandler();
          } else {
            forwardHandler = new DummyForwardHandler();
          }
        }
        case ')' -> {
          Pattern pattern = Pattern.compile("pg_cancel_backend\\((\\d+)\\)");
          Matcher matcher = pattern.matcher(cmd.body());
          if (matcher.find()) {
            int pid = Integer.parseInt(matcher.group(1));
            Optional<BackendKeyData> keyDataOpt;
            synchronized (keyDataMap) {
              keyDataOpt = keyDataMap.values().stream()
                  .filter(kd -> kd.pid() == pid).findFirst();
            }
            LOGGER.finest(() -> "KeyData for cancelling: " + keyDataOpt);
            keyDataOpt.ifPresent(this::cancelDelayedQuery);
          }
          forwardHandler = new DummyForwardHandler();
        }
        default -> forwardHandler = new DummyForwardHandler();
      }

      if (StringUtils.charEquals(messageType, 'Q', 'S')) {
        MockRule appliedMockRule = appliedMockRules.get(socketThreadId);
        appliedMockRules.remove(socketThreadId);
        if (appliedMockRule != null) {
          eventBus.publish(new MockInterceptEvent());
        } else if (autonomousMode) {
          String exclusion = null;
          for (String e : Utils.autonomousExclusions()) {
            if (cmd.body().toUpperCase(Locale.ROOT).contains(e)) {
              exclusion = e;
              break;
            }
          }
          if (exclusion == null) {
            String message = messageType == 'S' ? "mock not found for this query" :
                String.format("mock not found for this query: %s", cmd.body());
            forwardHandler.errorResponse("42P01", message, clientOutput);
          } else {
            forwardHandler.commandComplete(clientOutput, exclusion);
          }
          forwardHandler.readyForQuery(clientOutput, "I");
          continue;
        }
        LOGGER.finest(() -> "Mock rule found: " + appliedMockRule);
        boolean needDelay = appliedMockRule != null && appliedMockRule.getDelay() > 0
            && !delayed.containsKey(keyDataMap.get(socketThreadId));
        if (needDelay) {
          shelveDelayedQuery(socketThreadId, appliedMockRule, clientOutput, shelveList, Throwing.throwable(() ->
              forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd)));
        } else {
          forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd);
        }
      } else {
        forwardHandler.handle(serverOutput, clientOutput, null, cmd);
      }
    }
  }

  private static byte[] readMessage(InputStream input, byte[] header, int messageLength) throws IOException {
    if (messageLength < header.length) {
      throw new IOException("Invalid message length: " + messageLength);
    }
    byte[] rest = input.readNBytes(messageLength - header.length);
    byte[] dataBytes = Arrays.copyOf(header, header.length + rest.length);
    System.arraycopy(rest, 0, dataBytes, header.length, rest.length);
    return dataBytes;
  }

  private void shelveMockRule(long socketThreadId, String body) {
    if (body != null) {
      mockRuleService.findByQuery(body.trim()).ifPresent(mr -> {
        LOGGER.finest(() -> String.format("Saving mock rule: %s for body: %s",
            mr, StringUtils.crop(body, 50)));
        appliedMockRules.put(socketThreadId, mr);
      });
    }
  }

  private void cancelDelayedQuery(BackendKeyData keyData) {
    Future<?> future = delayed.get(keyData);
    if (future != null) {
      future.cancel(true);
      delayed.remove(keyData);
      LOGGER.finest("delayed task cancelling... " + future);
    }
  }

  private void shelveDelayedQuery(long socketThreadId, MockRule mockRule, OutputStream toClient,
                                  ArrayDeque<PgMessage> shelveList, Runnable runnable) {
    AtomicLong delay = new AtomicLong(mockRule.getDelay());
    Future<?> future = executor.submit(Throwing.throwable(() -> {
      LOGGER.info(() -> "Running delay: " + delay.get() + " ms");
      long chunk = 500;
      try {
        while (delay.get() > 0) {
          try {
            Thread.sleep(Math.min(chunk, delay.get()));
            delay.set(delay.get() - chunk);
          } catch (InterruptedException e) {
            LOGGER.finest("Delay was interrupted");
            // The cancelled batch is dropped, so the next one starts with an empty queue.
            shelveList.clear();
            DummyForwardHandler forwardHandler = new DummyForwardHandler();
            forwardHandler.rowDescription(toClient, mockRule);
            forwardHandler.errorResponse("57014", "cancelling statement due to user request", toClient);
            forwardHandler.readyForQuery(toClient, "I");
            Thread.currentThread().interrupt();
            return;
          }
        }
      } finally {
        delayed.remove(keyDataMap.get(socketThreadId));
      }
      runnable.run();
    }));
    delayed.put(keyDataMap.get(socketThreadId), future);
    LOGGER.finest("task shelved: " + future);
  }

  @Override
  public void parseAndMockBackwardData(InputStream input, OutputStream output, long socketThreadId) throws IOException {
    final byte[] header = new byte[5];
    int bytesRead;
    int bytesToRead = header.length;
    int bytesReadPosition = 0;

    while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {

      if (bytesReadPosition + bytesRead < header.length) {
        if (bytesReadPosition == 0 && bytesRead == 1) {
          String tlsCheckResult = switch (header[0]) {
            case 'S' -> "Postgresql server supports SSL";
            case 'N' -> "Postgresql server does not support SSL";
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
      bytesToRead = header.length;

      char messageType = (char) header[0];

      int messageLength = ByteConverter.int4(header, 1);

      byte[] dataBytes = readMessage(input, header, messageLength + 1);

      if (Arrays.equals(Arrays.copyOfRange(dataBytes, 5, 9), AUTHENTICATION_OK)) {
        LOGGER.finest("CONNECTED");
        LOGGER.finest("===========");
      }

      if (messageType == 'K') {
        BackendKeyData keyData = new BackendKeyData(ByteConverter.int4(dataBytes, 5),
            ByteConverter.int4(dataBytes, 9));
        LOGGER.finest(() -> "New backend key data: " + keyData);
        keyDataMap.put(socketThreadId, keyData);
      }

      LOGGER.finest(() -> "running: " + recordingService.isRunning());

      if (recordingService.isRunning()) {
        RecordHandler handler = switch (messageType) {
          case 'C' -> new CommandCompleteRecordHandler(recordingService);
          case 'D' -> new DataRecordHandler(recordingService);
          case 'T' -> new RowDescriptionRecordHandler(recordingService);
          case 'Z' -> new ReadyForQueryRecordHandler(recordingService);
          default -> null;
        };
        if (handler != null) {
          handler.handle(dataBytes, socketThreadId);
        }
      }

      PgMessage cmd = BytesToPgMessageConverter.convert(messageType, dataBytes);

      LOGGER.finest(() -> "<-- backward data, socketThreadId: " + socketThreadId);

      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest(String.format("msg %s (%s) backwarded, msg length: %d",
            messageType, Message.getMessageB(messageType), dataBytes.length));
      }

      if (cmd.hasBody()) {
        LOGGER.finest(() -> String.format("msg back text: \n%s", cmd.body().trim()));
      }

      LOGGER.finest(() -> Utils.bytesToHex(dataBytes, dataBytes.length));

      LOGGER.finest(() -> "------------");

      if (messageType == 'Z') {
        LOGGER.finest(() -> "================");
      }

      output.write(dataBytes, 0, dataBytes.length);
      output.flush();
    }
  }

}
