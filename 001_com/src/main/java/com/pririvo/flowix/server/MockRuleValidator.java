/*
 * Checks a mock rule's CSV settings for consistency and returns either the shared ACCEPTED result
 * or a result holding each distinct error message. It reads the rule's CSV file name, declared
 * fields and parsed rows. It then compares the field names with the columns of the first row, in
 * both directions.
 */
package com.pririvo.flowix.server;

import com.pririvo.flowix.server.data.CsvRow;
import com.pririvo.flowix.server.data.MockField;
import com.pririvo.flowix.server.data.MockRule;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public final class MockRuleValidator implements Validator<MockRule> {
    private static final Logger LOGGER = Logger.getLogger(MockRuleValidator.class.getName());

    @Override
    public ValidationResult validate(final MockRule rule) {
        final String csv = rule.getCsvFile();
        final List<MockField> fields = rule.getFields();
        final List<CsvRow> rows = rule.getRows();

        final var notValid = new HashSet<String>();

        // A CSV file name with no declared fields is an error whatever the rule's status.
        if (csv != null && (fields == null || fields.isEmpty())) {
            notValid.add("CSV file exists but fields are undefined. ");
        }

        // This is the same text as the select check below, and the HashSet keeps it once, so a
        // select rule that needs a non-empty result and has fields but no rows reports it a single
        // time.
        if (rule.notEmptyResult() && rule.isSelect() && (rows == null || rows.isEmpty())) {
            notValid.add("CSV rows not found. ");
        }

        if (fields == null || fields.isEmpty()) {
            if (rule.isSelect()) {
                notValid.add("Fields are empty, but the current status requires them. ");
            }
        } else if (rows == null || rows.isEmpty()) {
            if (rule.isSelect() && rule.notEmptyResult()) {
                notValid.add("CSV rows not found. ");
            }
        } else {
            // Only the first row's columns are compared. Example: fields [id, name] against
            // columns [id, email] give "Field 'name' not found" and "Column 'email' ... not found
            // among fields".
            final var fieldNames = fields.stream().map(MockField::name).toList();
            final var firstRow = rows.get(0);

            for (final var fieldName : fieldNames) {
                if (!firstRow.getCsvColumns().contains(fieldName)) {
                    notValid.add(String.format("Field '%s' not found in file '%s'. ", fieldName, csv));
                }
            }

            for (final var csvColumn : firstRow.getCsvColumns()) {
                if (!fieldNames.contains(csvColumn)) {
                    notValid.add(String.format("Column '%s' in file '%s' not found among fields. ", csvColumn, csv));
                }
            }
        }

        // The messages come out of a HashSet in no fixed order, and the log joins them with
        // nothing between, so each message carries its own trailing space.
        if (notValid.isEmpty()) {
            return ValidationResult.ACCEPTED;
        } else {
            LOGGER.warning("Validation failed: " + String.join("", notValid));
            return new ValidationResult(notValid);
        }
    }
}
