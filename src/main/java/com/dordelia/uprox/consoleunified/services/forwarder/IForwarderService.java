/*
 * Contract for queuing events to forward, taking the next one to send, restarting after an
 * overflow, and reporting queue length.
 */
package com.dordelia.uprox.consoleunified.services.forwarder;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.lang.NonNull;

public interface IForwarderService {
    void forwardEvent(@NonNull EventDTO event);
    Optional<EventDTO> getEventForSending();
    void renewWork(@NonNull LocalDateTime connectionEstablished);
    long getEventsCountInQueue();
}
