/*
 * Maps PostgreSQL types to their type OIDs and fixed byte sizes, and supplies integer and floating
 * JVM ranges, default minimum and maximum strings, and format patterns. Array variants are
 * recognised by the _ARRAY name suffix, which toString shows as "[]". The date defaults are
 * formatted with defaultFormat, so the two must agree. supportedTypes is a subset of the entries,
 * sorted by display name.
 */
package com.altenex.flowix.jbplugin.internal

import com.altenex.flowix.jbplugin.data.Field
import com.altenex.flowix.jbplugin.errPgType
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.ranges.ClosedFloatingPointRange

/**
 * oid is the PostgreSQL type id. size is a fixed width in bytes, with -1 where no fixed width is
 * given.
 */
enum class PGType (val oid: Int, val size: Int) {
    UNSPECIFIED(0, -1),
    SMALLINT(21, 2),
    SMALLINT_ARRAY(1005, -1),
    INTEGER(23, 4),
    INTEGER_ARRAY(1007, -1),
    BIGINT(20, 8),
    BIGINT_ARRAY(1016, -1),
    TEXT(25, -1),
    TEXT_ARRAY(1009, -1),
    NUMERIC(1700, -1),
    NUMERIC_ARRAY(1231, -1),
    REAL(700, 4),
    REAL_ARRAY(1021, -1),
    DOUBLE(701, 8),
    DOUBLE_ARRAY(1022, -1),
    BOOL(16, 1),
    BOOL_ARRAY(1000, -1),
    DATE(1082, 4),
    DATE_ARRAY(1182, -1),
    TIME(1083, 8),
    TIME_ARRAY(1183, -1),
    TIMETZ(1266, 12),
    TIMETZ_ARRAY(1270, -1),
    TIMESTAMP(1114, 8),
    TIMESTAMP_ARRAY(1115, -1),
    TIMESTAMPTZ(1184, 8),
    TIMESTAMPTZ_ARRAY(1185, -1),
    BYTEA(17, -1),
    BYTEA_ARRAY(1001, -1),
    VARCHAR(1043, -1),
    VARCHAR_ARRAY(1015, -1),
    OID(26, 2),
    OID_ARRAY(1028, -1),
    BPCHAR(1042, -1),
    BPCHAR_ARRAY(1014, -1),
    MONEY(790, 8),
    MONEY_ARRAY(791, -1),
    NAME(19, 63),
    NAME_ARRAY(1003, -1),
    BIT(1560, -1),
    BIT_ARRAY(1561, -1),
    VOID(2278, -1),
    INTERVAL(1186, 16),
    CHAR(18, -1),
    CHAR_ARRAY(1002, -1),
    VARBIT(1562, -1),
    VARBIT_ARRAY(1563, -1),
    UUID(2950, 16),
    UUID_ARRAY(2951, -1),
    XML(142, -1),
    XML_ARRAY(143, -1),
    JSONB(3802, -1),
    JSON(114, -1),
    JSON_ARRAY(199, -1),
    REF_CURSOR(1790, -1),
    REF_CURSOR_ARRAY(2201, -1),
    LINE(628, 24),
    LSEQ(601, 32),
    PATH(602, -1),
    POLYGON(604, -1),
    CIRCLE(718, 24),
    POINT(600, -1),
    POINT_ARRAY(1017, -1),
    BOX(603, -1),
    BOX_ARRAY(1020, -1),
    INET(869, -1),
    CIDR(650, -1),
    MACADDR(829, 6),
    MACADDR8(774, 8),
    TSVECTOR(3614, -1),
    TSQUERY(3615, -1),
    INT4RANGE(3904, -1),
    INT4MULTIRANGE(4451, -1),
    INT8RANGE(3926, -1),
    INT8MULTIRANGE(4536, -1),
    NUMRANGE(3906, -1),
    NUMMULTIRANGE(4532, -1),
    TSRANGE(3908, -1),
    TSMULTIRANGE(4533, -1),
    TSTZRANGE(3910, -1),
    TSTZMULTIRANGE(4534, -1),
    DATERANGE(3912, -1),
    DATEMULTIRANGE(4535, -1),
    UNKNOWN(-1, -1);

