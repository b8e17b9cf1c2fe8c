/*
 * Checks the UDP forwarder in XML format. Each packet carries the account as ID, the XmlLineValue
 * setting as Line, and the area and zone. An event with an extra location also carries its
 * latitude and longitude. After a restart through the API, forwarding must still work.
 */
package com.dordelia.uprox.consoleunified.forwarding;

import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.event;
import static com.dordelia.uprox.consoleunified.forwarding.ForwardingTest.forward;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra;
import com.dordelia.uprox.consoleunified.domain.pojo.EventLocation;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class UdpXmlForwardingTest {

    @Test
    void xmlPacketsGoAsDatagramsWithTheirLineAndLocation() throws Exception {
        int port = TestServer.freePort();
        try (StubProcess station = ForwardingTest.station("--udp", String.valueOf(port))) {
            TestServer.start("[RemoteServer]\nForwardEvents=true\nForwarderType=udp\nFormat=XML\nIp=127.0.0.1\nPort=" + port
                    + "\nLocalUdpPort=" + TestServer.freePort() + "\nUdpWaitForResponse=1000\nXmlLineValue=5\n");

            forward(event("1234", "130"));
            // A location is attached through EventExtra so that the XML can be checked for the
            // coordinates.
            EventDTO panic = event("1234", "120");
            EventExtra extra = new EventExtra();
            extra.setLocation(new EventLocation(55.75, 37.61));
            panic.setExtra(extra);
            forward(panic);

            assertThat(station.await(1, 20, line -> line.contains("Event=\"E130\"")).getFirst())
                    .contains("udp:" + port + " XML", "ID=\"1234\"", "Line=\"5\"", "<Area>01</Area><Zone>002</Zone>");
            assertThat(station.await(1, 20, line -> line.contains("Event=\"E120\"")).getFirst())
                    .contains("<Latitude>55.75</Latitude><Longitude>37.61</Longitude>");

            // After a restart the forwarder binds its port again and goes on sending.
            ConfigurableApplicationContext before = TestServer.context();
            assertThat(TestServer.api("GET", "/api/server/utils/restart").path("result").asBoolean()).isTrue();
            // Waits up to 120 times at 500 ms, 60 s in all, until context() returns a different
            // context that is active. forward looks up the forwarder there, so calling it earlier
            // could reach the old context.
            for (int i = 0; i < 120 && (TestServer.context() == before || !TestServer.context().isActive()); i++) {
                Thread.sleep(500);
            }
            forward(event("1234", "131"));
            station.await(1, 20, line -> line.contains("Event=\"E131\""));
        }
    }
}
