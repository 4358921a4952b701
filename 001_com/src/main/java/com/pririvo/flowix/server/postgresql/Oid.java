package com.pririvo.flowix.server.postgresql;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * PostgreSQL data types by their pg_type OID. Any type not listed here is UNSPECIFIED.
 */
public enum Oid {
    UNSPECIFIED(0),
    BOOL(16),
    CHAR(18),
    INT8(20),
    INT2(21),
    INT4(23),
    TEXT(25),
    FLOAT4(700),
    FLOAT8(701),
    CHAR_ARRAY(1002),
    INT2_ARRAY(1005),
    INT4_ARRAY(1007),
    TEXT_ARRAY(1009),
    BPCHAR_ARRAY(1014),
    VARCHAR_ARRAY(1015),
    INT8_ARRAY(1016),
    FLOAT4_ARRAY(1021),
    FLOAT8_ARRAY(1022),
    BPCHAR(1042),
    VARCHAR(1043),
    DATE(1082),
    TIME(1083),
    TIMESTAMP(1114),
    TIMESTAMPTZ(1184),
    NUMERIC_ARRAY(1231),
    TIMETZ(1266),
    NUMERIC(1700),
    UUID(2950),
    INT4RANGE(3904),
    NUMRANGE(3906),
    TSRANGE(3908),
    TSTZRANGE(3910),
    DATERANGE(3912),
    INT8RANGE(3926);

    private static final Set<Oid> SIMPLE_RANGES = EnumSet.of(INT4RANGE, INT8RANGE, NUMRANGE, TSRANGE, TSTZRANGE, DATERANGE);

    private final int code;

    Oid(final int code) {
        this.code = code;
    }

    public static Oid fromCode(final int code) {
        return Arrays.stream(values()).filter(o -> o.code == code).findFirst().orElse(UNSPECIFIED);
    }

    public boolean isArray() {
        return name().endsWith("_ARRAY");
    }

    public boolean isSimpleRange() {
        return SIMPLE_RANGES.contains(this);
    }
}
