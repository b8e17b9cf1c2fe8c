/*
 * Every period this queues an internal heartbeat event through the forwarder service, so it is
 * encoded and sent like any other event. In tcp-pulse mode the heartbeat is queued on every run,
 * which makes the pulse forwarder open a connection each period. In other modes it is queued only
 * while the active forwarder reports an open connection.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing;

import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service used to send heartbeats to integrated Alarm station
 */
@Slf4j
@Service
@RequiredArgsConstructor
@ConditionalOnProperty(name = "remote.forward.on", havingValue = "true")
public class InternalHeartBeatService {

    private final AForwarder forwarder;
    private final IForwarderService forwarderService;

    @Value("${remote.forwarder.type}")
    private String forwarderType;

    // the period property is given in seconds, the appended "000" turns it into milliseconds
    @Scheduled(fixedDelayString = "${internal.heartbeat.period}000", initialDelay = 10_000)
    public void internalHeartbeat() {
        // Pulse mode is checked first because the pulse forwarder closes its socket after each
        // event, so an open-socket check alone would often skip the heartbeat.
        if (isPulse() || forwarder.isConnectionEstablished()) {
            log.trace("Generate INTERNAL HEARTBEAT");
            EventDTO event = new EventDTO();
            event.setType(ContactIDType.INTERIOR_HEARTBEAT);
            forwarderService.forwardEvent(event);
        }
    }

    private boolean isPulse() {
        return "tcp-pulse".equals(forwarderType);
    }

}
