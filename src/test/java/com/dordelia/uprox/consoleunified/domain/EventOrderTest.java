/*
 * Checks EventDTO ordering when the time of event is null: two such events compare equal, and one
 * sorts before an event that has a time.
 */
package com.dordelia.uprox.consoleunified.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class EventOrderTest {

    @Test
    void eventsWithoutATimeAreEqualAndComeBeforeTimedOnes() {
        EventDTO timed = new EventDTO();
        timed.setTimeOfEvent(LocalDateTime.of(2026, 1, 1, 10, 0));
        assertThat(new EventDTO().compareTo(new EventDTO())).isZero();
        assertThat(new EventDTO().compareTo(timed)).isNegative();
        assertThat(timed.compareTo(new EventDTO())).isPositive();
    }
}
