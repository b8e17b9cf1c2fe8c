/*
 * Pairs a device's events with usn and logNumber; equality ignores the events list.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@EqualsAndHashCode
@Builder
public class DeviceEvents {
    private long usn;
    private long logNumber;
    @EqualsAndHashCode.Exclude
    private List<EventDTO> events;
}
