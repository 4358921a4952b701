package com.pririvo.flowix.server.datagen;

import java.util.List;

/**
 * Single generation method for multiple fields
 *
 */
public interface DataGenerator {

    /**
     * Main generation method for the field schema
     *
     * @param size amount of lines to generate
     * @return generated pseudo data
     */
    List<List<String>> generateRows(int size);
}
