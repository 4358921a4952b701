package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;

import java.util.UUID;

/**
 * UUIDTokenGenerator class generates a random UUID token.
 */
public final class UUIDTokenGenerator extends BaseTokenGenerator<UUID> {

    /**
     * Constructs a UUIDTokenGenerator instance.
     */
    public UUIDTokenGenerator() {
        // getToken ignores options and configured values, so all-empty options suffice. convert
        // throws whenever it is called.
        super(Oid.UUID, new DataGenOptions("", "", "", "", "", ""));
    }

    @Override
    UUID convert(final String value) throws NumberFormatException {
        throw new IllegalStateException("not implemented yet");
    }

    /**
     * Generates a random UUID token.
     *
     * @return The generated UUID token
     */
    @Override
    public UUID getToken() {
        return UUID.randomUUID();
    }
}
