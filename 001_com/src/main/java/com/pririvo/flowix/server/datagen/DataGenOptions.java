package com.pririvo.flowix.server.datagen;

/**
 * Data generation options
 *
 */
public record DataGenOptions(String columnName, String format, String min, String max, String theme, String values) {
}
