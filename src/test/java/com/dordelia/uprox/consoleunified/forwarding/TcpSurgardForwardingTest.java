/*
 * Checks the tcp forwarder with SURGARD lines, where two events travel over one kept connection.
 * The account prefix ab from the Account section is put before the account. With
 * InternalHeartbeatPeriod=1, a heartbeat for the internal RITM account 9999 follows.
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

class TcpSurgardForwardingTest {

    @Test
    void contactIdLinesAndTheRitmHeartbeatGoOverOneTcpConnection() throws Exception {
        int port = TestServer.freePort();
        try (StubProcess station = ForwardingTest.station("--tcp", String.valueOf(port))) {
            TestServer.start("[RemoteServer]\nForwardEvents=true\nForwarderType=tcp\nFormat=SURGARD\nIp=127.0.0.1\nPort=" + port
                    + "\nSurgardReceiverNumber=12\nSurgardLineNumber=3\nType=RITM\ninternalRitmAccount=9999\nInternalHeartbeatPeriod=1\n"
                    + "[Account]\nprefixOn=true\nprefix=ab\n");

            forward(event("1234", "130"));
            forward(event("1234", "131"));

            // The configured prefix ab must appear between 18 and account 1234.
            assertThat(station.await(1, 20, line -> line.contains("E13001002")).getFirst()).contains("'5123 18ab1234E13001002");
            // One connection is kept for all events.
            assertThat(station.await(1, 20, line -> line.contains("E13101002")).getFirst()).startsWith("FRAME tcp:" + port + "/1 ");
            // The 9999 here comes from internalRitmAccount.
            station.await(1, 20, line -> line.contains("5040 189999E60300000"));
            JsonNode status = api("GET", "/api/server/status/").path("result");
            assertThat(status.path("connected").asBoolean()).isTrue();
            // The last send time must equal the fixed time of the events that ForwardingTest.event
            // builds.
            assertThat(status.path("last_send_event").asText()).isEqualTo("2026-01-01 10:00:00");
        }
    }
}
