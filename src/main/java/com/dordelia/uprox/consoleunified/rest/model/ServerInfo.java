/*
 * Describes one server endpoint by ip, port, optional domain and a number whose schema text names
 * the values 0 and 1.
 */
package com.dordelia.uprox.consoleunified.rest.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * These Lombok annotations add no equals or hashCode, so two instances with the same fields remain
 * distinct objects.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@Schema(description = "Server information.")
public class ServerInfo {
    @Schema(description = "Server ip", example = "0.0.0.0", required = true)
    private String ip;
    @Schema(description = "Server port", example = "54678", required = true)
    private Integer port;
    @Schema(description = "Server domain can be empty", example = "server.com")
    private String domain;
    @Schema(description = "Server number 0,1 pult numbers", example = "0", required = true)
    private Integer number;
}
