package com.pririvo.flowix.server.stats;

/**
 * Keys for the data maps that StatisticService attaches to each metrics entry: per-event counts, a
 * generic value, and query length statistics.
 */
public final class StatConstant {

    public static final String COUNT_QUERY = "countQUERY";
    public static final String COUNT_MOCKS = "countMOCKS";
    public static final String COUNT_START = "countSTART";
    public static final String COUNT_STOP = "countSTOP";
    public static final String COUNT_REC = "countREC";
    public static final String VALUE = "value";
    public static final String AVG_LENGTH = "avgLength";
    public static final String MAX_LENGTH = "maxLength";
    public static final String MIN_LENGTH = "minLength";

    private StatConstant() {
    }
}
