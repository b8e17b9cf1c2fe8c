/*
 * Tracks the time of the last event sent. Callers update it in memory, and a scheduled job saves
 * it to the database. The forwarder reads the stored value to decide where replay begins.
 */
package com.dordelia.uprox.consoleunified.services.forwarder;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.entity.LastSendEventEntity;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;
import com.dordelia.uprox.consoleunified.repositories.LastSendEventRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class LastSendEventsService implements ILastSendEventsService {

    private final LastSendEventRepository lastSendEventRepository;
    private final EventRepository eventRepository;
    /**
     * volatile lets the unsynchronized saveTimestamp see the latest value written by
     * setTimeOfLastSendEvent.
     */
    private volatile LocalDateTime lastSendTimestamp;


    @Override
    public synchronized LocalDateTime getTimeOfLastSendEvent() {
        return lastSendTimestamp;
    }

    @Override
    public synchronized void setTimeOfLastSendEvent(LocalDateTime lastSendEvent) {
        // A null is ignored, so once a time is set it never returns to null.
        if(lastSendEvent == null) {
            return;
        }
        lastSendTimestamp = lastSendEvent;
    }


    //if no last send timestamp was saved in DB
    //we take the time of the first event in event table
    @Override
    public LocalDateTime getTimeOfLastSendEventFromDB() {
        Optional<LastSendEventEntity> lastSendEventEntity = lastSendEventRepository.findLast();
        LocalDateTime res;
        if(lastSendEventEntity.isPresent()) {
            // One nanosecond is added because the replay range includes its start, so the already
            // sent event at exactly this time is not queued again.
            res = lastSendEventEntity.get().getTimeOfLastEvent().plusNanos(1);
        } else {
            Optional<EventEntity> firstEvent = eventRepository.findFirstByOrderByIdAsc();
            if(firstEvent.isEmpty()) {
                return null;
            }
            // With no saved record, the earliest event by id is used unchanged, so replay includes
            // it; with an empty event table, null is returned.
            res = firstEvent.get().getTimeOfEvent();
        }
        return res;
    }


    //save last send time in db
    @Override
    @Scheduled(fixedDelayString = "${last.send.period.update}",initialDelay = 30000)
    public void saveTimestamp() {
        if(lastSendTimestamp == null) {
            return;
        }
        LastSendEventEntity lastSendEventEntity = new LastSendEventEntity();
        lastSendEventEntity.setTimeOfLastEvent(lastSendTimestamp);
        lastSendEventRepository.saveAndFlush(lastSendEventEntity);
        log.trace("We save last send event timestamp {}",lastSendTimestamp);
    }

    @Override
    public synchronized String getLastSendTimestampFormatted(String dateFormat) {
        if(lastSendTimestamp == null) {
            return null;
        }
        // The pattern is compiled on each call; an invalid pattern makes ofPattern throw
        // IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        return lastSendTimestamp.format(formatter);
    }
}
