/*
 * Runs a TCP panel stub against the application with heartbeat generation on, and checks that the
 * station gets a line for account 1234 with E60200000 within 30 s.
 */
package com.dordelia.uprox.consoleunified.panel;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;

import org.junit.jupiter.api.Test;

class GeneratedHeartbeatTest {

    @Test
    void aPanelHeartbeatBecomesAHeartbeatEventForTheStation() throws Exception {
        int tcp = TestServer.freePort();
        int station = TestServer.freePort();
        try (StubProcess csr = new StubProcess("python3", "stubs/station.py", "--tcp", String.valueOf(station))) {
            csr.await(1, 10, line -> line.startsWith("LISTENING"));
            TestServer.start("[Server]\nTcpWork=true\nTcpPort=" + tcp + "\n[Heartbeat]\nGenerate=true\nGeneratePeriod=60\n"
                    + "[RemoteServer]\nForwardEvents=true\nForwarderType=tcp\nFormat=SURGARD\nIp=127.0.0.1\nPort=" + station + "\n");
            // The panel connects over TCP with its USN and account 1234; the inner try closes it
            // before the station.
            try (StubProcess panel = StubProcess.java("stubs/Panel.java", "127.0.0.1", String.valueOf(tcp), "tcp", "0x00089B000001", "1234")) {
                csr.await(1, 30, line -> line.contains("181234E60200000"));
            }
        }
    }
}
