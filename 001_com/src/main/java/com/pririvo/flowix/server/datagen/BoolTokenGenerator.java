/*
 * Produces a random boolean on each getToken call. It builds itself with the BOOL oid and
 * all-empty options, so values, min and max never affect the result.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;

import java.util.Random;

public final class BoolTokenGenerator extends BaseTokenGenerator<Boolean> {
    public BoolTokenGenerator() {
        super(Oid.BOOL, new DataGenOptions("", "", "", "", "", ""));
    }

    @Override
    Boolean convert(String str) throws NumberFormatException {
        return null;
    }

    @Override
    public Boolean getToken() {
        return new Random().nextBoolean();
    }
}
