/*
 * Produces long values for int2, int4 and int8 columns, their arrays, int4range and int8range. A
 * random entry from the values list wins. Otherwise min and max come from options or from the base
 * type's full range. A random long is then drawn in [min, max) and reduced to a multiple of the
 * format step.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;
import com.pririvo.flowix.server.postgresql.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates pseudo values for integer types int2, int4, int8
 *
 */
public final class NumberTokenGenerator extends BaseTokenGenerator<Long> {
    private static final Logger LOGGER = Logger.getLogger(NumberTokenGenerator.class.getName());

    public NumberTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
        Utils.errorOnUnsupportedOid(oid, Oid.INT2, Oid.INT4, Oid.INT8, Oid.INT2_ARRAY, Oid.INT4_ARRAY, Oid.INT8_ARRAY, Oid.INT4RANGE, Oid.INT8RANGE);
    }

    @Override
    public Long getToken() {
        return fromValues().orElseGet(() -> {
            final Oid oid = baseOid();
            // A non-numeric min or max makes Long.parseLong throw NumberFormatException out of
            // getToken.
            long min = !options.min().isEmpty()
                    ? Long.parseLong(options.min())
                    : oid == Oid.INT2 ? Short.MIN_VALUE
                    : oid == Oid.INT4 ? Integer.MIN_VALUE
                    : oid == Oid.INT8 ? Long.MIN_VALUE
                    : 0;

            long max = !options.max().isEmpty()
                    ? Long.parseLong(options.max())
                    : oid == Oid.INT2 ? Short.MAX_VALUE
                    : oid == Oid.INT4 ? Integer.MAX_VALUE
                    : oid == Oid.INT8 ? Long.MAX_VALUE
                    : 0;

            if (max == min) {
                return max;
            }

            int step = options.format().matches("\\d+")
                    ? Integer.parseInt(options.format())
                    : 1;

            // A step above max is reset to 1, so max 3 with format 10 gives step 1.
            if (step > max) {
                step = 1;
            }

            // max is exclusive, and a min above max makes nextLong throw IllegalArgumentException.
            // Example: min 0, max 100 and step 5 with a draw of 37 give div 7 and result 35. A
            // draw below 5 gives div 0 and returns 5. Division truncates toward zero, so a draw of
            // -37 gives -35.
            long div = random.nextLong(min, max) / step;

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("min: %s, max: %d, step: %d, div: %s".formatted(min, max, step, div));
            }

            return div == 0 ? step : div * step;
        });
    }

    @Override
    Long convert(String str) throws NumberFormatException {
        return Long.parseLong(str);
    }

    @Override
    protected Oid baseOid() {
        // Arrays and ranges map to their element integer type, which chooses the default bounds.
        return switch (oid) {
            case INT2, INT2_ARRAY -> Oid.INT2;
            case INT4, INT4_ARRAY, INT4RANGE -> Oid.INT4;
            case INT8, INT8_ARRAY, INT8RANGE -> Oid.INT8;
            default -> throw Utils.errorForUnsupportedOid(oid).get();
        };
    }
}
