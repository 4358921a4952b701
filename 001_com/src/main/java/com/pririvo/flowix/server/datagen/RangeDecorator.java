package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;
import com.pririvo.flowix.server.postgresql.Utils;

/**
 * The RangeDecorator class is a decorator class that wraps a TokenGenerator and generates ranges based on two token
 * values from the wrapped generator. Two values are retrieved from the wrapped generator, ordered so that the lower
 * one comes first, and formatted as a closed range.
 *
 * @param <T> the type of the values in the range
 * @see TokenGenDecorator
 * @see TokenGenerator
 */
public final class RangeDecorator<T extends Comparable<T>> extends TokenGenDecorator<T> {

    public RangeDecorator(TokenGenerator<T> wrapped) {
        super(wrapped);
        // The cast means wrapped must be a BaseTokenGenerator, or construction fails with
        // ClassCastException before the OID check. Only range OIDs are accepted.
        Utils.errorOnUnsupportedOid(((BaseTokenGenerator<?>) wrapped).oid, Oid.INT4RANGE, Oid.INT8RANGE, Oid.NUMRANGE,
            Oid.TSRANGE, Oid.TSTZRANGE, Oid.DATERANGE);
    }

    @Override
    public String getToken() {
        T first = wrapped.getToken();
        T second = wrapped.getToken();
        T min;
        T max;

        // Two independent draws can come out in either order; swapping keeps the lower bound
        // first. Equal draws give a one-point range such as "[5,5]".
        if (first.compareTo(second) > 0) {
            min = second;
            max = first;
        } else {
            min = first;
            max = second;
        }
        return String.format("[%s,%s]", min, max);
    }

    @Override
    public String getTokenAsString() {
        return this.getToken();
    }

}
