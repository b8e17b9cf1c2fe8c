/*
 * Schedules a restore for each panic. A copy with qualifier "3" is cached by account, and when its
 * entry expires after the configured delay it is sent to the unifier stamped with the current
 * time. A new panic for the same account replaces the entry and restarts the delay, so only the
 * latest panic restores. A delay of zero marks the feature off through isPanicRestoreEnabled,
 * which DeviceEventsService checks before calling panicEvent.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.events;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PanicEventService {

    /**
     * Account to the pending restore copy of its latest panic.
     */
    private final Cache<String, EventDTO> accountPanicCache;
    @Getter
    private final boolean isPanicRestoreEnabled;

    public PanicEventService(@Value("${panic.cache.evict.timer}") long delayRestorePanicSeconds, EventUnifierService eventUnifierService) {
        isPanicRestoreEnabled = delayRestorePanicSeconds > 0;

        accountPanicCache = CacheBuilder.newBuilder()
                .expireAfterWrite(delayRestorePanicSeconds, TimeUnit.SECONDS)
                .removalListener(notification -> {
                    log.trace("Generated restored panic alarm package");
                    // Only expiry emits a restore, and replacement does not. Guava expires entries
                    // during later cache activity, which evictExpiredPanics makes every second.
                    if (notification.getCause() == RemovalCause.EXPIRED) {
                        EventDTO cID = (EventDTO) notification.getValue();
                        // The guard stops a missing value from reaching EventEntity.of.
                        if (cID == null) return;
                        log.trace("Message CMD_IOCTL_REPLY generated, Account: {}, zone: {}", cID.getAccount(), cID.getZone());
                        EventEntity eventEntity = EventEntity.of(cID, EventSource.DIRECT);
                        // The restore carries the time it is emitted, not the time of the original
                        // panic.
                        eventEntity.setTimeOfEvent(ClockUtilityKt.getCurrentDateTime());
                        eventUnifierService.processEventEntity(eventEntity);
                    }
                })
                .build();

    }

    public void panicEvent(@NonNull EventDTO cIDEvent) {
        // The cached copy already has q "3", so it is emitted unchanged when it expires. A panic
        // without an account has no key and gets no restore.
        EventDTO event = cIDEvent.toBuilder().q("3").build();
        if (event.getAccount() != null) {
            // A put over an existing key removes the old entry with cause REPLACED, so the earlier
            // panic gets no restore, and the write timer starts again.
            accountPanicCache.put(event.getAccount(), event);
        }
    }

    @Scheduled(fixedDelay = 1000)
    public void evictExpiredPanics() {
        // cleanUp performs pending maintenance. That evicts expired entries and runs the removal
        // listener on this scheduler thread, so a restore arrives roughly within a second after
        // its delay.
        accountPanicCache.cleanUp();
    }

}
