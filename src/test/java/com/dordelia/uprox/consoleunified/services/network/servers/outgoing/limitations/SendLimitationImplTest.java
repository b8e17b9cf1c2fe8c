/*
 * Drives the send limiter by hand, with its limit set by reflection to 10. Events are counted, and
 * each recount after more than a second turns the measured speed into a pause. The pause grows by
 * 100 while the speed is over the limit and falls by 100 per recount below it.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class SendLimitationImplTest {

    @Test
    void thePauseGrowsWhileTheSpeedIsOverTheLimitAndShrinksToNothingBelowIt() throws Exception {
        SendLimitationImpl limitation = new SendLimitationImpl();
        ReflectionTestUtils.setField(limitation, "SEND_LIMIT", 10);

        for (int i = 0; i < 50; i++) {
            limitation.eventSend();
        }
        Thread.sleep(1100);
        limitation.recountLimitations();
        assertThat(limitation.currentSpeed()).isGreaterThan(10);
        assertThat(limitation.hasLimitation()).isTrue();
        assertThat(limitation.timeout()).isEqualTo(100);

        for (int i = 0; i < 50; i++) {
            limitation.eventSend();
        }
        Thread.sleep(1100);
        limitation.recountLimitations();
        assertThat(limitation.timeout()).isEqualTo(200);

        // There were no sends since the last recount, so the speed is under the limit and the
        // pause steps from 200 to 100 to 0 and stays there. The 100 sends remain in the total
        // count.
        limitation.recountLimitations();
        assertThat(limitation.timeout()).isEqualTo(100);
        limitation.recountLimitations();
        limitation.recountLimitations();
        assertThat(limitation.timeout()).isZero();
        assertThat(limitation.hasLimitation()).isFalse();
        assertThat(limitation.getEventsCount()).isEqualTo(100);
    }
}
