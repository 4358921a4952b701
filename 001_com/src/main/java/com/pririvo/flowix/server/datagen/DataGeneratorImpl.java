/*
 * Builds rows of string cells from an ordered map of mock fields to their generation options. For
 * each row, and each field in map order, it chooses a token generator from the field's Oid. A
 * range or array column with a values list gets a values extractor. Any other column gets a
 * type-specific generator, cached per field for one generateRows call and wrapped in an array or
 * range decorator when the oid calls for it. Each cell is the chosen generator's getTokenAsString.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.postgresql.Oid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Data generator for any amount of fields
 *
 */
@RequiredArgsConstructor
public final class DataGeneratorImpl implements DataGenerator {
    private final LinkedHashMap<MockField, DataGenOptions> schema;

    private final static Logger LOGGER = Logger.getLogger(DataGeneratorImpl.class.getName());

    @Override
    public List<List<String>> generateRows(int size) {
        LOGGER.info("Generation size: " + size);

        List<List<String>> result = new ArrayList<>(size);
        // The cache lives only for this call, so each chunk from DataGenService builds fresh
        // generators. Within a call, a field reuses one generator and its Random across all rows.
        Map<MockField, TokenGenerator> generatorMap = new HashMap<>(schema.size());

        for (int i = 0; i < size; i++) {
            List<String> row = new ArrayList<>(schema.size());
            schema.forEach((mockField, dataGenOptions) -> {
                LOGGER.finest(() -> "Generating column: %s, options: %s".formatted(mockField.name(), dataGenOptions));

                Oid oid = Oid.fromCode(mockField.oid());

                TokenGenerator generator;
                // These two branches bypass the cache and build a new extractor for every row.
                if (oid.isSimpleRange() && !dataGenOptions.values().isEmpty()) {
                    generator = new RangeValuesExtractor(dataGenOptions);
                } else if (oid.isArray() && !dataGenOptions.values().isEmpty()) {
                    generator = new ArrayValuesExtractor(dataGenOptions);
                } else {
                    generator = switch (oid) {
                        case CHAR, VARCHAR, BPCHAR ->
                                generatorMap.computeIfAbsent(mockField, mf -> new StringTokenGenerator(oid, dataGenOptions, mf.length()));
                        case TEXT ->
                                generatorMap.computeIfAbsent(mockField, mf -> new StringTokenGenerator(oid, dataGenOptions));
                        case INT2, INT4, INT8, INT2_ARRAY, INT4_ARRAY, INT8_ARRAY, INT4RANGE, INT8RANGE ->
                                generatorMap.computeIfAbsent(mockField, mf -> new NumberTokenGenerator(oid, dataGenOptions));
                        case FLOAT4, FLOAT8, FLOAT4_ARRAY, FLOAT8_ARRAY, NUMRANGE ->
                                generatorMap.computeIfAbsent(mockField, mf -> new FloatingNumTokenGenerator(oid, dataGenOptions));
                        case NUMERIC, NUMERIC_ARRAY ->
                                generatorMap.computeIfAbsent(mockField, mf -> new FloatingNumTokenGenerator(oid, dataGenOptions, mf.scale(), mf.precision()));
                        case DATE, TIME, TIMETZ, TIMESTAMP, TIMESTAMPTZ ->
                                generatorMap.computeIfAbsent(mockField, mf -> new TimeTokenGenerator(oid, dataGenOptions));
                        // The UUID and BOOL generators take no options, so values, min and max
                        // have no effect on those columns.
                        case UUID -> generatorMap.computeIfAbsent(mockField, mf -> new UUIDTokenGenerator());
                        case BOOL -> generatorMap.computeIfAbsent(mockField, mf -> new BoolTokenGenerator());
                        // Any other oid falls back to DefaultTokenGenerator, which yields a quoted
                        // entry from values or an empty string.
                        default -> generatorMap.computeIfAbsent(mockField, mf -> new DefaultTokenGenerator(oid, dataGenOptions));
                    };

                    // The cache holds the undecorated generator and the decorator is rebuilt each
                    // row. An INT4_ARRAY field without values therefore yields {n} from one shared
                    // NumberTokenGenerator.
                    if (oid.isArray()) {
                        generator = new ArrayDecorator<>(generator);
                    } else if (oid.isSimpleRange()) {
                        generator = new RangeDecorator<>(generator);
                    }
                }

                // ArrayDecorator formats the wrapped getToken with %s, so inside arrays a
                // BigDecimal appears in its toString form rather than its plain form.
                row.add(generator.getTokenAsString());
            });

            result.add(row);
            LOGGER.finest(() -> "Generated data: " + row);
        }

        return result;
    }

}
