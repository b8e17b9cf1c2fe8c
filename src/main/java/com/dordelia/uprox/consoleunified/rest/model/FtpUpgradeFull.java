/*
 * Describes where a firmware file sits on an FTP server as six strings: login, password, host,
 * port, directory and file name.
 */
package com.dordelia.uprox.consoleunified.rest.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "FTP upgrade information by domain.")
public class FtpUpgradeFull {
    @Schema(description = "Server login", example = "test")
    private String login;
    @Schema(description = "Server password", example = "test")
    private String password;
    @Schema(description = "Server domain or ip", example = "dev-firmware.example", required = true)
    private String domain;
    /**
     * The port is kept as text, so no number or range check happens at this level.
     */
    @Schema(description = "Server port", example = "2221", required = true)
    private String port;
    @Schema(description = "Server directory", example = "files/9b", required = true)
    private String directory;
    @Schema(description = "File name", example = "22_59.bin", required = true)
    private String file;
}
