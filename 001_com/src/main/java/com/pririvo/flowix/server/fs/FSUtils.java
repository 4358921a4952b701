/*
 * Static file-system helpers: extension and existence checks, resolving a path against a base
 * directory, registering a directory tree with a WatchService, locating classpath resources, and
 * recursive copy and delete. Lambdas inside streams that do I/O are wrapped in Throwing.throwable.
 */
package com.pririvo.flowix.server.fs;

import com.pririvo.flowix.server.Throwing;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FSUtils {
    private static final Logger LOGGER = Logger.getLogger(FSUtils.class.getName());

    private FSUtils() {
    }

    public static boolean isExistingYamlFile(Path file) {
        return isExistingFile(file, ".yaml", ".yml");
    }

    public static boolean isExistingCsvFile(Path file) {
        return isExistingFile(file, ".csv");
    }

    /**
     * Matches on the lowercased path string, so "Data.YML" counts as YAML; a path that does not
     * exist still passes, since only directories are rejected.
     */
    private static boolean isFile(Path file, String... extensions) {
        if (Files.isDirectory(file)) {
            return false;
        }

        String lower = file.toString().toLowerCase(Locale.ROOT);
        return Arrays.stream(extensions).anyMatch(lower::endsWith);
    }

    public static boolean isYamlFile(Path file) {
        return isFile(file, ".yaml", ".yml");
    }

    public static boolean isCsvFile(Path file) {
        return isFile(file, ".csv");
    }

    private static boolean isExistingFile(Path file, String... extensions) {
        return isFile(file, extensions) && Files.exists(file);
    }

    /**
     * Tries file under parentDir first, then file as given (relative to the working directory),
     * and returns null when neither exists. An absolute file is returned unchanged by resolve, so
     * both checks test the same path.
     */
    public static Path resolve(Path parentDir, Path file) {
        Path fullPath = parentDir.resolve(file);
        return Files.exists(fullPath) ? fullPath :
                Files.exists(file) ? file : null;
    }

    public static Path getWorkingDir() {
        return new File(".").toPath();
    }

    /**
     * Registers dir and every directory below it for create, modify and delete events, and maps
     * each key back to its directory so an event's key tells where it happened. Directories
     * created later are not in the map until registered.
     */
    public static Map<WatchKey, Path> watchTree(WatchService watchService, Path dir) throws IOException {
        try (Stream<Path> walking = Files.walk(dir)) {
            return walking.filter(Files::isDirectory)
                    .map(d -> {
                                WatchKey key = Throwing.throwable(() -> d.register(watchService,
                                        StandardWatchEventKinds.ENTRY_MODIFY,
                                        StandardWatchEventKinds.ENTRY_CREATE,
                                        StandardWatchEventKinds.ENTRY_DELETE));
                                return new AbstractMap.SimpleEntry<>(key, d);
                            }
                    )
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue
                    ));
        }
    }

    public static Path getResource(String path) {
        try {
            // A missing resource makes requireNonNull throw a NullPointerException.
            return Paths.get(Objects.requireNonNull(FSUtils.class.getClassLoader().getResource(path)).toURI());
        } catch (URISyntaxException e) {
            LOGGER.severe(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Copies the children of source into target, which must already exist; a name already present
     * in target makes createDirectory or copy throw.
     */
    public static void copyDir(Path source, Path target) throws IOException {
        try (Stream<Path> root = Files.list(source)) {
            root.forEach(
                    Throwing.throwable(path -> {
                        Path targetPath = Paths.get(String.valueOf(target), path.getFileName().toString());
                        if (Files.isDirectory(path)) {
                            Files.createDirectory(targetPath);
                            copyDir(path, targetPath);
                        } else {
                            Files.copy(path, targetPath);
                        }
                    })
            );
        }
    }

    /**
     * Deletes depth first, since Files.delete refuses a directory that is not empty; with
     * removeSource false, dir itself is kept, left empty.
     */
    public static void removeDirContent(Path dir, boolean removeSource) throws IOException {
        try (Stream<Path> root = Files.list(dir)) {
            root.forEach(
                    Throwing.throwable(path -> {
                        if (Files.isDirectory(path)) {
                            removeDirContent(path, true);
                        } else {
                            Files.delete(path);
                        }
                    })
            );
        }
        if (removeSource) {
            Files.delete(dir);
        }
    }
}
