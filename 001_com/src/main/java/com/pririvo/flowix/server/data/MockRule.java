/*
 * Holds one mock rule: the query condition it answers, the status tag and columns of its reply, an
 * optional CSV row file, a delay spec and a state. Rules come from the Lombok builder, with a
 * random UUID as the default id; equals and hashCode use the id alone, and toDTO gives the JSON
 * form.
 */
package com.pririvo.flowix.server.data;

import com.pririvo.flowix.server.StringUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class MockRule implements Cloneable {

    private @Builder.Default UUID id = UUID.randomUUID();
    private String name;
    private String condition;
    private @Builder.Default String transactionState = "I";
    @Setter
    private @Builder.Default String status = "SELECT 0";
    private List<MockField> fields;
    private @Builder.Default List<CsvRow> rows = new ArrayList<>();
    @Setter
    private String csvFile;
    private @Builder.Default Path sourceFile = null;
    private String delay;
    @Setter
    private @Builder.Default MockState state = MockState.ON_FLY;

    /**
     * delay is either one whole number or a min-max pair; '100-300' gives 100 plus a random share
     * of 200, so from 100 up to below 300. Any other text gives 0.
     */
    public long getDelay() {
        if (delay == null) return 0L;
        if (delay.matches("\\d+")) {
            return Long.parseLong(delay);
        } else if (delay.matches("\\d+-\\d+")) {
            String[] minMax = delay.split("-");
            long min = Long.parseLong(minMax[0]);
            long max = Long.parseLong(minMax[1]);
            return min + (long) ((max - min) * Math.random());
        }
        return 0L;
    }

    public Path csvPath() {
        // Needs both sourceFile and csvFile to be set, and sourceFile defaults to null.
        Path folder = sourceFile.getParent();
        Path resolved = folder.resolve(csvFile);
        Path absoluteFolder = folder.toAbsolutePath().normalize();
        // Comparing normalized absolute paths rejects names such as '../x.csv' that climb out of
        // the rule's folder.
        if (!resolved.toAbsolutePath().normalize().startsWith(absoluteFolder)) {
            throw new IllegalArgumentException("CSV file must be located inside the rule folder: " + csvFile);
        }
        return resolved;
    }

    public boolean notEmptyResult() {
        // 'SELECT 0' matches the first pattern and 'INSERT 0 0' the second, so both count as
        // empty; 'SELECT 10' has no space before its 0 and counts as non-empty.
        return !status.matches(".+\\s0") && !status.matches(".+\\s\\d+\\s0");
    }

    public boolean isSelect() {
        return status.startsWith("SELECT");
    }

    public String getQueryType() {
        try {
            return this.status.substring(0, status.indexOf(" "));
        } catch (IndexOutOfBoundsException e) {
            return status;
        }
    }

    public boolean onFly() {
        return state == MockState.ON_FLY;
    }

    @Override
    public MockRule clone() throws CloneNotSupportedException {
        // The clone gets new list objects for fields and rows, but the elements in them are
        // shared.
        MockRule mockRule = (MockRule) super.clone();
        if (fields != null) {
            mockRule.fields = new ArrayList<>(fields);
        }
        if (rows != null) {
            mockRule.rows = new ArrayList<>(rows);
        }
        return mockRule;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        MockRule mockRule = (MockRule) o;
        return Objects.equals(id, mockRule.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("id={ %s }, name={ %s }, state={ %s }, csv={ %s }",
                id,
                Optional.ofNullable(name).orElse(StringUtils.crop(condition.replace("\n", "").trim(), 20)),
                state,
                csvFile
        );
    }

    public MockRuleDTO toDTO() {
        // CORRUPTED is also reported as enabled.
        return new MockRuleDTO(id, name, condition, transactionState, status, fields, csvFile, delay, state != MockState.DISABLED);
    }
}
