/*
 * Scans the options' values text for range literals and returns one of them picked at random, or
 * "[,]" when the text holds none.
 */
package com.pririvo.flowix.server.datagen;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

/**
 * This class is responsible for extracting and generating range values based on the provided
 * DataGenOptions implementation.
 */
@RequiredArgsConstructor
public final class RangeValuesExtractor implements TokenGenerator<String> {

    private final DataGenOptions options;

    @Override
    public String getToken() {
        // A match is an opening [ or (, text without brackets, parentheses or quotes, a comma,
        // more such text, then ] or ); "[1,5] (2,9)" yields both ranges.
        final Pattern pattern = Pattern.compile("[\\[(][^\\[\\]()\"]*,[^\\[\\]()\"]*[])]");
        final Matcher matcher = pattern.matcher(options.values());
        final ArrayList<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group());
        }
        if (values.isEmpty()) {
            return "[,]";
        }
        return values.get(new Random().nextInt(0, values.size()));
    }
}
