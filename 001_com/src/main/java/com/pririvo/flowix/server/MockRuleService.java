/*
 * Keeps in memory every mock rule read from YAML files under one root directory, with the CSV rows
 * those files name. It answers lookups by query text or id, and appends recorded rules to YAML and
 * CSV files. Loading is driven by the event bus: a ClientReadyEvent triggers a full rescan, and a
 * PathChangedEvent triggers a partial reload of the listed directories, YAMLs and CSVs. Until the
 * first such event the list stays empty. Both loaders are synchronized and end by publishing
 * LoadedMockEvent.
 */
package com.pririvo.flowix.server;

import com.pririvo.flowix.server.data.CsvRow;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.data.MockRuleDTO;
import com.pririvo.flowix.server.data.MockState;
import com.pririvo.flowix.server.events.ClientReadyEvent;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.LoadedMockEvent;
import com.pririvo.flowix.server.events.MockErrorMessageEvent;
import com.pririvo.flowix.server.events.MockLoadEvent;
import com.pririvo.flowix.server.events.NotificationEvent;
import com.pririvo.flowix.server.events.PathChangedEvent;
import com.pririvo.flowix.server.events.TraceRecordEvent;
import com.pririvo.flowix.server.fs.AppMapper;
import com.pririvo.flowix.server.fs.CsvRowsParser;
import com.pririvo.flowix.server.fs.CsvRowsWriter;
import com.pririvo.flowix.server.fs.FSUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.error.MarkedYAMLException;

/**
 * Service to operate with uploaded mock rules
 */
public final class MockRuleService implements IMockRuleService {
    private static final Logger LOGGER = Logger.getLogger(MockRuleService.class.getName());
    private final Path mockRulePath;
    /**
     * Holds every loaded rule, disabled and corrupted ones included, and lookups filter by state.
     * As a copy-on-write list, a lookup iterates a snapshot while a reload removes and adds
     * entries. MockRule equality decides duplicates and replacements here.
     */
    private final List<MockRule> mockRules;
    private final AppMapper mapper;
    private final EventBus eventBus;

    /**
     * Creates the service; mock rules are loaded from the directory and kept in memory
     * when the client is ready and reloaded when paths change
     *
     * @param mockRulePath directory to find uploaded yaml mock rules
     * @param eventBus     communicator with client
     */
    public MockRuleService(Path mockRulePath, EventBus eventBus) {
        this.mockRulePath = mockRulePath;
        var yamlMapper = new YAMLMapper();
        // Empty YAML strings are read as null for object-typed DTO fields.
        yamlMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        // Long strings such as conditions are written on one line instead of being folded when
        // rules are serialized.
        yamlMapper.disable(YAMLGenerator.Feature.SPLIT_LINES);
        this.mapper = new AppMapper(yamlMapper);
        mockRules = new CopyOnWriteArrayList<>();
        this.eventBus = eventBus;
        eventBus.subscribe(ClientReadyEvent.class, Throwing.throwable(e -> loadMockRules()));
        eventBus.subscribe(PathChangedEvent.class, Throwing.throwable(e -> reloadMockRules(e.dirs(), e.yamls(), e.csvs())));

    }

    @Override
    public List<MockRule> getMockRules() {
        // Returns a new unmodifiable list of only the rules for which onFly() is true.
        return mockRules.stream().filter(MockRule::onFly).toList();
    }

