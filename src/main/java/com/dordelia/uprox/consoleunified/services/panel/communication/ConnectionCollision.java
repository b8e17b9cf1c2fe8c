/*
 * Records a panel serial with a due time set one heartbeat period ahead. @Data bases equality on
 * both fields, while compareTo uses only the time.
 */
package com.dordelia.uprox.consoleunified.services.panel.communication;

import lombok.Data;

import org.springframework.lang.NonNull;

/**
 * A panel connection collision scheduled at a point in time, ordered by that time.
 */
@Data
public class ConnectionCollision implements Comparable<ConnectionCollision> {

    private final long panelSerial;
    private final long timeOfCollision;


    public ConnectionCollision(@NonNull Long panelSerial, int heartBeatPeriodInSeconds) {
        this.panelSerial = panelSerial;
        // The period is multiplied by 1000 as an int; for example, 30 seconds gives now plus 30000
        // ms.
        this.timeOfCollision = System.currentTimeMillis() + heartBeatPeriodInSeconds * 1000;
    }

    @Override
    public int compareTo(ConnectionCollision o) {
        return Long.compare(this.timeOfCollision, o.timeOfCollision);
    }

    /**
     * False once the clock reaches or passes the due time.
     */
    public boolean isInFuture() {
        return this.timeOfCollision > System.currentTimeMillis();
    }
}
