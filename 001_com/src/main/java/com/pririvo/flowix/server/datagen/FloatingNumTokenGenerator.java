/*
 * Produces BigDecimal values for float4, float8 and numeric columns, their arrays and numrange.
 * getToken first tries a random entry from the values list. Otherwise it picks a value between min
 * and max, taken from options or from type defaults chosen through baseOid. It snaps that value to
 * a multiple of the step taken from format, clamps it back into range and rounds it to the base
 * type's significant digits. getTokenAsString renders the result without exponent notation.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;
import com.pririvo.flowix.server.postgresql.Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FloatingNumTokenGenerator extends BaseTokenGenerator<BigDecimal> {
    private static final Logger LOGGER = Logger.getLogger(FloatingNumTokenGenerator.class.getName());

    private final int scale;
    private final int precision;

    /**
     * Generator for floating numbers
     *
     * @param oid     oid
     * @param options dynamic settings
     */
    public FloatingNumTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
        // A value of -1 marks scale and precision as absent; getToken reads them only in its
        // NUMERIC branches.
        scale = -1;
        precision = -1;
        Utils.errorOnUnsupportedOid(oid,
                Oid.FLOAT4,
                Oid.FLOAT8,
                Oid.FLOAT4_ARRAY,
                Oid.FLOAT8_ARRAY,
                Oid.NUMRANGE
        );
    }

    /**
     * Generator for numeric.
     * NUMERIC type allows an exact internal representation,
     * additional info about scale and precision is needed for correct computations.
     *
     * @param oid       oid
     * @param options   dynamic options for specifics
     * @param scale     max digits after floating point
     * @param precision max digits in total
     */
    public FloatingNumTokenGenerator(Oid oid, DataGenOptions options, int scale, int precision) {
        super(oid, options);
        this.scale = scale;
        this.precision = precision;
        Utils.errorOnUnsupportedOid(oid, Oid.NUMERIC, Oid.NUMERIC_ARRAY);
    }

    @Override
    public BigDecimal getToken() {
        return fromValues().orElseGet(() -> {
            final Oid oid = baseOid();
            // A min or max that is not a number makes new BigDecimal throw NumberFormatException
            // out of getToken. fromValues catches that exception only for the values list.
            // Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, so the
            // default lower bound for floats sits just above zero.
            BigDecimal min = !options.min().isEmpty()
                    ? new BigDecimal(options.min())
                    : switch (oid) {
                case FLOAT4 -> BigDecimal.valueOf(Float.MIN_VALUE);
                case FLOAT8 -> BigDecimal.valueOf(Double.MIN_VALUE);
                case NUMERIC ->
                        unconstrained() ? BigDecimal.valueOf(Double.MIN_VALUE) : getMaxNumericAbs().negate();
                default -> throw new IllegalStateException("Unsupported oid");
            };

            BigDecimal max = !options.max().isEmpty()
                    ? new BigDecimal(options.max())
                    : switch (oid) {
                case FLOAT4 -> BigDecimal.valueOf(Float.MAX_VALUE);
                case FLOAT8 -> BigDecimal.valueOf(Double.MAX_VALUE);
                case NUMERIC -> unconstrained() ? BigDecimal.valueOf(Double.MAX_VALUE) : getMaxNumericAbs();
                default -> throw new IllegalStateException("Unsupported oid");

            };

            // When the bounds are equal, the value is fixed and returned without any step,
            // clamping or rounding.
            if (max.compareTo(min) == 0) {
                return max;
            }

            // Only digit strings such as 5 or 0.25 become the step; any other format, including an
            // empty one, uses 1.
            BigDecimal step = options.format().matches("\\d+(\\.\\d+)*")
                    ? new BigDecimal(options.format())
                    : BigDecimal.valueOf(1);

            // A step larger than max falls back to Float.MIN_VALUE.
            if (step.compareTo(max) > 0) {
                step = BigDecimal.valueOf(Float.MIN_VALUE);
            }

            // Worked example: min 0, max 10, step 0.5 and coeff -0.37 give |10 × -0.37| + 0 = 3.7,
            // remainder 0.2 and div 3.5. Because coeff can exceed 1, the candidate can pass max,
            // which the clamp below handles.
            final double coeff = random.nextDouble(-1, 1.1);
            BigDecimal newRandom = max.subtract(min)
                    .multiply(BigDecimal.valueOf(coeff))
                    .abs()
                    .add(min);
            BigDecimal left = newRandom.remainder(step);
            BigDecimal div = newRandom.subtract(left);

            // With coeff 1.05 the candidate is 10.5, above max 10, so div becomes 10 - (10 rem
            // 0.5) = 10. Below min, div becomes min if min exceeds step, otherwise step.
            if (div.compareTo(max) > 0) {
                left = max.remainder(step);
                div = max.subtract(left);
            } else if (div.compareTo(min) < 0) {
                div = min.compareTo(step) > 0 ? min : step;
            }

            // Significant digits per base type. A NUMERIC with precision 0 gives MathContext(0),
            // which BigDecimal treats as unlimited precision.
            final MathContext mathContext = switch (oid) {
                case FLOAT4 -> new MathContext(10, RoundingMode.HALF_EVEN);
                case FLOAT8 -> new MathContext(17, RoundingMode.HALF_EVEN);
                case NUMERIC -> new MathContext(precision, RoundingMode.HALF_EVEN);
                default -> throw new IllegalStateException("Unsupported oid");
            };

            div = div.round(mathContext).stripTrailingZeros();

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("min: %f, max: %f, step: %f, div: %f", min, max, step, div));
            }

            // stripTrailingZeros turns any zero into plain 0, so equals matches it regardless of
            // the former scale, and a zero result is replaced by step.
            return div.equals(BigDecimal.ZERO) ? step : div;
        });
    }

    private boolean unconstrained() {
        return precision == 0 && scale == 0;
    }

    private BigDecimal getMaxNumericAbs() {
        // Largest magnitude a numeric(precision, scale) holds, computed in double. For example,
        // precision 5 and scale 2 give 10^3 - 10^-2 = 999.99.
        return BigDecimal.valueOf(
                Math.pow(10, precision - scale) - Math.pow(10, -scale)
        );
    }

    @Override
    BigDecimal convert(String str) throws NumberFormatException {
        return new BigDecimal(str);
    }

    @Override
    public String getTokenAsString() {
        // After stripTrailingZeros, 1000 is 1E+3, and toPlainString prints it as 1000.
        return getToken().toPlainString();
    }

    @Override
    protected Oid baseOid() {
        // Arrays map to their element type and numrange maps to FLOAT8, so bounds, defaults and
        // rounding follow the base type.
        return switch (oid) {
            case FLOAT4, FLOAT4_ARRAY -> Oid.FLOAT4;
            case FLOAT8, FLOAT8_ARRAY, NUMRANGE -> Oid.FLOAT8;
            case NUMERIC, NUMERIC_ARRAY -> Oid.NUMERIC;
            default -> throw Utils.errorForUnsupportedOid(oid).get();
        };
    }
}
