/*
 * Declares POST /login with login and password request parameters, so the operation appears in the
 * OpenAPI description under the login tag.
 */
package com.dordelia.uprox.consoleunified.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "login")
public class LoginController {
    /**
     * The body only throws IllegalStateException, so any request that actually reaches this
     * handler fails. The exception text states that authentication is handled by the Spring
     * Security filters.
     */
    @Operation(summary = "Method to authorize (log in) to the server and obtain JWT token for further work with API")
    @PostMapping("/login")
    public void fakeLogin(@Parameter(name = "Login") @RequestParam("login") String login,
                          @Parameter(name = "Password") @RequestParam("password") String password) {
        throw new IllegalStateException("This method shouldn't be called. It's implemented by Spring Security filters.");
    }
}
