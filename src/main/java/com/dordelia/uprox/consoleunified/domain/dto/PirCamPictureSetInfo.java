/*
 * Groups picture statuses under one UUID. picturesCount is a separate field, and nothing here
 * keeps it equal to the list size.
 */
package com.dordelia.uprox.consoleunified.domain.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class PirCamPictureSetInfo {
    private UUID uuid;
    private Integer picturesCount;
    private List<PirCamPictureInfo> pictures;
}
