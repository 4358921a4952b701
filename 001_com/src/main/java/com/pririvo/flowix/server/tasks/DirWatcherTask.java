/*
 * Turns file-system changes under a directory tree into PathChangedEvent messages on the event
 * bus. The constructor registers the tree with a watch service and keeps the key-to-directory map
 * that FSUtils.watchTree returns. Each run drains the keys already signalled, sorts changed paths
 * into directories, YAML files and CSV files, and watches newly created directories. It publishes
 * one event if any list is non-empty. The service and the map persist across runs until close.
 */
package com.pririvo.flowix.server.tasks;

import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.PathChangedEvent;
import com.pririvo.flowix.server.fs.FSUtils;

import io.sentry.Sentry;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DirWatcherTask implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(DirWatcherTask.class.getName());
  private final WatchService watchService = FileSystems.getDefault().newWatchService();
  /**
   * Maps each key back to its directory, because a key's events name files only relative to that
   * directory.
   */
  private final Map<WatchKey, Path> watchingPathMap;
  private final Path dir;
  private final EventBus eventBus;


  public DirWatcherTask(Path dir, EventBus eventBus) throws IOException {
    this.dir = dir;
    this.eventBus = eventBus;
    this.watchingPathMap = FSUtils.watchTree(watchService, dir);
    LOGGER.info("Listening for changes in dir: " + dir.toAbsolutePath());
  }

  @Override
  public void run() {
    try {
      var dirs = new ArrayList<Path>();
      var yamls = new ArrayList<Path>();
      var csvs = new ArrayList<Path>();

      Map<WatchKey, Path> newWatchKeys = null;

      // Makes at most one non-blocking poll per watched directory: poll returns null when no key
      // is signalled, so a run handles only changes already queued and never waits.
      for (int i = 0; i < watchingPathMap.size(); i++) {
        try {

          var key = watchService.poll();
          if (key != null) {

            var directory = watchingPathMap.get(key);
            LOGGER.finest("Polling from: " + directory + ", key: " + key);

            List<WatchEvent<?>> events = key.pollEvents();
            for (WatchEvent<?> event : events) {
              // An overflow event names no file: the changes it stands for are lost.
              if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                continue;
              }
              var file = directory.resolve(Paths.get(event.context().toString()));
              LOGGER.finest("path event: " + event.kind() + ", file: " + file.getFileName());

              // Checked before this event's own path is recorded, so a file under a directory
              // already listed in this run, such as a/x.yaml after a new a, is left out.
              boolean isNotSubDirectory = dirs.stream()
                  .noneMatch(file::startsWith);

              // Modify events on a directory only report changes among its entries, so they are
              // not recorded as directory changes.
              if (Files.isDirectory(file) && event.kind() != StandardWatchEventKinds.ENTRY_MODIFY) {
                dirs.add(file);
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                  LOGGER.info("watching new dir: " + file.getFileName());
                  // New keys are gathered apart and merged after the loop, so the loop bound read
                  // from watchingPathMap stays fixed while polling.
                  if (newWatchKeys == null) {
                    newWatchKeys = FSUtils.watchTree(watchService, file);
                  } else {
                    newWatchKeys.putAll(FSUtils.watchTree(watchService, file));
                  }
                }
              } else if (FSUtils.isYamlFile(file) && isNotSubDirectory) {
                yamls.add(file);
              } else if (FSUtils.isCsvFile(file) && isNotSubDirectory) {
                csvs.add(file);
              }
            }

            // Resetting re-arms the key; without it the directory would deliver no further events.
            key.reset();
          }

        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, e.getMessage(), e);
          throw new RuntimeException(e);
        }
      }

      if (newWatchKeys != null) {
        watchingPathMap.putAll(newWatchKeys);
      }

      if (!dirs.isEmpty() || !yamls.isEmpty() || !csvs.isEmpty()) {
        try {
          LOGGER.info(
              String.format("dir %s was modified, files: %s", dir,
                  Stream.of(dirs, yamls, csvs)
                      .flatMap(list -> list.stream().map(Path::toString))
                      .collect(Collectors.joining(","))));
          eventBus.publish(new PathChangedEvent(dirs, yamls, csvs));
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, e.getMessage(), e);
          throw new RuntimeException(e);
        }
      }

    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      Sentry.captureException(e);
    }
  }

  public void close() throws IOException {
    watchService.close();
  }
}
