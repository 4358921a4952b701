/*
 * Pairs a WatchService with the Path it watches.
 */
package com.pririvo.flowix.server.fs;

import java.nio.file.Path;
import java.nio.file.WatchService;

public record ContextWatchService(WatchService watchService, Path context) {
}
