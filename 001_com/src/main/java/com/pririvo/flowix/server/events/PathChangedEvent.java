package com.pririvo.flowix.server.events;

import java.nio.file.Path;
import java.util.List;

/**
 * Watch of a filesystem has detected changes and sends the path for detailing
 *
 * @param dirs changed directories
 * @param yamls changed yaml files
 * @param csvs changed csv files
 */
public record PathChangedEvent(List<Path> dirs, List<Path> yamls, List<Path> csvs) implements Event {
}
