/*
 * Holds one collection window of statistics, which StatisticService event handlers fill and which
 * is sent whole as a snapshot.
 */
package com.pririvo.flowix.server.stats;

import com.pririvo.flowix.server.postgresql.Oid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Collectors {

    final AtomicInteger logStartCounter = new AtomicInteger(0);
    final AtomicInteger logStopCounter = new AtomicInteger(0);
    final AtomicInteger mockInterceptCounter = new AtomicInteger(0);
    final AtomicInteger traceRecordCounter = new AtomicInteger(0);
    final List<Integer> queryInterceptorCollector = new ArrayList<>();
    final List<Oid> mockRuleDataTypesCollector = new ArrayList<>();
    final List<Map<String, Object>> dataGenOptionsCollector = new ArrayList<>();
    /**
     * Keyed by mock rule id, so loading the same rule twice keeps only its latest summary.
     */
    final Map<UUID, Map<String, Object>> mockRuleCollector = new ConcurrentHashMap<>();

    /**
     * True when any counter is above zero or any collection has entries. sendAndClear uses it to
     * skip sending an empty window.
     */
    public boolean notEmpty() {
        return logStartCounter.get() > 0 ||
            logStopCounter.get() > 0 ||
            mockInterceptCounter.get() > 0 ||
            traceRecordCounter.get() > 0 ||
            !queryInterceptorCollector.isEmpty() ||
            !mockRuleCollector.isEmpty() ||
            !dataGenOptionsCollector.isEmpty() ||
            !mockRuleDataTypesCollector.isEmpty();
    }
}
