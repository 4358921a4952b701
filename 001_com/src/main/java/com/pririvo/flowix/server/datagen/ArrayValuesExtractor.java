/*
 * Picks one brace-delimited array literal at random from the values option, for array columns that
 * have a values list.
 */
package com.pririvo.flowix.server.datagen;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

/**
 * Array values extractor
 *
 */
@RequiredArgsConstructor
public final class ArrayValuesExtractor implements TokenGenerator<String> {

    private final DataGenOptions options;

    @Override
    public String getToken() {
        // Each match is a {...} group with no nested braces or double quotes. The values {1,2},{3}
        // give the candidates {1,2} and {3}. With no match the token is the empty array {}.
        Pattern pattern = Pattern.compile("\\{[^{}\"]*}");
        Matcher matcher = pattern.matcher(options.values());
        ArrayList<String> values = new ArrayList<>();

        while (matcher.find()) {
            values.add(matcher.group());
        }

        if (values.isEmpty()) {
            return "{}";
        }

        return values.get(new Random().nextInt(0, values.size()));
    }
}
