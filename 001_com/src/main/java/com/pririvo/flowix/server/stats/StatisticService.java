/*
 * Collects usage statistics from event-bus events into a Collectors window and sends them through
 * a MetricsProvider as analytics transactions. The constructor subscribes handlers that bump
 * counters or append summaries to whatever window is current. sendAndClear swaps in a fresh window
 * and sends the old one only if it holds anything, while a quit event sends the current window
 * without replacing it. Workspace info is sent at once in its own transaction, and it also sets
 * the workspace id stamped on every later send. Exceptions during sending are logged at SEVERE and
 * not rethrown.
 */
package com.pririvo.flowix.server.stats;

import com.pririvo.flowix.server.Throwing;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.datagen.DataGenOptionsStat;
import com.pririvo.flowix.server.events.DataGenOptionsEvent;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.LogStartEvent;
import com.pririvo.flowix.server.events.LogStopEvent;
import com.pririvo.flowix.server.events.MockInterceptEvent;
import com.pririvo.flowix.server.events.MockLoadEvent;
import com.pririvo.flowix.server.events.QueryInterceptEvent;
import com.pririvo.flowix.server.events.QuitEvent;
import com.pririvo.flowix.server.events.SendWorkspaceInfoEvent;
import com.pririvo.flowix.server.events.TraceRecordEvent;
import com.pririvo.flowix.server.postgresql.Oid;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.pririvo.flowix.server.stats.StatConstant.COUNT_MOCKS;
import static com.pririvo.flowix.server.stats.StatConstant.COUNT_REC;
import static com.pririvo.flowix.server.stats.StatConstant.COUNT_START;
import static com.pririvo.flowix.server.stats.StatConstant.COUNT_STOP;
import static com.pririvo.flowix.server.stats.StatKey.DATA_GEN;
import static com.pririvo.flowix.server.stats.StatKey.LOG_START;
import static com.pririvo.flowix.server.stats.StatKey.LOG_STOP;
import static com.pririvo.flowix.server.stats.StatKey.MOCK_DATATYPE;
import static com.pririvo.flowix.server.stats.StatKey.MOCK_INTERCEPT;
import static com.pririvo.flowix.server.stats.StatKey.MOCK_LOAD;
import static com.pririvo.flowix.server.stats.StatKey.QUERY_INTERCEPT;
import static com.pririvo.flowix.server.stats.StatKey.TRACE_RECORD;
import static com.pririvo.flowix.server.stats.StatKey.WORKSPACE_INFO;

public final class StatisticService {

    private static final Logger LOGGER = Logger.getLogger(StatisticService.class.getName());

    private final MetricsProvider metricsProvider;

    private final UUID sessionId;

    /**
     * Stays -1 until a SendWorkspaceInfoEvent arrives, so tech data sent earlier carries -1.
     */
    private int workspaceId = -1;

    /**
     * getAndSet in sendAndClear replaces the whole window, while handlers reach the current one
     * through get.
     */
    private final AtomicReference<Collectors> collectors = new AtomicReference<>(new Collectors());

    public StatisticService(MetricsProvider metricsProvider, UUID sessionId, EventBus eventBus) {
        this.metricsProvider = metricsProvider;
        this.sessionId = sessionId;
        // Each handler looks up the window current at event time, not the one current at
        // construction.
        eventBus.subscribe(LogStartEvent.class, e -> collectors.get().logStartCounter.getAndIncrement());
        eventBus.subscribe(LogStopEvent.class, e -> collectors.get().logStopCounter.getAndIncrement());
        eventBus.subscribe(MockInterceptEvent.class, e -> collectors.get().mockInterceptCounter.getAndIncrement());
        eventBus.subscribe(TraceRecordEvent.class, e -> collectors.get().traceRecordCounter.getAndIncrement());
        eventBus.subscribe(MockLoadEvent.class, e -> collectMockRule(e.mockRule()));
        eventBus.subscribe(SendWorkspaceInfoEvent.class, e -> sendWorkspaceInfo(e.workspaceInfo()));
        // One entry per intercepted query; sendTechData later reduces these sizes to average,
        // maximum, minimum and count.
        eventBus.subscribe(QueryInterceptEvent.class, e -> collectors.get().queryInterceptorCollector.add(e.querySize()));
        eventBus.subscribe(DataGenOptionsEvent.class, e -> collectDataGen(e.options()));
        // On quit the current window is sent but not replaced, so its contents stay in place.
        eventBus.subscribe(QuitEvent.class, Throwing.throwable(e -> sendTechData(collectors.get())));
        LOGGER.finest("Statistic service initialized");
    }

    public void sendAndClear() {
        // Example: with only one mock intercept counted, notEmpty is true and the swapped-out
        // snapshot is sent with a MOCK_INTERCEPT entry of countMOCKS 1.
        var notEmpty = collectors.get().notEmpty();
        LOGGER.info("collectors have metrics: " + notEmpty);
        if (notEmpty) {
            var snapshot = collectors.getAndSet(new Collectors());
            sendTechData(snapshot);
        }
    }

