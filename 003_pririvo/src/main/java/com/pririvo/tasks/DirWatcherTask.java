/*
 * Polls a list of directory watch services, without blocking, and turns their pending events into
 * one PathChangedEvent on the event bus. Each event's path is resolved against the directory its
 * service reports on. The path is then sorted into directories, YAML files or CSV files.
 * Directories created since the last poll get their own watch services. Those services join the
 * shared list only after the loop, so the list is not changed while it is iterated. A run takes
 * only keys already signalled, so later changes are seen only when run is called again.
 */
package com.pririvo.tasks;

import com.pririvo.events.EventBus;
import com.pririvo.events.PathChangedEvent;
import com.pririvo.fs.ContextWatchService;
import com.pririvo.fs.FSUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DirWatcherTask implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(DirWatcherTask.class.getName());
    /**
     * Starts with the services built for dir and grows each time a created subdirectory is found;
     * each entry pairs a service with the directory its events are relative to.
     */
    private final List<ContextWatchService> watchServices;
    private final Path dir;
    private final EventBus eventBus;

    public DirWatcherTask(Path dir, EventBus eventBus) throws IOException {
        watchServices = FSUtils.getWatchServicesForPath(dir);
        this.dir = dir;
        this.eventBus = eventBus;
        LOGGER.info("Listening for changes in dir: " + dir.toAbsolutePath());
    }

    @Override
    public void run() {
        var dirs = new ArrayList<Path>();
        var yamls = new ArrayList<Path>();
        var csvs = new ArrayList<Path>();
        var newServices = new ArrayList<ContextWatchService>();
        for (ContextWatchService contextWatchService : watchServices) {
            WatchService watchService = contextWatchService.watchService();
            try {
                WatchKey key;
                // poll() returns null at once when nothing is signalled, so a quiet service is
                // skipped instead of stalling the whole run.
                if ((key = watchService.poll()) != null) {
                    LOGGER.finest("Polling from: " + contextWatchService.context() + ", key: " + key);
                    var events = key.pollEvents();
                    for (WatchEvent<?> event : events) {
                        // An overflow event has no context: the changes it stands for are lost.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        // Event contexts are relative names. For example, a context of a/b with an
                        // event name of x.yaml gives a/b/x.yaml.
                        Path file = contextWatchService.context().resolve(
                                Paths.get(event.context()
                                        .toString())
                        );
                        LOGGER.finest("path event: " + event.kind() + ", file: " + file.getFileName());
                        // Checked before this event's own path can be added. A file under a
                        // directory already collected in this run is dropped, since the directory
                        // entry covers it.
                        boolean isNotSubDirectory = dirs.stream()
                                .noneMatch(file::startsWith);
                        // Modify events on a directory are skipped. A deleted directory no longer
                        // tests as a directory, so it falls through to the file checks and is kept
                        // only if it has a YAML or CSV name.
                        if(Files.isDirectory(file) && event.kind() != StandardWatchEventKinds.ENTRY_MODIFY) {
                            dirs.add(file);
                            if(event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                LOGGER.info("watching new dir: " + file.getFileName());
                                // Only newly created directories get watch services; the new
                                // services are polled from the next run on.
                                newServices.addAll(FSUtils.getWatchServicesForPath(file));
                            }
                        } else if(FSUtils.isYamlFile(file) && isNotSubDirectory) {
                            yamls.add(file);
                        } else if(FSUtils.isCsvFile(file) && isNotSubDirectory) {
                            csvs.add(file);
                        }
                    }

                    // Without reset the key is not signalled again, and this service would report
                    // nothing further.
                    key.reset();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Ends the run with nothing published, even for events already taken from earlier
                // keys.
                throw new RuntimeException(e);
            }
        }

        // add new watch services to list
        watchServices.addAll(newServices);

        // if at least 1 change was collected
        if (!(dirs.isEmpty() && yamls.isEmpty() && csvs.isEmpty())) {
            try {
                LOGGER.info(String.format(
                        "dir %s was modified, files: %s",
                        dir,
                        Stream.of(dirs, yamls, csvs)
                                .flatMap(list -> list.stream().map(Path::toString))
                                .collect(Collectors.joining(","))));
                // One event carries all three lists, any of which may be empty as long as one is
                // not.
                eventBus.publish(new PathChangedEvent(dirs, yamls, csvs));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e, e::getMessage);
                throw new RuntimeException(e);
            }
        }
    }
}
