/*
 * Checks that an event saved while forwarding is off is sent once forwarding is switched on
 * through the API and the application restarts.
 */
package com.dordelia.uprox.consoleunified.forwarding;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.event;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class ReplayForwardingTest {

    @Test
    void eventsStoredWhileForwardingWasOffAreSentAfterTheRestartThatTurnsItOn() throws Exception {
        int port = TestServer.freePort();
        try (StubProcess station = ForwardingTest.station("--tcp", String.valueOf(port))) {
            TestServer.start("[RemoteServer]\nForwardEvents=false\nForwarderType=tcp\nIp=127.0.0.1\nPort=" + port + "\n",
                    "--spring.datasource.url=jdbc:h2:file:./target/replay" + port);
            assertThat(api("GET", "/api/server/status/").at("/result/working").asBoolean()).isFalse();
            var stored = event("4321", "140");
            stored.setTimeOfEvent(LocalDateTime.now().minusDays(1));
            // The row goes straight into the repository, so it can reach the station only through
            // the replay after the restart.
            TestServer.context().getBean(EventRepository.class).save(EventEntity.of(stored, EventSource.DIRECT));

            api("PUT", "/api/settings/section/key?section=RemoteServer&key=ForwardEvents&value=true");
            api("POST", "/api/settings/save_to_file");
            api("GET", "/api/server/utils/restart");

            // The frame must carry 18 followed by account 4321 and E14001002, which is built from
            // code 140, area 01 and zone 002.
            assertThat(station.await(1, 60, line -> line.contains("E14001002")).getFirst()).contains("18" + "4321E14001002");
        }
    }
}
