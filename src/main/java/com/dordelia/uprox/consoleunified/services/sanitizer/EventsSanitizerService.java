/*
 * Deletes stored events older than a configured age on a cron schedule, and exists as a bean only
 * when the property sanitizer.work is "true". The scheduled entry point computes a cutoff from the
 * current time and sanitizer.days.to.live. The private helper then loads the matching events
 * through the repository and deletes them as one batch.
 */
package com.dordelia.uprox.consoleunified.services.sanitizer;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation = Propagation.REQUIRED)
@RequiredArgsConstructor
@Slf4j
@ConditionalOnProperty(name = "sanitizer.work", havingValue = "true")
public class EventsSanitizerService {

    private final EventRepository eventRepository;

    @Value("${sanitizer.days.to.live}")
    private int daysToLive;

    @Scheduled(cron = "${sanitizer.cron}")
    public void removeOldEventsFromDB() {
        // The cutoff keeps the time of day: with daysToLive 30 and a run at noon, the cutoff is
        // noon thirty days earlier, not midnight.
        LocalDateTime lastEventDay = LocalDateTime.now().minusDays(daysToLive);
        sanitizeMainEvents(lastEventDay);
    }

    private void sanitizeMainEvents(LocalDateTime lastEventDay) {
        log.info("Main Events Sanitizer start working");
        List<EventEntity> oldEvents = eventRepository.findByTimeOfEventLessThan(lastEventDay);
        // A null or empty result returns early, so neither the delete nor the finish message
        // happens.
        if (oldEvents == null || oldEvents.isEmpty()) {
            log.info("Does not find old main events");
            return;
        }
        eventRepository.deleteAll(oldEvents);
        log.info("Delete {} old main events", oldEvents.size());
        log.info("Main Events Sanitizer finished");
    }
}