    private void sendWorkspaceInfo(WorkspaceInfo w) {
        try {
            LOGGER.finest("Sending workspaceInfo: " + w);
            // Set before the map is built, so the id is kept for later sends even when this send
            // fails.
            this.workspaceId = w.id();
            // Nine pairs, within Map.of's limit of ten. Map.of rejects null values, so any null
            // field here throws and is only logged, before a transaction is begun.
            final Map<String, Object> info = Map.of("id", w.id(), "ide", w.ide(), "ideVer", w.ideVer(), "os", w.os(), "osVer", w.osVer(), "frontendJavaRuntime", w.javaRuntime(), "locale", w.locale(), "zoneId", w.zoneId(), "pluginVer", w.pluginVer());
            // Workspace info goes in its own "workspaceInfo" transaction, separate from tech data.
            metricsProvider.beginTransaction("analytics", "workspaceInfo");
            metricsProvider.setData("sessionId", sessionId);
            metricsProvider.setData("workspaceId", workspaceId);
            metricsProvider.newEntry(WORKSPACE_INFO, info);
            metricsProvider.commitTransaction();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Entries go in a fixed order: non-zero counters, query length stats, one entry per column
     * type, one per mock rule, then one per data-gen option set. Counters at zero produce no
     * entry.
     */
    private void sendTechData(Collectors snapshot) {
        try {
            LOGGER.info("Sending techData: ");
            metricsProvider.beginTransaction("analytics", "techData");
            metricsProvider.setData("sessionId",sessionId);
            metricsProvider.setData("workspaceId", workspaceId);
            if (snapshot.logStartCounter.get() > 0)
                metricsProvider.newEntry(LOG_START, Map.of(COUNT_START, snapshot.logStartCounter.get()));
            if (snapshot.logStopCounter.get() > 0)
                metricsProvider.newEntry(LOG_STOP, Map.of(COUNT_STOP, snapshot.logStopCounter.get()));
            if (snapshot.mockInterceptCounter.get() > 0)
                metricsProvider.newEntry(MOCK_INTERCEPT, Map.of(COUNT_MOCKS, snapshot.mockInterceptCounter.get()));
            if (snapshot.traceRecordCounter.get() > 0)
                metricsProvider.newEntry(TRACE_RECORD, Map.of(COUNT_REC, snapshot.traceRecordCounter.get()));
            if (!snapshot.queryInterceptorCollector.isEmpty()) {
                // Safe to call getAsDouble and get because the list is non-empty. For lengths
                // [10, 20, 30], avg is 20.0, max 30, min 10 and count 3.
                Map<String, Object> interceptStats = Map.of(
                        StatConstant.AVG_LENGTH, snapshot.queryInterceptorCollector.stream().mapToInt(Integer::valueOf).average().getAsDouble(),
                        StatConstant.MAX_LENGTH, snapshot.queryInterceptorCollector.stream().max(Integer::compare).get(),
                        StatConstant.MIN_LENGTH, snapshot.queryInterceptorCollector.stream().min(Integer::compare).get(),
                        StatConstant.COUNT_QUERY, snapshot.queryInterceptorCollector.size()
                );
                metricsProvider.newEntry(QUERY_INTERCEPT, interceptStats);
            }
            if (!snapshot.mockRuleDataTypesCollector.isEmpty()) {
                // One entry per collected field type, so two columns of the same Oid yield two
                // entries.
                snapshot.mockRuleDataTypesCollector.forEach(t -> metricsProvider.newEntry(MOCK_DATATYPE, Map.of(StatConstant.VALUE, t.name())));
            }
            // One MOCK_LOAD entry per distinct rule id, carrying the sorted summary built in
            // collectMockRule.
            snapshot.mockRuleCollector.forEach((id, value) -> metricsProvider.newEntry(MOCK_LOAD, value));
            snapshot.dataGenOptionsCollector.forEach(options -> metricsProvider.newEntry(DATA_GEN, options));
            metricsProvider.commitTransaction();
            LOGGER.info("TechData was sent successfully ");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Builds a key-sorted summary of a loaded rule and records its column types in a separate list
     * of the current window.
     */
    private void collectMockRule(MockRule mockRule) {
        TreeMap<String, Object> valuesMap = new TreeMap<>();
        valuesMap.put("queryType", mockRule.getQueryType());
        valuesMap.put("conditionSize", mockRule.getCondition().length());
        valuesMap.put("transactionState", mockRule.getTransactionState());
        valuesMap.put("state", mockRule.getState().toString());
        // Optional keys are added only when meaningful: a rule with 3 rows and delay 0 gets
        // rowCount 3 and no delay key.
        if (mockRule.getRows() != null && !mockRule.getRows().isEmpty()) {
            valuesMap.put("rowCount", mockRule.getRows().size());
        }
        if (mockRule.getFields() != null && !mockRule.getFields().isEmpty()) {
            // Each field's oid code is turned into an Oid through Oid.fromCode before being
            // stored.
            mockRule.getFields().forEach(f -> collectors.get().mockRuleDataTypesCollector.add(Oid.fromCode(f.oid())));
        }
        if (mockRule.getDelay() > 0) {
            valuesMap.put("delay", mockRule.getDelay());
        }
        collectors.get().mockRuleCollector.put(mockRule.getId(), valuesMap);
    }

    /**
     * Builds a sorted map of one data-gen option set. genType and the data type name are always
     * present.
     */
    private void collectDataGen(DataGenOptionsStat options) {
        TreeMap<String, Object> valuesMap = new TreeMap<>();
        valuesMap.put("genType", options.genType());
        valuesMap.put("dataType", Oid.fromCode(options.dataType()).name());
        // format, min, max and theme must be non-null, since isEmpty is called on each. Empty
        // strings are left out of the map.
        if (!options.format().isEmpty()) valuesMap.put("format", options.format());
        if (!options.min().isEmpty()) valuesMap.put("min", options.min());
        if (!options.max().isEmpty()) valuesMap.put("max", options.max());
        if (!options.theme().isEmpty()) valuesMap.put("theme", options.theme());
        collectors.get().dataGenOptionsCollector.add(valuesMap);
    }
}
