package com.pririvo.flowix.server.stats;

/**
 * Kinds of metrics entry. SentryMetricsProvider uses the constant name as the span operation and
 * description as its text.
 */
public enum StatKey {

    LOG_START("Трейсинг включен"),
    LOG_STOP("Трейсинг остановлен"),
    DATA_GEN("Генерация данных"),
    MOCK_LOAD("Загрузка мока"),
    MOCK_INTERCEPT("Срабатывание мока"),
    QUERY_INTERCEPT("Перехват запроса"),
    TRACE_RECORD("Сохранение трейса"),
    MOCK_DATATYPE("Тип данных колонки мока"),
    WORKSPACE_INFO("Информация о пользователе");

    public final String description;

    StatKey(String description) {
        this.description = description;
    }
}