    override fun toString(): String {
        val str = super.toString()
        // For example, INTEGER_ARRAY displays as "INTEGER[]" while INTEGER is unchanged.
        // supportedTypes sorts by this string.
        return if (str.endsWith(ARRAY_POSTFIX)) (str.replace(ARRAY_POSTFIX, "[]")) else str
    }

    /**
     * Integral bounds are widened to Long. INT4RANGE gets the full Long range, not Int's. Any
     * other type goes to errPgType.
     */
    fun asIntJvmRange(): LongRange {
        return when (this) {
            SMALLINT, SMALLINT_ARRAY -> Short.MIN_VALUE.toLong()..Short.MAX_VALUE.toLong()
            INTEGER, INTEGER_ARRAY -> Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
            BIGINT, BIGINT_ARRAY, INT4RANGE, INT8RANGE -> Long.MIN_VALUE..Long.MAX_VALUE

            else -> {
                errPgType()
            }
        }
    }

    fun asFloatingJvmRange(): ClosedFloatingPointRange<Double> {
        return when (this) {
            // The lower bound is the negated MAX_VALUE because Float.MIN_VALUE is the smallest
            // positive value, not the most negative.
            REAL, REAL_ARRAY -> -Float.MAX_VALUE.toDouble()..Float.MAX_VALUE.toDouble()
            DOUBLE, NUMERIC, DOUBLE_ARRAY, NUMERIC_ARRAY, NUMRANGE -> -Double.MAX_VALUE..Double.MAX_VALUE

            else -> errPgType()
        }
    }

    fun defaultMin(field: Field? = null): String {
        // Computed on every call. Date types get a value one day before defaultMax's value.
        val yesterday = ZonedDateTime.now().minusDays(1)

        return when (this) {
            SMALLINT, SMALLINT_ARRAY -> Short.MIN_VALUE.toString()
            INTEGER, INTEGER_ARRAY -> Int.MIN_VALUE.toString()
            BIGINT, BIGINT_ARRAY -> Long.MIN_VALUE.toString()
            REAL, REAL_ARRAY -> "-999.9999"
            DOUBLE, DOUBLE_ARRAY -> "-999.999999999999"
            NUMERIC -> {
                // A constrained field uses its precision and scale. Precision 10 with scale 4
                // gives "-999999.9999". With no field, the values 15 and 12 give
                // "-999.999999999999". Scale must not exceed precision, or repeat throws on a
                // negative count.
                if (field?.unconstrained() == true) "-999.9999"
                else "-".plus("9".repeat((field?.precision ?: 15) - (field?.scale ?: 12))
                    .plus(".").plus("9".repeat(field?.scale ?: 12)))
            }
            NUMERIC_ARRAY -> "-999.99"
            INT4RANGE,INT8RANGE -> "-1"
            NUMRANGE -> "-9.9"
            // Month, day and hour are unpadded. The xxx pattern adds an offset such as +02:00,
            // taken from the ZonedDateTime.
            DATE, TIME, TIMETZ, TIMESTAMP, TIMESTAMPTZ -> yesterday.format(
                DateTimeFormatter.ofPattern(
                    defaultFormat()
                )
            )
            BPCHAR, VARCHAR, CHAR -> "1"
            TEXT -> "10"
            else -> ""
        }
    }

