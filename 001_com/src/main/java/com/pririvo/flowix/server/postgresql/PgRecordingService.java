/*
 * Records live query traffic per connection into mock rules and appends each finished rule to a
 * YAML file. Per socket thread, queryParse opens a rule builder, rowDescription sets its columns,
 * dataRow adds rows, commandComplete stores the status, and readyForQuery writes the rule and
 * drops the builder. Builders are keyed by socket thread id. Start and stop, driven by log events,
 * set the shared running flag and file name. Each of the four response callbacks does nothing for
 * a connection with no open builder.
 */
package com.pririvo.flowix.server.postgresql;

import com.pririvo.flowix.server.MockRuleService;
import com.pririvo.flowix.server.data.CsvRow;
import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.LogStartEvent;
import com.pririvo.flowix.server.events.LogStopEvent;
import com.pririvo.flowix.server.recording.IRecordingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public final class PgRecordingService implements IRecordingService {

  private static final Logger LOGGER = Logger.getLogger(PgRecordingService.class.getName());

  /**
   * Only queryParse checks this flag; the later callbacks run whenever a builder exists.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final MockRuleService mockRuleService;
  private final Map<Long, MockRule.MockRuleBuilder> builders;
  /**
   * Set by start, so every connection recorded in one session writes a file with the same name
   * suffix.
   */
  private String currentMockFileName;
  private final List<String> filters;
  private final Path logPath;

  public PgRecordingService(MockRuleService mockRuleService, List<String> filters, Path logPath, EventBus eventBus) {
    this.mockRuleService = mockRuleService;
    this.filters = filters;
    this.logPath = logPath;
    // Each connection's socket thread records into it at the same time.
    this.builders = new ConcurrentHashMap<>();
    // The event bus, not callers, turns recording on and off.
    eventBus.subscribe(LogStartEvent.class, e -> start());
    eventBus.subscribe(LogStopEvent.class, e -> stop());
  }

  @Override
  public void queryParse(String text, long socketThreadId) {

    String textUpper = text.toUpperCase();

    // The && binds tighter than ||. With filters ["users"], "SELECT * FROM users" passes, "SELECT
    // 1" is rejected, and "BEGIN" is rejected by the prefix list whatever the filters are.
    boolean notApplicable = !filters.isEmpty() && filters.stream().noneMatch(f -> textUpper.contains(f.toUpperCase()))
        || Arrays.stream(Utils.tracingExcludes()).parallel().anyMatch(textUpper::startsWith);

    LOGGER.finest(() -> String.format("sql: %s , socketThreadId: %d, notApplicable: %s",
        text, socketThreadId, notApplicable));

    if (notApplicable) {
      LOGGER.finest(() -> "filters: " + String.join(",", filters));
    }

    if (running.get() && !notApplicable) {
      // A new query replaces any unfinished builder for the same connection. NUL bytes are
      // stripped from the stored condition.
      builders.put(socketThreadId, MockRule.builder().id(UUID.randomUUID())
          .condition(text.replace("\0", "").trim()).rows(new ArrayList<>()));
    } else {
      LOGGER.finest(() -> "return: running: " + running + ", notApplicable: " + notApplicable);
    }
  }

  @Override
  public void rowDescription(MockField[] fields, long socketThreadId) {
    if (!builders.containsKey(socketThreadId)) {
      LOGGER.finest(() -> String.format("socketThreadId: %s not found in mockRules %s",
          socketThreadId, builders));
      return;
    }
    // The fields must arrive before any data row, because dataRow reads them by position.
    builders.get(socketThreadId).fields(List.of(fields));
  }

  @Override
  public void dataRow(List<String> dataRow, long socketThreadId) {
    if (!builders.containsKey(socketThreadId)) {
      LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
      return;
    }
    // Building a rule here only serves to reach its fields and its mutable rows list.
    MockRule mockRule = builders.get(socketThreadId).build();

    Map<String, String> row = new HashMap<>();
    // Values are matched to fields by index, so dataRow needs at least as many values as there are
    // fields. If two fields share a name, the later value wins.
    for (int i = 0; i < mockRule.getFields().size(); i++) {
      MockField mockField = mockRule.getFields().get(i);
      row.put(mockField.name(), dataRow.get(i));
    }

    mockRule.getRows().add(new CsvRow(row));
    // Storing toBuilder keeps the rows added so far for the next data row.
    builders.put(socketThreadId, mockRule.toBuilder());
  }

  @Override
  public void commandComplete(String text, long socketThreadId) {
    if (!builders.containsKey(socketThreadId)) {
      LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
      return;
    }
    builders.get(socketThreadId).status(text);
  }

  @Override
  public void readyForQuery(char state, long socketThreadId) {
    if (!builders.containsKey(socketThreadId)) {
      LOGGER.finest(() -> String.format("socketThreadId: %s not found", socketThreadId));
      return;
    }

    MockRule.MockRuleBuilder builder = builders.get(socketThreadId);
    builder.transactionState(String.valueOf(state));

    Path logPerSocketDir = logPath.resolve(String.format("connection_%d", socketThreadId));

    LOGGER.finest(() -> String.format("logPerSocketDir: %s, %s", socketThreadId, logPerSocketDir));

    if (!Files.exists(logPerSocketDir)) {
      try {
        Files.createDirectories(logPerSocketDir);
      } catch (IOException e) {
        LOGGER.severe(e.getMessage());
        throw new RuntimeException(e);
      }
    }
    // For connection 7 this gives logPath/connection_7/7_<yyyyMMdd_HHmmss>.yaml.
    Path file = logPerSocketDir.resolve(String.format("%d_%s", socketThreadId, currentMockFileName));
    mockRuleService.appendMockRuleToFile(file, builder.build());

    // The builder is removed only after the append succeeds, so the next query on this connection
    // starts a fresh rule.
    builders.remove(socketThreadId);
  }

  @Override
  public void start() {
    if (!Files.exists(logPath)) {
      try {
        Files.createDirectories(logPath);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    running.set(true);
    // The name has one-second resolution, so two starts within the same second produce the same
    // file name.
    currentMockFileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    currentMockFileName = currentMockFileName + ".yaml";
  }

  @Override
  public void stop() {
    running.set(false);
    currentMockFileName = null;
  }

  @Override
  public boolean isRunning() {
    return running.get();
  }
}
