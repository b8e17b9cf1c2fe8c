/*
 * Buffers events for forwarding in an in-memory priority queue that a sender drains one event at a
 * time. New events come in through forwardEvent. Past events are replayed from the database on a
 * background thread at startup and again after an overflow, starting just after the stored
 * last-sent time, or covering six months when there is none. Reaching two million entries empties
 * the queue and drops all incoming events until renewWork clears the flag and replays the gap.
 * Nothing is queued while remote forwarding is off.
 */
package com.dordelia.uprox.consoleunified.services.forwarder;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ForwarderServiceImpl implements IForwarderService {


    private final ILastSendEventsService lastSendEventsService;
    private final EventRepository eventRepository;
    /**
     * Unbounded despite the initial capacity of 10000, so put never blocks; the only limit is the
     * size check after each insert.
     */
    private final PriorityBlockingQueue<EventDTO> queue = new PriorityBlockingQueue<>(10000);
    /**
     * Set when the size limit is hit and cleared only by renewWork; while it is set,
     * addEventToQueue discards every event.
     */
    private final AtomicBoolean overFlow = new AtomicBoolean(false);
    private final boolean remoteForwardOn;



    public ForwarderServiceImpl(ILastSendEventsService lastSendEventsService,
                                EventRepository eventRepository,
                                @Value("${remote.forward.on}") boolean remoteForwardOn) {
        this.lastSendEventsService = lastSendEventsService;
        this.eventRepository = eventRepository;
        this.remoteForwardOn = remoteForwardOn;
        // Only the lookup of the last sent time runs during construction; the page reads then run
        // on their own thread.
        if(remoteForwardOn) {
            readAllEventsFromDBOnStart();
        }
    }

    private void readAllEventsFromDBOnStart()
    {
        LocalDateTime lastSendEvent = lastSendEventsService.getTimeOfLastSendEventFromDB();
        if(lastSendEvent == null) {
            readAllEventsFromDB(ClockUtilityKt.getCurrentDateTime());
        } else {
            readEventsFromDB(lastSendEvent,ClockUtilityKt.getCurrentDateTime());
        }
    }

    @Override
    public void forwardEvent(@NonNull EventDTO event) {
        if(!remoteForwardOn)
            return;
        addEventToQueue(event);
    }

    @Override
    public Optional<EventDTO> getEventForSending() {
        try {
            // Waits at most two seconds, so a sending loop wakes regularly even when nothing
            // arrives; an interrupt also yields an empty result.
            EventDTO res = queue.poll(2, TimeUnit.SECONDS);
            if(res == null)
                return Optional.empty();
            return Optional.of(res);
        } catch (InterruptedException e) {
            return Optional.empty();
        }
    }


    //after we restored connection we must read events from DB from last send event or from first
    @Override
    public synchronized void renewWork(@NonNull LocalDateTime connectionEstablished) {
        if(!overFlow.get() || !remoteForwardOn)
            return; //nothing to do here
        LocalDateTime lastSendEvent = lastSendEventsService.getTimeOfLastSendEventFromDB();
        // The flag is cleared before the replay starts, otherwise addEventToQueue would drop every
        // replayed event. The replay runs up to the moment the flag is cleared, so the events
        // dropped after connectionEstablished are read back too.
        overFlow.set(false);
        LocalDateTime end = ClockUtilityKt.getCurrentDateTime();
        if(lastSendEvent == null) {
            readAllEventsFromDB(end);
        } else {
            readEventsFromDB(lastSendEvent,end);
        }
    }


    private void readAllEventsFromDB(LocalDateTime connectionEstablished)
    {
        // When no sent event is recorded, the window is the six months before the given time, so
        // older rows are not replayed.
        readEventsFromDB(connectionEstablished.minusMonths(6),connectionEstablished);
    }


    @Override
    public long getEventsCountInQueue() {
        return queue.size();
    }

    //read events in some time period
    private void readEventsFromDB(LocalDateTime start,LocalDateTime end)
    {
        new Thread(() -> {
            // Oldest first, then by id, so the pages neither skip nor repeat an event.
            Pageable pageable = PageRequest.of(0,100, Sort.by("timeOfEvent", "id"));
            Page<EventEntity> eventsPage;
            do {
                // Both bounds are inclusive, which is why the stored last-sent time is moved
                // forward one nanosecond before it is used as start.
                eventsPage = eventRepository.findAllByTimeOfEventGreaterThanEqualAndTimeOfEventLessThanEqual(start,end,pageable);
                if(eventsPage.hasContent()) {
                    for (EventEntity eventEntity : eventsPage.getContent()) {
                        addEventToQueue(eventEntity.getEventDTO());
                    }
                }
                pageable = eventsPage.nextPageable();
                try {
                    // A 100 ms pause after each page of 100 limits the replay to at most about
                    // 1000 events a second.
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            } while (!eventsPage.isLast());
        }).start();
    }

    private void addEventToQueue(@NonNull EventDTO event) {
        // During overflow the event is dropped unchanged, so it is lost unless a later replay
        // reads it back from the database.
        if(overFlow.get()) {
            log.trace("Can't put element to queue because queue is full and we wait for connection establishing");
            return;
        }
        if (event.getAccount() != null && !event.getAccount().isEmpty()) {
            // Locale.ROOT keeps the upper-casing independent of the server's default locale.
            event.setAccount(event.getAccount().toUpperCase(Locale.ROOT));
        }
        queue.put(event);
        log.trace("We put element: {} to queue", event);
        checkIfQueueIsFull();

    }
    private void checkIfQueueIsFull() {
        // Checked after each put, so the queue briefly holds 2,000,000 entries before all of them,
        // including the event just added, are discarded.
        if(queue.size() >= 2_000_000) {
            overFlow.set(true);
            queue.clear();
            log.error("Can't store event for farther resend because queue is full we will wait for connection establishing");
        }
    }
}
