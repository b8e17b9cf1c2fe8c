/*
 * Carries a firmware update request: the FTP location of the image, held in url as an
 * FtpUpgradeFull, and the panel account it concerns.
 */
package com.dordelia.uprox.consoleunified.rest.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@Schema(description = "Firmware Update Info")
public class FirmwareUploadInfo {
    @Schema(description = "Firmware update info ", required = true)
    private FtpUpgradeFull url;
    @Schema(description = "Account of panel", required = true)
    private String account;
}
