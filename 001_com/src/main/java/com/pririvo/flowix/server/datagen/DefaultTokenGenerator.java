/*
 * Generator for oids that have no dedicated generator. It returns a random double-quoted entry
 * from the values option with its quotes removed. If values is empty or holds no quoted entry, it
 * returns an empty string.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub generator for the remaining not implemented types
 *
 */
public final class DefaultTokenGenerator extends BaseTokenGenerator<String>{
    public DefaultTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
    }

    @Override
    String convert(String str) throws NumberFormatException {
        return "";
    }

    @Override
    public String getToken() {
        return fromValues().orElse("");
    }

    @Override
    protected Optional<String> fromValues() {
        if (options.values().isEmpty()) {
            return Optional.empty();
        }

        // Matches each non-empty double-quoted run. For values "a","b c" the candidates are "a"
        // and "b c", and the chosen one is returned without quotes, for example b c. An empty pair
        // "" is never matched.
        Pattern pattern = Pattern.compile("\"[^\"]+\"");
        Matcher matcher = pattern.matcher(options.values());
        ArrayList<String> values = new ArrayList<>();

        while (matcher.find()) {
            values.add(matcher.group());
        }

        if (values.isEmpty()) {
            return Optional.empty();
        }

        final String value = values.get(new Random().nextInt(0, values.size()));
        return Optional.of(value.substring(1, value.length() -1));
    }
}
