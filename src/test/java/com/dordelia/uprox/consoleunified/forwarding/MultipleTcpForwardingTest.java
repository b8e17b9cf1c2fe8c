/*
 * Checks the tcpMultiple forwarder, whose Settings key lists host:port pairs split by ';'. Each
 * station port must get the same SIA DC-09 frame with a valid CRC and length, and the status must
 * report connected.
 */
package com.dordelia.uprox.consoleunified.forwarding;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.event;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.forward;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;

import org.junit.jupiter.api.Test;

class MultipleTcpForwardingTest {

    @Test
    void everyEventGoesToEachStationAndTheHealthCheckReportsTheConnection() throws Exception {
        int first = TestServer.freePort();
        int second = TestServer.freePort();
        try (StubProcess station = ForwardingTest.station("--tcp", String.valueOf(first), "--tcp", String.valueOf(second))) {
            TestServer.start("[RemoteServer]\nForwardEvents=true\nForwarderType=tcpMultiple\nFormat=SIA_DC_09\n"
                    + "Settings=127.0.0.1:" + first + ";127.0.0.1:" + second + "\n");

            forward(event("1234", "130"));

            // The body is not encrypted here, so account 1234 and the event's area 01 and zone 002
            // can be read in the frame.
            station.await(1, 20, line -> line.startsWith("FRAME tcp:" + first + "/") && line.contains("crc=ok length=ok") && line.contains("#1234|1130 01 002]"));
            station.await(1, 20, line -> line.startsWith("FRAME tcp:" + second + "/") && line.contains("crc=ok length=ok") && line.contains("#1234|1130 01 002]"));
            // Polls up to 100 times at 100 ms, 10 s in all, for the health check to mark the
            // connection up.
            for (int i = 0; i < 100 && !api("GET", "/api/server/status/").at("/result/connected").asBoolean(); i++) {
                Thread.sleep(100);
            }
            assertThat(api("GET", "/api/server/status/").at("/result/connected").asBoolean()).isTrue();
        }
    }
}
