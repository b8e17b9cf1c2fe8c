/*
 * Holds the receive status of one picture. It is ready only when number, format and percentage are
 * all set and the percentage is at least 100.
 */
package com.dordelia.uprox.consoleunified.domain.dto;

import com.dordelia.uprox.consoleunified.domain.enums.PictureFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class PirCamPictureInfo {
    private Integer number;
    private PictureFormat format;
    private Integer receivedPercentage;

    public boolean isValid() {
        return number != null
                && format != null
                && receivedPercentage != null;
    }

    /**
     * isValid runs first, so unboxing receivedPercentage never meets null.
     */
    public boolean notIsReady() {
        return !isValid()
                || receivedPercentage < 100;
    }
}
