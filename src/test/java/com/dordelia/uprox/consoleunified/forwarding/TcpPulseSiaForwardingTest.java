/*
 * Checks the tcp-pulse forwarder with encrypted SIA DC-09. Each event goes on a new TCP
 * connection, and a frame the station answers with NAK is resent with the same packet number. The
 * next event then takes the following number.
 */
package com.dordelia.uprox.consoleunified.forwarding;

import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.event;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.forward;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;

import java.util.List;

import org.junit.jupiter.api.Test;

class TcpPulseSiaForwardingTest {

    @Test
    void encryptedSiaFramesGoOnAConnectionPerEventAndANakedEventIsResentWithItsPacketNumber() throws Exception {
        int port = TestServer.freePort();
        try (StubProcess station = ForwardingTest.station("--tcp", String.valueOf(port), "--nak", "1")) {
            TestServer.start("[RemoteServer]\nForwardEvents=true\nForwarderType=tcp-pulse\nFormat=SIA_DC_09\nIp=127.0.0.1\nPort=" + port
                    + "\nSiaUseEncoding=true\nSiaEncryptionKey=0123456789abcdef\nInternalHeartbeatPeriod=3600\n");

            forward(event("1234", "130"));
            // The first frame is answered NAK, so the same event goes out again before the next is given.
            station.await(2, 20, line -> line.contains("\"*ADM-CID\""));
            forward(event("5678", "131"));
            List<String> frames = station.await(3, 20, line -> line.contains("\"*ADM-CID\""));

            // The body travels encrypted, so the event code is not readable in the frame.
            assertThat(frames.get(0)).contains("crc=ok length=ok", "R0L0#1234[").doesNotContain("1130");
            // The text up to the first space after index 6 is the FRAME tag with the port and
            // connection, as in FRAME tcp:5000/1, so the first two frames must come on different
            // connections.
            assertThat(frames.get(0).substring(0, frames.get(0).indexOf(' ', 6))).isNotEqualTo(frames.get(1).substring(0, frames.get(1).indexOf(' ', 6)));
            assertThat(frames.get(1)).contains("R0L0#1234[", "\"*ADM-CID\"" + packetNumber(frames.get(0)));
            // For example, packet number 0007 in the first frame means the resent frame keeps 0007
            // and the third frame has 0008.
            assertThat(frames.get(2)).contains("R0L0#5678[", "\"*ADM-CID\"" + String.format("%04d", Integer.parseInt(packetNumber(frames.get(0))) + 1));
        }
    }

    private static String packetNumber(String frame) {
        // Returns the four characters right after the quoted *ADM-CID.
        int start = frame.indexOf("\"*ADM-CID\"") + "\"*ADM-CID\"".length();
        return frame.substring(start, start + 4);
    }
}
