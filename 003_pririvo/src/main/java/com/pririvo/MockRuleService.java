/*
 * Holds the in-memory set of mock rules read from YAML files (each rule optionally carrying rows
 * from a CSV file) under a root directory, and keeps it current as event-bus messages arrive. A
 * client-ready event triggers a full load, a path-changed event triggers a partial reload of the
 * changed directories, YAML and CSV files, and include/exclude events toggle rules by id. Each
 * rule is validated after reading; failing ids go into a shared corrupted list, which sendLoaded
 * uses to leave them out of the published LoadedMockEvent and then clears.
 */
package com.pririvo;

import com.pririvo.data.CsvRow;
import com.pririvo.data.MockRule;
import com.pririvo.events.ClientReadyEvent;
import com.pririvo.events.EventBus;
import com.pririvo.events.ExcludeMocksEvent;
import com.pririvo.events.IncludeMocksEvent;
import com.pririvo.events.LoadedMockEvent;
import com.pririvo.events.MockErrorMessageEvent;
import com.pririvo.events.NotificationEvent;
import com.pririvo.events.PathChangedEvent;
import com.pririvo.fs.CsvRowsParser;
import com.pririvo.fs.CsvRowsWriter;
import com.pririvo.fs.FSUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MockRuleService implements IMockRuleService {

    private static final Logger LOGGER = Logger.getLogger(MockRuleService.class.getName());

    private final Path mockRulePath;
    /**
     * Copy-on-write list: each iteration sees a snapshot, so handlers replacing rules on event-bus
     * threads and lookups iterating at the same time do not raise ConcurrentModificationException.
     */
    private final List<MockRule> mockRules;
    /**
     * Ids of rules that failed validation since the last sendLoaded; filled while loading and
     * reloading CSV data, read by the reload cleanup and by sendLoaded, which clears it.
     */
    private final List<UUID> corruptedList;
    private final YAMLMapper mapper;
    private final EventBus eventBus;

    public MockRuleService(Path mockRulePath, EventBus eventBus) {
        this.mockRulePath = mockRulePath;

        mapper = new YAMLMapper();
        // Empty YAML strings become null objects, and a null or missing creator property makes
        // reading fail with an exception that loadMockRulesFromPath catches and logs per file.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        mapper.enable(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES);
        // Keeps long strings such as conditions on one YAML line when rules are written.
        mapper.disable(YAMLGenerator.Feature.SPLIT_LINES);
        mockRules = new CopyOnWriteArrayList<>();
        corruptedList = new CopyOnWriteArrayList<>();
        this.eventBus = eventBus;
        eventBus.subscribe(ClientReadyEvent.class, Throwing.throwable(e -> loadMockRules()));
        eventBus.subscribe(PathChangedEvent.class, Throwing.throwable(e -> reloadMockRules(e.dirs(), e.yamls(), e.csvs())));
        eventBus.subscribe(IncludeMocksEvent.class, Throwing.throwable(e -> enableMocks(e.ids())));
        // Excluding only flips flags and publishes nothing, while including goes through
        // enableMocks, which also publishes a LoadedMockEvent.
        eventBus.subscribe(ExcludeMocksEvent.class, e -> switchMocks(e.ids(), false));
    }

    @Override
    public List<MockRule> getMockRules() {
        return mockRules.stream().filter(MockRule::isEnabled).toList();
    }

    private void enableMocks(List<UUID> ids) throws IOException {
        switchMocks(ids, true);
        sendLoaded();
    }

    /**
     * Sets the flag in place on each rule whose id is in ids; ids with no matching rule are
     * ignored.
     */
    private void switchMocks(List<UUID> ids, boolean enabled) {
        mockRules.forEach(mr -> {
            if (ids.contains(mr.getId())) {
                mr.setEnabled(enabled);
                LOGGER.info(String.format("Mock %s switched, enabled = %s", mr.getId(), enabled));
            }
        });
    }

    /**
     * Recursive loader: a YAML file is read as a list of rules, a directory is descended entry by
     * entry, and any other path yields an empty list. Each rule gets its source file and CSV rows
     * before validation; only rules that pass are returned, the rest are recorded in
     * corruptedList.
     */
    private List<MockRule> loadMockRulesFromPath(Path path) throws IOException {
        List<MockRule> loaded = new ArrayList<>();
        if (FSUtils.isExistingYamlFile(path)) {
            try {
                LOGGER.finest(() -> "file: " + path);
                JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, MockRule.class);
                List<MockRule> rawMockRules = mapper.readValue(path.toFile(), type);
                for (MockRule mockRule : rawMockRules) {
                    mockRule.setSourceFile(path);
                    loadCsv(mockRule);
                    if (validate(mockRule)) {
                        loaded.add(mockRule);
                    } else {
                        corruptedList.add(mockRule.getId());
                    }
                }
                LOGGER.fine(() -> "Loaded mock data from path: " + path);
            } catch (MismatchedInputException e) {
                LOGGER.severe("Yaml file is incorrect " + path);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if (Files.isDirectory(path)) {
            try (Stream<Path> paths = Files.list(path)) {
                paths.forEach(Throwing.throwable(p -> loaded.addAll(loadMockRulesFromPath(p))));
            }
        }
        return loaded;
    }

    /**
     * Fills the rule's rows from its CSV file, looked up against the directory of the YAML file it
     * came from: for a rule from mocks/a/r.yaml with csvFile d.csv the lookup uses mocks/a and
     * d.csv. If nothing is found the error is logged and rows already set stay as they were.
     */
    private void loadCsv(MockRule mockRule) {
        String csvFile = mockRule.getCsvFile();
        if (csvFile != null) {
            LOGGER.finest(() -> "csvFile: " + csvFile);
            CsvRowsParser csvRowsParser = new CsvRowsParser();
            Path pathFound = FSUtils.resolve(mockRule.getSourceFile().getParent(), Path.of(csvFile));
            if (pathFound == null) {
                LOGGER.severe(String.format("csvFile %s not found\n", csvFile));
                return;
            }
            List<CsvRow> rows = csvRowsParser.parse(pathFound);
            mockRule.setRows(rows);
        }
    }

    /**
     * On rejection publishes a MockErrorMessageEvent with the rule id and errors; callers mark the
     * id corrupted when this returns false.
     */
    private boolean validate(MockRule mockRule) throws JsonProcessingException {
        ValidationResult result = new MockRuleValidator().validate(mockRule);
        if (result.notAccepted()) {
            eventBus.publish(new MockErrorMessageEvent(mockRule.getId(), result.errors()));
            return false;
        }
        return true;
    }

    @Override
    public void loadMockRules() throws IOException {
        if (!Files.exists(mockRulePath) || !Files.isDirectory(mockRulePath)) {
            Files.createDirectory(mockRulePath);
        }
        try (Stream<Path> paths = Files.list(mockRulePath)) {
            mockRules.clear();
            paths.forEach(Throwing.throwable(path -> mockRules.addAll(loadMockRulesFromPath(path))));
            sendLoaded();
        }
    }

    /**
     * Applies changes in order: changed directories are reloaded, deleted YAML files are dropped
     * and their parent directories reloaded, changed YAML files are reread, then CSV files not yet
     * read are reparsed; each stage replaces existing rules by id before the result is published.
     */
    public void reloadMockRules(List<Path> dirs, List<Path> yamls, List<Path> csvs) throws IOException {
        printRows("before dirs");
        dirs.forEach(Throwing.throwable(path -> {
            List<MockRule> loaded = loadMockRulesFromPath(path);
            mockRules.removeIf(mr -> loaded.stream().anyMatch(sub -> sub.getId().equals(mr.getId())));
            mockRules.addAll(loaded);
        }));

        printRows("after dirs");
        // For a deleted YAML file, its rules are dropped and its parent directory is loaded again;
        // the reloaded rules replace the old ones by id.
        yamls
            .stream()
            .filter(p -> !Files.exists(p))
            .peek(p -> mockRules.removeIf(mr -> mr.getSourceFile().equals(p)))
            .map(Path::getParent)
            .distinct()
            .forEach(Throwing.throwable(path -> {
                List<MockRule> reloaded = loadMockRulesFromPath(path);
                mockRules.removeIf(mr -> reloaded.stream().anyMatch(sub -> sub.getId().equals(mr.getId())));
                mockRules.addAll(reloaded);
            }));

        Set<MockRule> loaded = reloadYamlFiles(yamls, csvs);
        mockRules.removeIf(mr -> loaded.stream().anyMatch(sub -> sub.getId().equals(mr.getId())));
        mockRules.addAll(loaded);
        printRows("after reloadYamlFiles");

        // CSV files already read along with a changed YAML file are skipped below, so they are
        // not parsed twice; the unchanged rules in loaded were not read again, so their CSV files
        // are not skipped. The match is by Path equality against the entries in csvs.
        List<Path> csvFilesAlreadyWasUpdated = loaded
            .stream()
            .filter(mr -> mr.getCsvFile() != null && yamls.contains(mr.getSourceFile()))
            .map(mr -> mr.getSourceFile().getParent().resolve(mr.getCsvFile()))
            .toList();
        LOGGER.finest(() -> "already updated csv files: " + csvFilesAlreadyWasUpdated);

        List<Path> csvFiles = csvs
            .stream()
            .filter(file -> FSUtils.isExistingCsvFile(file) && !csvFilesAlreadyWasUpdated.contains(file))
            .toList();
        LOGGER.finest(() -> "csv files for updating: " + csvFiles);

        reloadCsvFiles(csvFiles);
        LOGGER.finest(() -> "mockRules: " + mockRules.size());
        // A new version that fails validation never enters mockRules, so this removal is what
        // drops the older copy with the same id.
        mockRules.removeIf(mr -> corruptedList.contains(mr.getId()));
        LOGGER.finest(() -> "mockRules after removeIF: " + mockRules.size());
        sendLoaded();
    }

    /**
     * Reparses rows for rules whose csvFile name occurs in a changed path string, e.g. csvFile
     * users.csv matches /mocks/a/users.csv; each is revalidated and failing ids are marked
     * corrupted.
     */
    private void reloadCsvFiles(List<Path> csvFiles) throws IOException {
        if (csvFiles.isEmpty()) {
            return;
        }
        List<MockRule> mrWhereCsvWasUpdated = mockRules
            .stream()
            .filter(mr -> mr.getCsvFile() != null)
            .filter(mr -> csvFiles.stream().map(Path::toString).anyMatch(fName -> fName.contains(mr.getCsvFile())))
            .toList();
        LOGGER.finest(() -> "mockRules which contains updated csv files: " + mrWhereCsvWasUpdated);

        for (MockRule mockRule : mrWhereCsvWasUpdated) {
            loadCsv(mockRule);
            if (!validate(mockRule)) {
                corruptedList.add(mockRule.getId());
            }
        }
    }

    /**
     * Returns the rules reread from the given YAML files together with all current rules from
     * other files. When no current rule comes from a changed YAML file and some CSV files changed,
     * it lists the directory of the first changed CSV and also rereads each YAML file there whose
     * text contains a changed CSV's file name; for csvs [mocks/a/d.csv], a mocks/a/r.yaml
     * mentioning d.csv is reread.
     */
    private Set<MockRule> reloadYamlFiles(List<Path> yamlFiles, List<Path> csvFiles) throws IOException {
        Set<Path> yamlFilesForReloading = new HashSet<>();
        List<MockRule> rulesFromUnchangedFiles = mockRules.stream().filter(mr -> !yamlFiles.contains(mr.getSourceFile())).toList();
        Set<Path> yamlFilesWithCSVChanged = Collections.emptySet();
        if (rulesFromUnchangedFiles.size() == mockRules.size() && !csvFiles.isEmpty()) {
            try (Stream<Path> fileStream = Files.list(csvFiles.get(0).getParent())) {
                yamlFilesWithCSVChanged = fileStream
                    .filter(FSUtils::isExistingYamlFile)
                    .filter(yaml -> csvFiles.stream().anyMatch(csv -> {
                        try {
                            return Files.readString(yaml).contains(csv.getFileName().toString());
                        } catch (IOException e) {
                            // Stream lambdas cannot throw IOException, so read errors leave this
                            // method unchecked.
                            throw new RuntimeException(e);
                        }
                    }))
                    .collect(Collectors.toSet());
            }
        }
        yamlFilesForReloading.addAll(yamlFiles);
        yamlFilesForReloading.addAll(yamlFilesWithCSVChanged);
        Set<MockRule> newMocks = new HashSet<>();
        for (Path yamlFile : yamlFilesForReloading) {
            newMocks.addAll(loadMockRulesFromPath(yamlFile));
        }
        newMocks.addAll(rulesFromUnchangedFiles);

        return newMocks;
    }

    /**
     * Publishes the ids of rules not marked corrupted, then clears the marks, so a failure affects
     * only the next publication.
     */
    private void sendLoaded() throws IOException {
        LOGGER.finest(() -> "updated corrupted list: " + corruptedList);
        List<UUID> loaded = mockRules.stream().map(MockRule::getId).filter(id -> !corruptedList.contains(id)).toList();
        eventBus.publish(new LoadedMockEvent(loaded));
        corruptedList.clear();
    }

    /**
     * Logs through a supplier, so the row dump (values joined by commas, rows by "|") is built
     * only when FINEST is enabled.
     */
    private void printRows(String tag) {
        if (!mockRules.isEmpty()) {
            LOGGER.finest(() -> String.format("%s: size=%d, %s",
                tag,
                mockRules.size(),
                mockRules
                    .stream()
                    .flatMap(mr -> mr.getRows() == null ? Stream.empty() : mr.getRows().stream())
                    .map(row -> row.getCsvColumns().stream().map(row::getValue).collect(Collectors.joining(",")))
                    .collect(Collectors.joining("|"))));
        }
    }

    /**
     * Appends a recorded rule to a YAML file, skipping conditions that start with "set " in any
     * case. Rows, if any, go to a new CSV beside it named with the first free counter, e.g.
     * rec.yaml_1.csv, then rec.yaml_2.csv, and csvFile is set before serializing so the entry
     * refers to it. I/O errors are logged, not rethrown.
     */
    public void appendMockRuleToFile(Path recordingFile, MockRule mockRule) {
        if (mockRule.getCondition().toLowerCase().startsWith("set ")) {
            LOGGER.finest("SET was ignored");
            return;
        }
        printRows("appendMockRuleToFile data");
        try {
            List<CsvRow> rows = mockRule.getRows();
            if (rows != null && !rows.isEmpty()) {
                String csvFileName;
                int i = 0;
                Path csvFile;
                do {
                    i++;
                    csvFileName = String.format("%s_%d.csv", recordingFile.getFileName(), i);
                    csvFile = recordingFile.getParent().resolve(csvFileName);
                } while (Files.exists(csvFile));
                mockRule.setCsvFile(csvFileName);
                new CsvRowsWriter().write(mockRule, csvFile);
            }
            try (FileWriter fileWriter = new FileWriter(recordingFile.toFile(), StandardCharsets.UTF_8, true)) {
                // Serializing a one-element list and stripping the leading document marker lets
                // each append continue the same YAML sequence instead of starting a new document.
                String str = mapper.writeValueAsString(List.of(mockRule)).replaceFirst("^---", "");
                fileWriter.append(str);
            }
            LOGGER.info(String.format("appending mock <%s> to file %s", StringUtils.crop(mockRule.getCondition(), 100), recordingFile));
        } catch (IOException e) {
            LOGGER.severe(e.getMessage());
        }
    }

    @Override
    public Optional<MockRule> findMockRule(String query) {
        List<MockRule> foundList = mockRules
                .stream()
                .filter(mr -> mr.isEnabled() && query.toLowerCase().contains(mr.getCondition().toLowerCase())).toList();
        if (foundList.size() > 1) {
            String message = String.format("Query '%s' matches more than one mock. " +
                    "The first match has been applied.", StringUtils.crop(query, 25));
            eventBus.publish(new NotificationEvent(message, false));
        } else if (foundList.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(foundList.get(0));
    }

}
