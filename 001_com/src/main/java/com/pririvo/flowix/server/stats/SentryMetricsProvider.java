package com.pririvo.flowix.server.stats;

import io.sentry.ISpan;
import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.Map;

/**
 * Maps metrics calls onto Sentry, with one transaction open at a time held in a field and each
 * entry a child span.
 */
public final class SentryMetricsProvider implements MetricsProvider {

	private ITransaction currentTransaction;

	@Override
	public void beginTransaction(String name, String operation) {
		// Beginning while one is open throws; committing with none open throws. setData and
		// newEntry need an open transaction.
		if (currentTransaction != null) {
			throw new IllegalStateException("Current transaction is busy");
		}
		currentTransaction = Sentry.startTransaction(name, operation);
	}

	@Override
	public void commitTransaction() {
		if (currentTransaction == null) {
			throw new IllegalStateException("Current transaction is null");
		}
		currentTransaction.setStatus(SpanStatus.OK);
		currentTransaction.finish();
		currentTransaction = null;
	}

	@Override
	public void setData(String key, Object value) {
		currentTransaction.setData(key, value);
	}

	@Override
	public void newEntry(StatKey key, Map<String, Object> data) {
		ISpan span = currentTransaction.startChild(key.name(), key.description);
		// Each map pair becomes span data, and the span is finished at once.
		data.forEach(span::setData);
		span.finish();
	}
}
