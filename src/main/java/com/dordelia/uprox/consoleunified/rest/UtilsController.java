/*
 * Provides a single server utility endpoint that triggers an application restart through a static
 * call on the application class and answers with a CustomResponse holding true.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.ConsoleUnifiedApplication;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/server/utils")
@RequiredArgsConstructor
@Tag(name = "server_utils")
public class UtilsController {

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/restart")
    @Operation(description = "restart server", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Boolean> restart() {
        // The restart is requested on a GET; true is sent only if restart() returns without
        // throwing, so it confirms the call was made, not that the restart finished.
        ConsoleUnifiedApplication.restart();
        return new CustomResponse<>(true);
    }
}
