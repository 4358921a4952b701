/*
 * Produces date and time values for the DATE, TIME, TIMESTAMP, TIMETZ and TIMESTAMPTZ type ids,
 * held as Instant. getToken returns what fromValues yields and otherwise picks a random Instant
 * between the min and max options, each parsed with the options' format pattern. convert parses a
 * single string the same way. getTokenAsString formats the Instant back with that pattern. It uses
 * the system default zone for the zoneless types, and the offset of the first configured value, or
 * of min, for the offset types. Zoneless times and TIMETZ values are placed on today's date before
 * conversion.
 */
package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BiFunction;

import net.datafaker.Faker;

/**
 * Class to generate random time tokens, such as DATE,TIME,TIMESTAMP,TIMETZ,TIMESTAMPTZ.
 */
public final class TimeTokenGenerator extends BaseTokenGenerator<Instant> {

    /**
     * Supplies the random Instant between two bounds through timeAndDate().between.
     */
    private final Faker faker = new Faker();

    public TimeTokenGenerator(final Oid oid, final DataGenOptions options) {
        super(oid, options);
    }

    @Override
    Instant convert(final String value) throws NumberFormatException {
        // The pattern must describe the value's layout, or the parse below throws a
        // DateTimeParseException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(options.format());
        final Instant instant;
        switch (oid) {
            case DATE:
                instant = instantFromDate(value, formatter);
                break;
            case TIME:
                instant = instantFromTime(value, formatter);
                break;
            case TIMESTAMP:
                instant = instantFromDateTime(value, formatter);
                break;
            case TIMETZ:
                // A TIMETZ value has no date, so today's date is attached, and the resulting
                // Instant depends on the day of the call.
                instant = OffsetTime.parse(value, formatter).atDate(LocalDate.now()).toInstant();
                break;
            case TIMESTAMPTZ:
                instant = OffsetDateTime.parse(value, formatter).toInstant();
                break;
            default:
                throw new IllegalStateException("Unsupported oid");
        }
        return instant;
    }


    @Override
    public Instant getToken() {
        // The format is checked before any configured values are tried, so an empty pattern fails
        // even when fixed values exist.
        final var pattern = options.format();
        if (pattern.isEmpty()) {
            throw new IllegalStateException("Format is empty");
        }
        return fromValues().orElseGet(() -> {
            final Instant value;
            switch (oid) {
                case DATE:
                    value = getValue(this::instantFromDate);
                    break;
                case TIME:
                    value = getValue(this::instantFromTime);
                    break;
                case TIMESTAMP:
                    value = getValue(this::instantFromDateTime);
                    break;
                // Each bound keeps its own offset; for example, min 10:00+02:00 and max
                // 12:00+02:00 become 08:00Z and 10:00Z today.
                case TIMETZ: {
                    final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(pattern);
                    OffsetTime minOffset = OffsetTime.parse(options.min(), timeFormatter);
                    OffsetTime maxOffset = OffsetTime.parse(options.max(), timeFormatter);
                    final Instant minInstant = minOffset.atDate(LocalDate.now()).toInstant();
                    final Instant maxInstant = maxOffset.atDate(LocalDate.now()).toInstant();
                    value = faker.timeAndDate().between(minInstant, maxInstant);
                    break;
                }
                case TIMESTAMPTZ: {
                    final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                    final OffsetDateTime minOffset = OffsetDateTime.parse(options.min(), formatter);
                    final OffsetDateTime maxOffset = OffsetDateTime.parse(options.max(), formatter);
                    final Instant min = minOffset.toInstant();
                    final Instant max = maxOffset.toInstant();
                    value = faker.timeAndDate().between(min, max);
                    break;
                }
                default:
                    throw new IllegalStateException("Unsupported oid");
            }
            return value;
        });
    }

    @Override
    public String getTokenAsString() {
        final Instant value = getToken();
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(options.format());
        final String s;
        switch (oid) {
            case DATE:
            case TIME:
            case TIMESTAMP:
                // Zoneless types are formatted in the system default zone, the same zone the
                // instantFrom helpers parse in, so a parsed value prints back unchanged.
                s = formatter.format(value.atZone(ZoneId.systemDefault()));
                break;
            case TIMETZ: {
                // Moves the Instant to the configured offset before formatting; for example,
                // 08:00Z with offset +02:00 prints as 10:00+02:00.
                final OffsetTime offsetTime =
                    OffsetDateTime.ofInstant(value, ZoneId.systemDefault()).withOffsetSameInstant(getOffset(formatter))
                        .toOffsetTime();
                s = offsetTime.format(formatter);
                break;
            }
            case TIMESTAMPTZ:
                s = formatter.format(value.atOffset(getOffset(formatter)));
                break;
            default:
                throw new IllegalStateException("Unsupported oid");
        }
        return s;
    }

    // offset is taken from the first configured value, or from min when no values are given
    private ZoneOffset getOffset(final DateTimeFormatter formatter) {
        // Only the text before the first comma is used, and it must parse with this formatter into
        // a time with an offset.
        final String valueWithOffset = !options.values().isEmpty() ? options.values().split(",")[0] : options.min();
        return OffsetTime.parse(valueWithOffset, formatter).getOffset();
    }

    /**
     * Shared by the three zoneless types: both bounds go through the same parser and formatter,
     * and the result lies between them.
     */
    private Instant getValue(final BiFunction<String, DateTimeFormatter, Instant> instantParser) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(options.format());
        final Instant min = instantParser.apply(options.min(), formatter);
        final Instant max = instantParser.apply(options.max(), formatter);
        return faker.timeAndDate().between(min, max);
    }

    private Instant instantFromDate(final String s, final DateTimeFormatter formatter) {
        // The date becomes midnight in the system default zone.
        return LocalDate.parse(s, formatter).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
    }


    private Instant instantFromTime(final String s, final DateTimeFormatter formatter) {
        // The time is placed on today's date in the system default zone.
        return LocalTime.parse(s, formatter).atDate(LocalDate.now()).atZone(ZoneId.systemDefault()).toInstant();
    }

    private Instant instantFromDateTime(final String s, final DateTimeFormatter formatter) {
        // The date-time is read as being in the system default zone.
        return LocalDateTime.parse(s, formatter).atZone(ZoneId.systemDefault()).toInstant();
    }
}
