package com.dordelia.uprox.consoleunified.domain.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Coordinates of an event, in degrees, read from the event's extra data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventLocation {
    private double latitude;
    private double longitude;

    /**
     * True when both values lie in their ranges and the point is not the unset 0,0.
     */
    public boolean isValid() {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && (latitude != 0 || longitude != 0);
    }
}
