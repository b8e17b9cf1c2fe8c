/*
 * Splits a fixed-layout Contact ID event string into its fields by character position. The layout
 * is 7 leading characters, a variable-length account, then one qualifier character, a 3-character
 * event code, a 2-character group and a 3-character zone. Device, account, time and extra come
 * from the caller rather than from the string.
 */
package com.dordelia.uprox.consoleunified.services.utility

import com.dordelia.uprox.consoleunified.domain.exceptions.EventConverterException
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO
import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra
import java.time.LocalDateTime

fun decodeContactId(
    encodedEvent: String,
    timeOfEvent: LocalDateTime,
    device: Long,
    account: String,
    extra: EventExtra?
): EventDTO {
    // Twenty characters is the shortest accepted input, which leaves an account of at least four
    // characters.
    if (encodedEvent.length < 20) {
        throw EventConverterException("Can't decode contact id event. Wrong format")
    }
    // the account field has variable length; everything else takes 16 characters
    val accountLength = encodedEvent.length - 16
    val qPosition = 7 + accountLength
    val eventCodePosition = qPosition + 1
    val groupPosition = eventCodePosition + 3
    val zonePosition = groupPosition + 2

    return EventDTO(
        device,
        account,
        encodedEvent[qPosition].toString(),
        encodedEvent.substring(eventCodePosition, groupPosition),
        encodedEvent.substring(groupPosition, zonePosition),
        encodedEvent.substring(zonePosition, zonePosition + 3),
        ContactIDType.EVENT,
        timeOfEvent,
        extra
    )
}
