package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;

import java.util.Optional;
import java.util.Random;

import lombok.RequiredArgsConstructor;

/**
 * It contains common functionality
 *
 * @param <T> type for the postgres type
 */
@RequiredArgsConstructor
public abstract class BaseTokenGenerator<T extends Comparable<T>> implements TokenGenerator<T> {
    protected final Oid oid;
    protected final DataGenOptions options;
    protected final Random random = new Random();

    /**
     * Picks one comma-separated entry at random. Returns empty when no values are set or the
     * picked entry is not a valid number, so callers fall back to generated data.
     */
    protected Optional<T> fromValues() {
        if (!options.values().isEmpty()) {
            // Entries are not trimmed, so a numeric convert rejects an entry such as " 2" and the
            // result is empty.
            String[] strings = options.values().split(",");
            T converted;
            try {
                converted = convert(strings[random.nextInt(0, strings.length)]);
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
            return Optional.of(converted);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Method for converting the string value to type {@link T}
     *
     * @param value to convert
     * @return converted value
     * @throws NumberFormatException in case of incorrect number format
     */
    abstract T convert(String value) throws NumberFormatException;

    /**
     * Returns base single oid for conditional generation.
     * If base oid is a jdbc array or any custom range oid.
     *
     * @return base single oid for matching
     */
    protected Oid baseOid() {
        return oid;
    }

}
