/*
 * Error body sent to clients: a numeric code, a message and an optional list of details. These
 * match the three results of BaseException: getCode, formMessage and formListErrors.
 */
package com.dordelia.uprox.consoleunified.rest.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Error information of a request")
public class CustomResponseError {
    @Schema(title = "Error code", example = "400")
    private int code;
    @Schema(title = "Error message")
    private String message;
    @Schema(title = "Details of the error, if any")
    private List<String> errors;
}
