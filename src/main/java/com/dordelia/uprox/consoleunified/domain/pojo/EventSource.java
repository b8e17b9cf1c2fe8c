/*
 * Names where an event came from and maps CLOUD and DIRECT to each other; GENERATED has no
 * opposite and throws UnsupportedOperationException.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

public enum EventSource {
    GENERATED,
    CLOUD,
    DIRECT;

    public EventSource opposite()
    {
        if(this == EventSource.GENERATED)
            throw new UnsupportedOperationException("Can't get opposite for generated event source");
        if(this == EventSource.CLOUD) return EventSource.DIRECT;
        else return EventSource.CLOUD;
    }
}
