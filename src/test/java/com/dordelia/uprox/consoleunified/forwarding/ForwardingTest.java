/*
 * Helpers shared by the forwarding tests. station starts the Python station stub and waits until
 * it prints LISTENING. event builds a Contact ID event with a fixed id, area 01, zone 002 and a
 * fixed time. forward hands that event straight to the forwarder bean of the running context,
 * skipping the panel side.
 */
package com.dordelia.uprox.consoleunified.forwarding;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;

import java.time.LocalDateTime;

/**
 * Helpers of the forwarding tests: the station stand-in and events put into the forwarding path.
 */
final class ForwardingTest {
    private ForwardingTest() {
    }

    static StubProcess station(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "python3";
        command[1] = "stubs/station.py";
        System.arraycopy(args, 0, command, 2, args.length);
        StubProcess station = new StubProcess(command);
        station.await(1, 10, line -> line.startsWith("LISTENING"));
        return station;
    }

    static EventDTO event(String account, String code) {
        return new EventDTO(7L, account, "E", code, "01", "002", ContactIDType.EVENT,
                LocalDateTime.of(2026, 1, 1, 10, 0), null);
    }

    static void forward(EventDTO event) throws ReflectiveOperationException {
        // The bean is looked up on each call, so after a restart the new context's forwarder is
        // used.
        TestServer.context().getBean(IForwarderService.class).forwardEvent(event);
    }
}
