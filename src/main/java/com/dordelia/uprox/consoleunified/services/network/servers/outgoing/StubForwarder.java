/*
 * A no-op forwarder, active when remote.forwarder.type is stub or unset, that only logs start and
 * stop and reports zero for speed and every counter. It never sets the inherited flags, so
 * isConnectionEstablished stays false.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Stub implementation for more easily testing
 */
@Slf4j
@NoArgsConstructor
@Service
@ConditionalOnProperty(name = "remote.forwarder.type", havingValue = "stub", matchIfMissing = true)
public class StubForwarder extends AForwarder{

    @Override public void startService() {
        log.trace("Stub forwarder started");
    }

    @Override public void stopWorking() {
        log.trace("Stub forwarder stopped");
    }

    @Override public double getSpeed() {
        return 0;
    }

    @Override public long getCountOfEventsInQueue() {
        return 0;
    }

    @Override public long getCountOfEventsForPeriod() {
        return 0;
    }

    @Override public long getCurrentCountOfEvents() {
        return 0;
    }
}
