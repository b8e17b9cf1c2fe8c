/*
 * Starts the server with the sanitizer keeping 30 days of events and the last 2 heartbeats per
 * device, with a one-second heartbeat period. It stores events on both sides of each limit. A
 * direct cleanup call must drop the old event, while heartbeat trimming is left to happen on its
 * own.
 */
package com.dordelia.uprox.consoleunified.services.sanitizer;

import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class SanitizerTest {

    private static EventEntity event(long device, ContactIDType type, LocalDateTime time) {
        return EventEntity.of(new EventDTO(device, "1234", "E", "130", "01", "002", type, time, null), EventSource.DIRECT);
    }

    @Test
    void oldEventsAreRemovedAndOnlyTheLastHeartbeatsOfADeviceAreKept() throws Exception {
        TestServer.start("[Sanitizer]\nwork=true\ndaysToLive=30\nheartbeatKeepLastCount=2\nheartbeatPeriodSeconds=1\n");
        EventRepository repository = TestServer.context().getBean(EventRepository.class);
        // Times are built without nanoseconds so the values read back can be compared exactly.
        LocalDateTime now = LocalDateTime.now().withNano(0);
        repository.save(event(1, ContactIDType.EVENT, now.minusDays(31)));
        repository.save(event(1, ContactIDType.EVENT, now.minusDays(29)));
        // Device 2 gets four heartbeats, at now and at one, two and three minutes before, and only
        // the two newest should remain.
        for (int i = 0; i < 4; i++) {
            repository.save(event(2, ContactIDType.HEARTBEAT, now.minusMinutes(i)));
        }

        TestServer.context().getBean(EventsSanitizerService.class).removeOldEventsFromDB();
        assertThat(repository.findAll().stream().filter(e -> e.getDevice() == 1).map(EventEntity::getTimeOfEvent))
                .containsExactly(now.minusDays(29));

        // The heartbeat trim is never called here, so the test polls for up to about five seconds
        // for it to run.
        for (int i = 0; i < 50 && repository.findAll().stream().filter(e -> e.getDevice() == 2).count() > 2; i++) {
            Thread.sleep(100);
        }
        assertThat(repository.findAll().stream().filter(e -> e.getDevice() == 2).map(EventEntity::getTimeOfEvent))
                .containsExactlyInAnyOrder(now, now.minusMinutes(1));
    }
}
