package com.pririvo.flowix.server.events;

import com.pririvo.flowix.server.datagen.DataGenOptionsStat;

/**
 * An event object to store the data for data gen
 *
 * @param options generation statistics
 */
public record DataGenOptionsEvent(DataGenOptionsStat options) implements Event {
}
