/*
 * Pairs a text to be sent to a device with the account of the panel it is meant for; Lombok
 * supplies constructors, a builder, getters and setters.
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
@Schema(description = "Text that should be send for device")
public class PanelTextInfo {

    @Schema(description = "Text for panel", example = "Test", required = true)
    private String text;
    @Schema(description = "Account of panel", required = true)
    private String account;
}
