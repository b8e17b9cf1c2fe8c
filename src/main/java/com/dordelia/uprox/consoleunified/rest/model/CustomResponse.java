/*
 * Wraps API answers as a record holding either a result or an error; each one-argument constructor
 * fills one component and sets the other to null.
 */
package com.dordelia.uprox.consoleunified.rest.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Class that returns as a result of request to API.")
public record CustomResponse<T>(
        @Schema(title = "Result of request. It is empty if we have error", example = "404", required = true) T result,
        @Schema(title = "Error information. It is empty if we does not have any error") CustomResponseError error) {

    public CustomResponse(T result) {
        this(result, null);
    }

    public CustomResponse(CustomResponseError error) {
        this(null, error);
    }
}
