/*
 * Contract for holding the last sent event time in memory, storing and loading it, and formatting
 * it.
 */
package com.dordelia.uprox.consoleunified.services.forwarder;

import java.time.LocalDateTime;

public interface ILastSendEventsService {

    LocalDateTime getTimeOfLastSendEvent();
    void setTimeOfLastSendEvent(LocalDateTime lastSendEvent);
    LocalDateTime getTimeOfLastSendEventFromDB();
    String getLastSendTimestampFormatted(String dateFormat);
    void saveTimestamp();
}
