/*
 * Checks a UDP forwarder whose station never answers. With a 300 ms wait and three attempts, the
 * event's datagram must arrive exactly three times, and the server status must then show the
 * connection lost.
 */
package com.dordelia.uprox.consoleunified.forwarding;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.event;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.forward;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class LostStationForwardingTest {

    @Test
    void aStationThatDoesNotAnswerGetsTheDatagramForEachAttemptAndTheStatusShowsTheLoss() throws Exception {
        int port = TestServer.freePort();
        // --silent keeps the station from answering, so every attempt runs out its wait.
        try (StubProcess station = ForwardingTest.station("--udp", String.valueOf(port), "--silent")) {
            TestServer.start("[RemoteServer]\nForwardEvents=true\nForwarderType=udp\nFormat=SURGARD\nIp=127.0.0.1\nPort=" + port
                    + "\nLocalUdpPort=" + TestServer.freePort() + "\nUdpWaitForResponse=300\nUdpAttemptsBeforeLostConnection=3\n");

            forward(event("1234", "130"));

            station.await(3, 20, line -> line.contains("1234E13001002"));
            // After the last attempt the forwarder waits 10 s, then marks the connection lost.
            JsonNode status = api("GET", "/api/server/status/").path("result");
            // Polls up to 150 times at 100 ms, 15 s in all, which covers the 10 s wait after the
            // last attempt.
            for (int i = 0; i < 150 && status.path("connected").asBoolean(); i++) {
                Thread.sleep(100);
                status = api("GET", "/api/server/status/").path("result");
            }
            // Exactly three are expected, so no fourth attempt may follow the configured three.
            assertThat(station.lines.stream().filter(line -> line.contains("1234E13001002")).count()).isEqualTo(3);
            assertThat(status.path("connected").asBoolean()).isFalse();
            // connection_lost must not be JSON null.
            assertThat(status.path("connection_lost").isNull()).isFalse();
        }
    }
}