    /**
     * Recursive loader: a YAML file yields its rules, a directory yields the union of its entries
     * at any depth, and anything else yields an empty set. Within one file, a repeated rule is
     * reported and the first one kept. Across a directory's entries, addAll silently keeps
     * whichever equal rule came first in Files.list order, which is unspecified. A YAML that fails
     * to parse contributes no rules, and its siblings still load.
     */
    private Set<MockRule> loadMockRulesFromPath(Path path) throws IOException {
        Set<MockRule> loaded = new HashSet<>();

        if (FSUtils.isExistingYamlFile(path)) {
            try {
                LOGGER.finest(() -> "file: " + path);
                List<MockRuleDTO> rawMockRules = mapper.parse(path, new TypeReference<List<MockRuleDTO>>() {
                });
                for (MockRuleDTO dto : rawMockRules) {
                    MockRule mockRule = dto.toMockRuleBuilder().sourceFile(path).build();
                    if (loaded.contains(mockRule)) {
                        eventBus.publish(new NotificationEvent(
                                "Duplicate mock IDs were found. One was loaded: " + mockRule.getId(),
                                true));
                    } else {
                        // CSV rows are read first, so validation runs on the rule with its rows
                        // filled in.
                        loadCsv(mockRule);

                        // A failing rule is kept but rebuilt as CORRUPTED with no rows, so lookups
                        // skip it and sendLoaded leaves it out. DISABLED rules are not validated
                        // here.
                        if (mockRule.getState() != MockState.DISABLED && isInvalid(mockRule)) {
                            mockRule = mockRule.toBuilder()
                                    .state(MockState.CORRUPTED)
                                    .rows(new ArrayList<>())
                                    .build();
                        }
                        // Published for each non-duplicate rule, corrupted ones included, before
                        // the caller adds it to mockRules.
                        eventBus.publish(new MockLoadEvent(mockRule));
                        loaded.add(mockRule);
                    }
                }
            } catch (JsonMappingException | MarkedYAMLException e) {
                String errorMsg = "Yaml file is incorrect " + path + "\n" + StringUtils.crop(e.getMessage(), 200);
                LOGGER.severe(errorMsg);
                eventBus.publish(new NotificationEvent(errorMsg, true));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        if (Files.isDirectory(path)) {
            try (Stream<Path> paths = Files.list(path)) {
                paths.forEach(Throwing.throwable(p -> {
                    loaded.addAll(loadMockRulesFromPath(p));
                }));
            }
        }

        return loaded;
    }

    /**
     * Resolves csvFile against the directory of the rule's YAML and replaces the rule's rows in
     * place, so getRows must return a mutable list. If the file is not found, a notification is
     * sent and the old rows stay. For rules already in mockRules, lookups see the change at once.
     */
    private void loadCsv(MockRule mockRule) {
        // load CSV file if it exists
        String csvFile = mockRule.getCsvFile();
        if (csvFile != null) {
            LOGGER.finest(() -> "csvFile: " + csvFile);
            var csvRowsParser = new CsvRowsParser();
            Path pathFound = FSUtils.resolve(
                    mockRule.getSourceFile().getParent(),
                    Path.of(csvFile));
            if (pathFound == null) {
                String errMsg = String.format("csvFile %s not found\n", csvFile);
                LOGGER.severe(errMsg);
                eventBus.publish(new NotificationEvent(errMsg, true));
                return;
            }
            List<CsvRow> rows = csvRowsParser.parse(pathFound);
            mockRule.getRows().clear();
            mockRule.getRows().addAll(rows);
        }
    }

    private boolean isInvalid(MockRule mockRule) throws JsonProcessingException {
        ValidationResult result = new MockRuleValidator().validate(mockRule);

        if (result.notAccepted()) {
            eventBus.publish(new MockErrorMessageEvent(mockRule.getId(), result.errors()));
            return true;
        }

        return false;
    }

    /**
     * Full rescan of the root directory. Files.createDirectory throws if the root's parent is
     * missing or if a regular file has the root's name. The list is cleared only after listing
     * succeeds, and is then refilled file by file, so a lookup during the rescan can see a partial
     * list.
     */
    private synchronized void loadMockRules() throws IOException {
        if (!Files.exists(mockRulePath) || !Files.isDirectory(mockRulePath)) {
            Files.createDirectory(mockRulePath);
        }

        try (Stream<Path> paths = Files.list(mockRulePath)) {
            mockRules.clear();
            paths.forEach(Throwing.throwable(path -> {
                // A rule whose id an earlier file already gave is left out, as within a directory.
                loadMockRulesFromPath(path).stream().filter(mr -> !mockRules.contains(mr)).forEach(mockRules::add);
            }));
            sendLoaded();
        }
    }

    /**
     * Order matters here. Rules of deleted YAMLs are removed before their directories are
     * rescanned. CSVs already read through a reloaded YAML are skipped. Equal old rules are
     * removed before new ones are added, so each rule is replaced; the old rules of a reloaded
     * YAML go too, so a rule taken out of its file is no longer loaded.
     */
    private synchronized void reloadMockRules(List<Path> dirs, List<Path> yamls, List<Path> csvs) throws IOException {
        printYamls("before reloading");

        // Collects the replacement rules from every source below; the HashSet keeps the first of
        // any equal rules.
        Set<MockRule> loaded = new HashSet<>();

        // newly created directories
        dirs.forEach(Throwing.throwable(path -> {
            loaded.addAll(loadMockRulesFromPath(path));
        }));

        // deleted yaml files
        yamls.stream()
                .filter(p -> !Files.exists(p))
                .peek(p -> mockRules.removeIf(mr -> mr.getSourceFile().equals(p)))
                .map(Path::getParent)
                .distinct()
                .forEach(Throwing.throwable(path -> {
                    // Runs once per distinct parent of a deleted YAML, after peek has removed that
                    // file's rules. The whole parent, subdirectories included, is rescanned, and
                    // the rules found replace the current equal ones.
                    loaded.addAll(loadMockRulesFromPath(path));
                }));

        // yaml files
        if (!yamls.isEmpty() || !csvs.isEmpty()) {
            // Also runs when only CSVs changed, because reloadYamlFiles then looks for YAML files
            // that name them.
            loaded.addAll(reloadYamlFiles(yamls, csvs));
        }

        // check if CSV was updated when yaml was reloaded
        List<Path> csvFilesAlreadyWasUpdated = loaded.stream()
                .filter(mr -> mr.getCsvFile() != null)
                .map(mr -> mr.getSourceFile().getParent().resolve(mr.getCsvFile()))
                .toList();

        // remove old mockRules
        mockRules.removeIf(mr -> loaded.contains(mr) || yamls.contains(mr.getSourceFile()));

        // add new mockRules
        mockRules.addAll(loaded);

        // csv files
        LOGGER.finest(() -> "already updated csv files: " + csvFilesAlreadyWasUpdated);
        // A CSV is skipped only if Path.equals matches it against the YAML directory resolved with
        // csvFile, as built above, so the reported path must have that same form.
        List<Path> csvFiles = csvs.stream()
                .filter(file -> FSUtils.isExistingCsvFile(file) && !csvFilesAlreadyWasUpdated.contains(file))
                .toList();
        LOGGER.finest(() -> "csv files for updating: " + csvFiles);
        reloadCsvFiles(csvFiles);
        LOGGER.finest(() -> "mockRules: " + mockRules.size());
        LOGGER.finest(() -> "mockRules after removeIF: " + mockRules.size());
        LOGGER.finest(() -> String.format("State: %s",
                mockRules.stream()
                        .map(mr -> mr.getId() + " : " + mr.getState())
                        .collect(Collectors.joining(" ,"))));
        // Sent after the CSV updates, so the reported states include rules revalidated there.
        sendLoaded();

        printYamls("after reloading");
    }

    /**
     * Picks rules whose csvFile text appears anywhere in a changed CSV's path. A rule naming
     * "rows.csv" matches "/m/a/rows.csv", "/m/b/rows.csv" or "/m/old_rows.csv". loadCsv then
     * rereads the file from the rule's own YAML directory, whichever path matched.
     */
    private void reloadCsvFiles(List<Path> csvFiles) throws IOException {
        if (csvFiles.isEmpty()) {
            return;
        }

        List<MockRule> mrWhereCsvWasUpdated = mockRules.stream()
                .filter(mr -> mr.getCsvFile() != null)
                .filter(mr -> csvFiles.stream()
                        .map(Path::toString)
                        .anyMatch(fName -> fName.contains(mr.getCsvFile())))
                .toList();

        LOGGER.finest(() -> "mockRules which contains updated csv files: " + mrWhereCsvWasUpdated);
        // These are the same objects held in mockRules, so lookups see the new rows and state
        // without a replace.
        for (MockRule mockRule : mrWhereCsvWasUpdated) {
            loadCsv(mockRule);
            // As at loading, DISABLED rules skip validation; a rule that passes again is ON_FLY.
            if (mockRule.getState() != MockState.DISABLED) {
                mockRule.setState(isInvalid(mockRule) ? MockState.CORRUPTED : MockState.ON_FLY);
            }
        }
    }

    /**
     * Returns fresh rules for every changed YAML. When the event touches no loaded rule's YAML, it
     * also returns rules from the YAML files beside the first changed CSV that mention a changed
     * CSV's file name.
     */
    private Set<MockRule> reloadYamlFiles(List<Path> yamlFiles, List<Path> csvFiles) throws IOException {
        Set<Path> yamlFilesForReloading = new HashSet<>();

        // Equals mockRules.size() only when no current rule came from one of yamlFiles, e.g. an
        // event with only CSV changes.
        long rulesFromUnchangedFiles = mockRules.stream()
                .filter(mr -> !yamlFiles.contains(mr.getSourceFile()))
                .count();
        Set<Path> yamlFilesWithCSVChanged = Collections.emptySet();
        if (!csvFiles.isEmpty() && rulesFromUnchangedFiles == mockRules.size()) {
            // Files.list is not recursive, and only the first CSV's directory is searched, so a
            // CSV elsewhere in the same event finds no YAML here.
            try (Stream<Path> currentDir = Files.list(csvFiles.get(0).getParent())) {
                yamlFilesWithCSVChanged = currentDir.filter(FSUtils::isExistingYamlFile).filter(
                                yaml -> csvFiles.stream().anyMatch(csv -> {
                                    try {
                                        // A plain text search: for "r.csv", any YAML whose text
                                        // contains that name is picked. A read failure is rethrown
                                        // unchecked and ends the reload.
                                        return Files.readString(yaml).contains(csv.getFileName().toString());
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                })
                        )
                        .collect(Collectors.toSet());
            }
        }
        yamlFilesForReloading.addAll(yamlFiles);
        yamlFilesForReloading.addAll(yamlFilesWithCSVChanged);
        Set<MockRule> newMocks = new HashSet<>();
        // Each file is loaded separately, so duplicates across files are not reported; the HashSet
        // keeps whichever was added first.
        for (Path yamlFile : yamlFilesForReloading) {
            newMocks.addAll(loadMockRulesFromPath(yamlFile));
        }

        return newMocks;
    }

    /**
     * Maps the id of every non-corrupted rule to onFly(). Collectors.toMap throws
     * IllegalStateException if two of these rules share an id.
     */
    private void sendLoaded() throws IOException {
        Map<UUID, Boolean> loaded = mockRules.stream()
                .filter(mr -> mr.getState() != MockState.CORRUPTED) // corrupted mocks are not reported as loaded
                .map(mock -> Map.entry(mock.getId(), mock.onFly()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        eventBus.publish(new LoadedMockEvent(loaded));
    }

    /**
     * Logs each rule's CSV values in column order, joining values with commas and rows with "|".
     * The supplier builds the text only when FINEST is enabled.
     */
    private void printRows(String tag) {
        if (!mockRules.isEmpty()) {
            LOGGER.finest(() -> String.format("%s: size=%d, %s", tag, mockRules.size(),
                    mockRules.stream()
                            .flatMap(mr -> mr.getRows() == null ? Stream.empty() : mr.getRows().stream())
                            .map(row -> row.getCsvColumns().stream().map(row::getValue)
                                    .collect(Collectors.joining(",")))
                            .collect(Collectors.joining("|"))));
        }
    }

    private void printYamls(String tag) {
        LOGGER.finest(() -> String.format("%s: \n%s", tag, mockRules.stream().map(MockRule::toString).collect(Collectors.joining(",\n"))));
    }

    /**
     * Writes the rule's rows, if any, to a new CSV beside the recording file, then appends the
     * rule as UTF-8 YAML to that file. For "rec.yaml", the names "rec.yaml_1.csv",
     * "rec.yaml_2.csv" and so on are tried until one does not exist. IO failures are only logged.
     */
    public void appendMockRuleToFile(Path recordingFile, MockRule mockRule) {
        printRows("appendMockRuleToFile data");
        try {
            // save rows to separate csv file if they exist
            List<CsvRow> rows = mockRule.getRows();
            if (rows != null && !rows.isEmpty()) {
                String csvFileName;
                Path csvFile;

                // increase csv file name until it doesn't exist
                int i = 0;
                do {
                    i++;
                    csvFileName = String.format("%s_%d.csv", recordingFile.getFileName(), i);
                    csvFile = recordingFile.getParent().resolve(csvFileName);
                } while (Files.exists(csvFile));

                // The bare file name is stored before toDTO runs, so the YAML entry points at the
                // CSV relative to its own directory, which is how loadCsv resolves it.
                mockRule.setCsvFile(csvFileName);
                new CsvRowsWriter().write(mockRule, csvFile);
            }

            try (FileWriter fileWriter = new FileWriter(recordingFile.toFile(), StandardCharsets.UTF_8, true)) {
                // The document marker is stripped so successive appends read back as one YAML list.
                String str = mapper.serialize(List.of(mockRule.toDTO())).replaceFirst("^---", "");
                fileWriter.append(str);
            }
            String condition = mockRule.getCondition();
            LOGGER.info(String.format("appending mock <%s> to file %s", StringUtils.crop(condition, 100),
                    recordingFile));
            // Reached only when both the CSV and the YAML writes succeeded.
            eventBus.publish(new TraceRecordEvent());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Case-insensitive substring match among onFly rules only: a condition "select * from users"
     * matches "SELECT * FROM users WHERE id = 1". When several rules match, a notification is sent
     * and the first in list order is returned.
     */
    @Override
    public Optional<MockRule> findByQuery(String query) {
        List<MockRule> foundList = mockRules.stream()
                .filter(mr -> mr.onFly() && query.toLowerCase().contains(mr.getCondition().toLowerCase()))
                .toList();

        if (foundList.size() > 1) {
            String message = String.format(
                    "Query '%s' matches more than one mock. The first match has been applied.",
                    StringUtils.crop(query, 25)
            );
            eventBus.publish(new NotificationEvent(message, false));
        } else if (foundList.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(foundList.get(0));
    }

    /**
     * Unlike findByQuery, this searches every rule, including disabled and corrupted ones.
     */
    @Override
    public Optional<MockRule> findById(UUID id) {
        return mockRules.stream()
                .filter(mr -> mr.getId().equals(id))
                .findFirst();
    }
}
