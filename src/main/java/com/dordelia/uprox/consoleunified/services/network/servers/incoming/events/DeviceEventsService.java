/*
 * Handles a batch of device events. It drops the batch if the device repeats its last seen log
 * number. It records the panel account when the batch names exactly one distinct non-null account,
 * and it stops if that panel's account is blocked. Otherwise panic codes go to PanicEventService
 * first, and then each event becomes a direct-source entity, is possibly recoded, and is passed to
 * the unifier. Per-device locks and last log numbers sit in static maps, shared by every instance.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.events;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEvents;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DeviceEventsService {
    private final static Map<Long, Long> logNumbersForDevices = new ConcurrentHashMap<>();
    private final static Map<Long, ReentrantLock> deviceLocks = new ConcurrentHashMap<>();
    private final IBlackListService blackListService;
    private final EventUnifierService eventUnifierService;
    private final PanicEventService panicEventService;
    private final PanelAccountHolder panelAccountHolder;

    public void processEvents(@NonNull DeviceEvents events) {
        if (events.getEvents() != null && !events.getEvents().isEmpty()) {
            if (shouldBeIgnored(events)) return;
            // distinct keeps null as a value. So a batch with one null and one real account gives
            // size 2 and skips the update, and an all-null batch gives [null] and fails the null
            // check.
            List<String> accountsFromEvents = events.getEvents().stream().map(EventDTO::getAccount).distinct().toList();
            if (accountsFromEvents.size() == 1 && accountsFromEvents.getFirst() != null) {
                panelAccountHolder.putPanelAccountInformation(events.getUsn(), accountsFromEvents.getFirst());
            }
            // The account checked is whatever is held for the usn. It may come from an earlier
            // batch when this one did not update it.
            if (blackListService.isBlocked(panelAccountHolder.getPanelAccount(events.getUsn()))) {
                log.trace("Account of panel {} is blocked, skip event", events.getUsn());
                return;
            }
            // Panic handling runs on the raw DTOs before any event is forwarded.
            processEventsByEventCode(events);

            for (EventDTO event : events.getEvents()) {
                EventEntity eventEntity = EventEntity.of(event, EventSource.DIRECT);
                convertCodeIfNeeded(eventEntity);
                eventUnifierService.processEventEntity(eventEntity);
            }
        } else {
            log.trace("Nothing to process");
        }
    }

    private void processEventsByEventCode(@NonNull DeviceEvents deviceEvents) {
        if (panicEventService.isPanicRestoreEnabled()) {
            deviceEvents.getEvents().forEach(cIDEvent -> {
                // The parts are joined as text and then parsed, so revertQ "1" and code "120" give
                // 1120. A non-numeric result throws NumberFormatException out of processEvents
                // before any event is forwarded.
                int eventCode = Integer.parseInt(cIDEvent.getRevertQ() + cIDEvent.getEventCode());
                // Panic Alarm
                if (eventCode >= 1120 && eventCode <= 1123) {
                    panicEventService.panicEvent(cIDEvent);
                }
            });
        }
    }

    private void convertCodeIfNeeded(EventEntity event) {
        // Will replace the code if it is 350 and zone will be predetermined
        if ("350".equals(event.getEventCode())) {
            String originalCode = event.getEventCode();
            // Only zones 098, 242 and 113 are mapped, to 397, 398 and 399. Any other zone returns
            // early, leaving code 350 and skipping the replacement log.
            switch (event.getZone()) {
                case "098":
                    event.setEventCode("397");
                    break;
                case "242":
                    event.setEventCode("398");
                    break;
                case "113":
                    event.setEventCode("399");
                    break;
                default:
                    log.trace("Unknown event zone: {}, can't replace", event.getZone());
                    return;
            }
            log.trace("Code replaced from {} with zone {} to {}", originalCode, event.getZone(), event.getEventCode());
        }
    }

    private boolean shouldBeIgnored(@NonNull DeviceEvents events) {
        // A zero log number or zero usn bypasses deduplication, so such batches are always
        // processed.
        if (events.getLogNumber() == 0 || events.getUsn() == 0) return false;
        // putIfAbsent followed by get gives every thread the same lock for a usn. A lock created
        // while one already exists is discarded.
        deviceLocks.putIfAbsent(events.getUsn(), new ReentrantLock());
        Lock lock = deviceLocks.get(events.getUsn());
        lock.lock();
        try {
            // Only the immediately previous log number is remembered. The sequence 5, 5 drops the
            // second batch, while 5, 6, 5 processes all three.
            if (logNumbersForDevices.containsKey(events.getUsn())
                    && logNumbersForDevices.get(events.getUsn()).equals(events.getLogNumber())) {
                log.trace("Received event with same log number: {}", events.getLogNumber());
                return true;
            } else {
                logNumbersForDevices.put(events.getUsn(), events.getLogNumber());
            }
        } finally {
            lock.unlock();
        }
        return false;
    }
}
