/*
 * Subscribes to DataGenEvent on construction and turns each event's YAML metadata file into CSV
 * rows for a mock. generateToCSVFile reads a DataGenRequest and looks up the mock. It pairs each
 * mock field with the options whose columnName matches the field name, and publishes one
 * DataGenOptionsEvent per field. It then hands the ordered schema to DataGeneratorImpl and writes
 * the rows through CsvDataWriter. Large requests are generated in chunks on one worker thread
 * while the calling thread writes finished chunks in order. Every run ends in a NotificationEvent,
 * and on failure the writer is discarded instead of closed.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.MockRuleService;
import com.pririvo.flowix.server.Throwing;
import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.events.DataGenEvent;
import com.pririvo.flowix.server.events.DataGenOptionsEvent;
import com.pririvo.flowix.server.events.EventBus;
import com.pririvo.flowix.server.events.NotificationEvent;
import com.pririvo.flowix.server.fs.CsvDataWriter;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The data generation service that generates data from the YAML metadata file.
 * The data is saved to the CSV data file of the mock referenced in the metadata file.
 *
 */
public final class DataGenService {

    private final MockRuleService mockRuleService;
    private final EventBus eventBus;
    private static final Logger LOGGER = Logger.getLogger(DataGenService.class.getName());

    /**
     * Row count above which generation is split into 500-row chunks; requests of 1000 rows or
     * fewer go through a single generateRows call.
     */
    private static final int THRESHOLD = 1000;

    /**
     * Constructor
     *
     * @param mockRuleService MockRuleService for provided mock by id
     * @param eventBus eventBus
     */
    public DataGenService(MockRuleService mockRuleService, EventBus eventBus) {
        this.mockRuleService = mockRuleService;
        this.eventBus = eventBus;

        // The constructor registers the handler, so each constructed service handles every
        // published DataGenEvent by reading that event's file.
        eventBus.subscribe(DataGenEvent.class,
                Throwing.throwable(
                        event -> generateToCSVFile(event.file())
                )
        );
    }

    /**
     * Method for generating data to CSV
     *
     * @param metadataFile metadata for generation
     */
    public void generateToCSVFile(File metadataFile) {
        CsvDataWriter writer = null;
        ExecutorService executorService = null;
        try {
            YAMLMapper mapper = new YAMLMapper();
            mapper.disable(YAMLGenerator.Feature.SPLIT_LINES);

            DataGenRequest dataGenRequest = mapper.readValue(metadataFile, DataGenRequest.class);
            UUID mockId = dataGenRequest.mockId();

            // A missing mock is notified here, and the thrown exception then reaches the catch
            // below, which logs it and publishes its message as an error too.
            MockRule mock = mockRuleService.findById(mockId).orElseThrow(() -> {
                final String errMsg = String.format("Generation error. Mock %s not found", mockId);
                eventBus.publish(new NotificationEvent(errMsg, true));
                return new IllegalStateException(errMsg);
            });

            // it doesn't allow duplicates keys
            Map<String, DataGenOptions> optionsMap = dataGenRequest.options()
                    .stream()
                    .collect(Collectors.toMap(DataGenOptions::columnName, opt -> opt));

            // LinkedHashMap keeps the field order
            LinkedHashMap<MockField, DataGenOptions> schema =
                    mock.getFields().stream()
                            .collect(Collectors.toMap(mf -> mf,
                                    mf -> optionsMap.get(mf.name()),
                                    (a,b) -> a,
                                    LinkedHashMap::new));

            // sending stat
            schema.forEach((field, options) -> eventBus.publish(
                    new DataGenOptionsEvent(DataGenOptionsStat.fromOptions(field.oid(), options))
            ));

            DataGenerator generator = new DataGeneratorImpl(
                    schema
            );

            // From here until it is set to null after close, any exception leaves writer non-null,
            // so the finally block discards the file.
            writer = new CsvDataWriter(mock.getFields(), mock.csvPath());
            if (dataGenRequest.rowsCount() > THRESHOLD) {
                int chunk = 500;
                // With one worker thread the chunks are generated one after another in submission
                // order, overlapping with the writing done on the calling thread. Only this one
                // thread uses the shared generator.
                executorService = Executors.newFixedThreadPool(1);

                ArrayList<CompletableFuture<List<List<String>>>> tasks = new ArrayList<>();
                int i = 0;
                // For example, 2300 rows give chunk sizes 500, 500, 500, 500 and 300.
                while (i < dataGenRequest.rowsCount()) {
                    // the last chunk only generates the remaining rows
                    int size = Math.min(chunk, dataGenRequest.rowsCount() - i);
                    CompletableFuture<List<List<String>>> future = CompletableFuture.supplyAsync(
                            () -> generator.generateRows(size),
                            executorService
                    );
                    tasks.add(future);

                    i += chunk;
                }

                // Futures are drained in list order, so rows are written in generation order. get
                // blocks until that chunk is ready and rethrows a chunk failure as
                // ExecutionException, which the outer catch handles.
                Iterator<CompletableFuture<List<List<String>>>> iterator = tasks.iterator();
                while (iterator.hasNext()) {
                    iterator.next()
                            .get()
                            .forEach(Throwing.throwable(writer::writeRow));
                    // Removing each written chunk drops the last reference to its future, so its
                    // rows can be collected before later chunks are drained.
                    iterator.remove();
                }

                // All futures have completed by this point, so this only stops the idle worker.
                // The later call in finally has no further effect.
                executorService.shutdownNow();

            } else {
                List<List<String>> generated = generator.generateRows(dataGenRequest.rowsCount());
                generated.forEach(Throwing.throwable(writer::writeRow));
            }

            // Closing and then nulling the writer marks success, so the finally block leaves the
            // completed file in place.
            writer.close();
            writer = null;

            final String msg = "Generated data was saved to the file: " + mock.getCsvFile();
            LOGGER.info(msg);
            eventBus.publish(new NotificationEvent(msg, false));

        } catch (Exception e) {
            // Any failure is logged and published as an error notification instead of being
            // rethrown to the event bus: a missing mock, unreadable YAML or a failed chunk.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            eventBus.publish(new NotificationEvent(e.getMessage(), true));
        } finally {
            // After a failure the worker is stopped and the unfinished file dropped.
            if (executorService != null) {
                executorService.shutdownNow();
            }
            if (writer != null) {
                Throwing.throwable(writer::discard).run();
            }
        }
    }
}
