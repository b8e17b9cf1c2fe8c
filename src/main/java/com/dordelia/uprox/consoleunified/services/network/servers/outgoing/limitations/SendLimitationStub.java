/*
 * Active when send.limitation.use is false or unset: it keeps the same 30-second speed and
 * five-minute period statistics as the adaptive version but never touches timeout, so
 * hasLimitation stays false and sends are never paced.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.outgoing.limitations;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "send.limitation.use", havingValue = "false", matchIfMissing = true)
public class SendLimitationStub extends ASendLimitation {
    @Scheduled(cron = "0/30 * * * * ?")
    public void recountLimitations() {
        CountData data = statistic;
        statistic = new CountData();
        currentSpeed.set(data.countSpeed());
    }

    @Scheduled(cron = "0 0/5 * * * ?") //every five minutes
    public void refreshTotalCount() {
        eventsForPreviousPeriod.set(currentPeriodCounter.getTotalCountAndClearData());
    }
}
