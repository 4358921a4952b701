package com.pririvo.flowix.server.stats;

import java.util.Map;

/**
 * Records analytics as a transaction: begin it, add data pairs and named entries, then commit.
 */
public interface MetricsProvider {

	void beginTransaction(String name, String operation);

	void commitTransaction();

	void setData(String key, Object value);

	void newEntry(StatKey name, Map<String, Object> data);
}
