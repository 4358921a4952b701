/*
 * Builds text values from a TokenGenerator: combineToArray joins a random number of tokens into a
 * braced, comma-separated list sized by the options' min and max.
 */
package com.pririvo.flowix.server.datagen;

import java.util.Random;

public class WrapperUtils {
    private static final String POSITIVE_NUMBER = "\\d+";

    public static String combineToArray(TokenGenerator tokenGenerator, DataGenOptions dataGenOptions) {
        StringBuilder builder = new StringBuilder("{");

        final int min = safeInt(dataGenOptions.min(), 1);
        final int max = safeInt(dataGenOptions.max(), 5);

        // Both bounds are inclusive, so the defaults 1 and 5 give 1 to 5 tokens, for example
        // {a,b,c}; a min above max makes nextInt throw.
        int length = new Random().nextInt(min, max + 1);

        for (int i = 0; i < length; i++) {
            builder.append(tokenGenerator.getToken())
                    .append(",");
        }
        // drop the trailing separator, but never the opening brace
        if (length > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }
        builder.append("}");

        return builder.toString();
    }
    public static String combineToRange(TokenGenerator tokenGenerator, DataGenOptions dataGenOptions) {
        tokenGenerator.getToken();
        return null;
    }

    /**
     * Only all-digit strings are parsed, so a sign, a blank or text falls back to the default.
     */
    private static int safeInt(String s, int v) {
        return s.matches(POSITIVE_NUMBER) ? Integer.parseInt(s) : v;
    }
}