    fun defaultMax(field: Field? = null): String {
        // The current time, so the date-type min and max span exactly one day.
        val now = ZonedDateTime.now()

        return when (this) {
            SMALLINT, SMALLINT_ARRAY -> Short.MAX_VALUE.toString()
            INTEGER, INTEGER_ARRAY -> Int.MAX_VALUE.toString()
            BIGINT, BIGINT_ARRAY -> Long.MAX_VALUE.toString()
            REAL, REAL_ARRAY -> "999.9999"
            DOUBLE, DOUBLE_ARRAY -> "999.999999999999"
            NUMERIC -> {
                // Mirrors defaultMin without the sign. Precision 5 with scale 2 gives "999.99".
                if (field?.unconstrained() == true) "999.9999"
                else "".plus("9".repeat((field?.precision ?: 15) - (field?.scale ?: 12)).plus(".")
                    .plus("9".repeat(field?.scale ?: 12)))
            }
            NUMERIC_ARRAY -> "999.99"
            INT4RANGE,INT8RANGE -> "10"
            NUMRANGE -> "9.9"
            DATE, TIME, TIMETZ, TIMESTAMP, TIMESTAMPTZ -> now.format(
                DateTimeFormatter.ofPattern(
                    defaultFormat()
                )
            )
            BPCHAR, VARCHAR, CHAR -> "10"
            TEXT -> "20"
            else -> ""
        }
    }

    /**
     * For date and time types these are DateTimeFormatter patterns used by defaultMin and
     * defaultMax. Types not listed get an empty string.
     */
    fun defaultFormat(): String {
        return when (this) {
            SMALLINT, SMALLINT_ARRAY, INTEGER, INTEGER_ARRAY, BIGINT, BIGINT_ARRAY,INT4RANGE,INT8RANGE   -> "1"
            REAL, REAL_ARRAY, DOUBLE,NUMERIC, DOUBLE_ARRAY,NUMERIC_ARRAY, NUMRANGE -> "0.1"
            DATE -> "yyyy-M-d"
            TIME -> "H:mm:ss"
            TIMETZ -> "H:mm:ssxxx"
            TIMESTAMP -> "yyyy-M-d H:mm:ss"
            TIMESTAMPTZ -> "yyyy-M-d H:mm:ssxxx"
            else -> ""
        }
    }

    /**
     * Uses the enum name via super.toString, because the overridden toString has already replaced
     * the suffix.
     */
    fun isArray() = super.toString().endsWith(ARRAY_POSTFIX)
    /**
     * Takes the text before the first underscore. TIMESTAMPTZ_ARRAY gives "TIMESTAMPTZ",
     * REF_CURSOR_ARRAY gives "REF", and a name with no underscore is returned whole.
     */
    fun getArrayPrefix() = super.toString().substringBefore("_")

    companion object {
        const val ARRAY_POSTFIX = "_ARRAY"

        // Sorting by display string puts a base type such as INTEGER before its array form
        // INTEGER[].
        val supportedTypes = listOf(SMALLINT, SMALLINT_ARRAY, INTEGER, INTEGER_ARRAY, BIGINT, BIGINT_ARRAY,NUMERIC,NUMERIC_ARRAY, REAL, REAL_ARRAY, DOUBLE, DOUBLE_ARRAY, BOOL, BOOL_ARRAY, DATE, DATE_ARRAY, TIME, TIME_ARRAY, TIMETZ, TIMETZ_ARRAY, TIMESTAMP,
            TIMESTAMP_ARRAY, TIMESTAMPTZ, TIMESTAMPTZ_ARRAY, BYTEA, BYTEA_ARRAY, VARCHAR, VARCHAR_ARRAY, BPCHAR, BPCHAR_ARRAY, TEXT, TEXT_ARRAY, NAME, OID, INTERVAL, CHAR, CHAR_ARRAY, JSON, JSON_ARRAY, JSONB, XML, XML_ARRAY, UUID, UUID_ARRAY, POINT, POINT_ARRAY,
            INT4RANGE, INT8RANGE, NUMRANGE, TSRANGE, TSTZRANGE, DATERANGE, INT4MULTIRANGE, INT8MULTIRANGE, NUMMULTIRANGE, TSMULTIRANGE, TSTZMULTIRANGE, DATEMULTIRANGE, LINE, LSEQ, PATH, POLYGON, CIRCLE,POINT, POINT_ARRAY, BOX, BOX_ARRAY, INET, CIDR, MACADDR, MACADDR8, TSVECTOR, TSQUERY, BIT, BIT_ARRAY ,VARBIT, VARBIT_ARRAY, MONEY
            )
            .sortedBy { it.toString() }
    }
}
