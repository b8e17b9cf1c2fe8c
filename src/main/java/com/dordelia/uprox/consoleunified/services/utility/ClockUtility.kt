/*
 * Produces UTC LocalDateTime values, both for the current moment and for parsed strings, so that
 * results of both functions can be compared without carrying a zone.
 */
package com.dordelia.uprox.consoleunified.services.utility

import com.dordelia.uprox.consoleunified.domain.exceptions.DateTimeConverterException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Reads the clock in UTC and drops the offset, matching the form that getDateInFormat returns.
 */
fun getCurrentDateTime(): LocalDateTime {
    return LocalDateTime.now(ZoneOffset.UTC)
}

fun getDateInFormat(date: String, dateFormat: String): LocalDateTime {
    try {
        // A date without an offset is read as UTC; with one, for example 10:00+02:00 becomes
        // 08:00 UTC.
        val dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormat).withZone(ZoneOffset.UTC)
        return ZonedDateTime.parse(date, dateTimeFormatter)
            .withZoneSameInstant(ZoneOffset.UTC)
            .toLocalDateTime()
    } catch (ex: DateTimeParseException) {
        // Only parse errors are mapped to the domain exception, and the original cause is not
        // passed on.
        throw DateTimeConverterException()
    }
}
