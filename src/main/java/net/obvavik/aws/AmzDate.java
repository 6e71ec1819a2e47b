package net.obvavik.aws;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import static java.util.Objects.requireNonNull;

/**
 * Represents a date and time in the Amazon ISO 8601 format with UTC timezone.
 */
public final class AmzDate {

    /**
     * Parses and prints the basic form, e.g. 2024-03-05 07:08:09 UTC becomes 20240305T070809Z; the
     * trailing Z is a literal, so no offset is read or applied.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    /**
     * Gives the eight-digit day used in the credential scope and signing key, e.g. 20240305.
     */
    private static final DateTimeFormatter DATE_ONLY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final LocalDateTime dateTime;

    private AmzDate(LocalDateTime dateTime) {
        // The value is always held as a UTC wall-clock time; the factory methods convert before
        // reaching here.
        this.dateTime = requireNonNull(dateTime);
    }

    /**
     * Represents the current date and time.
     */
    public AmzDate() {
        // Takes the clock in UTC so the stored local time needs no later conversion.
        this(LocalDateTime.now(ZoneOffset.UTC));
    }

    /**
     * @param dateTime The date and time as a LocalDateTime.
     * @return A new AmzDate.
     */
    public static AmzDate of(LocalDateTime dateTime) {
        // The given time is taken as UTC as it stands; no zone shift is applied.
        return new AmzDate(dateTime);
    }

    /**
     * @param dateTime The date and time as an OffsetDateTime.
     * @return A new AmzDate.
     */
    public static AmzDate of(OffsetDateTime dateTime) {
        // convert to UTC
        return new AmzDate(dateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    /**
     * @param dateTime The date and time as a ZonedDateTime.
     * @return A new AmzDate.
     */
    public static AmzDate of(ZonedDateTime dateTime) {
        // convert to UTC
        return new AmzDate(dateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    /**
     * @param dateTime The date and time in ISO 8601 format.
     * @return A new AmzDate.
     * @throws IllegalArgumentException If the date time format is invalid.
     */
    public static AmzDate of(String dateTime) throws IllegalArgumentException {
        try {
            // Only the exact basic pattern is accepted; an extended form such as
            // 2024-03-05T07:08:09Z fails here.
            return new AmzDate(LocalDateTime.parse(dateTime, FORMATTER));
        } catch (DateTimeParseException ex) {
            // Null input is not caught here, since parsing null raises a different exception.
            throw new IllegalArgumentException("Invalid date time format", ex);
        }
    }

    /**
     * @return The date part of the AmzDate in ISO 8601 format.
     */
    public String dateOnly() {
        return dateTime.format(DATE_ONLY);
    }

    /**
     * @return The date and time in ISO 8601 format.
     */
    @Override
    public String toString() {
        return dateTime.format(FORMATTER);
    }

}
