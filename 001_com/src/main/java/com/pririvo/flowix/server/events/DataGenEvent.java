package com.pririvo.flowix.server.events;

import java.io.File;

/**
 * Event sent from user to store data to the data stores
 *
 * @param file where it is stored
 */
public record DataGenEvent(File file) implements Event {
}
