/*
 * Groups several ServerInfo entries with the panel account they belong to.
 */
package com.dordelia.uprox.consoleunified.rest.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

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
@Schema(description = "Servers information")
public class ServersInfo {

    /**
     * Because ServerInfo keeps identity equality, this set does not merge entries that carry
     * identical ip, port, domain and number.
     */
    @Schema(description = "Collection of servers information", required = true)
    private Set<ServerInfo> serversInfo;
    @Schema(description = "Account of panel", required = true)
    private String account;
}
