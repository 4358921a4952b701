/*
 * Summarizes one column's generation settings, including the column's data type, for a statistics
 * event.
 */
package com.pririvo.flowix.server.datagen;

public record DataGenOptionsStat(String genType, int dataType, String format, String min, String max, String theme) {

    public static DataGenOptionsStat fromOptions(int dataType, DataGenOptions options) {
        // values take precedence over theme: non-empty values give custom, otherwise a non-empty
        // theme gives thematic, otherwise random.
        String genType = !options.values().isEmpty() ? "custom" : !options.theme().isEmpty() ? "thematic" : "random";
        return new DataGenOptionsStat(genType, dataType, options.format(), options.min(), options.max(), options.theme());
    }
}
