/*
 * Hooks the JWT filters into a Spring Security HttpSecurity chain. configure builds the login
 * filter from the shared AuthenticationManager, the security settings, the message source, the
 * JSON mapper and the locale resolver. It places that filter ahead of the standard
 * username/password filter. The authorization filter gets the same manager plus the token prefix
 * and signing secret.
 */
package com.dordelia.uprox.consoleunified.config.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.LocaleResolver;

@Component
@RequiredArgsConstructor
public class HttpConfigurer extends AbstractHttpConfigurer<HttpConfigurer, HttpSecurity> {
    private final SecurityConstants securityConstants;
    private final MessageSource messageSource;
    private final ObjectMapper objectMapper;
    private final LocaleResolver localeResolver;

    @Override
    public void configure(HttpSecurity http) {
        // The shared AuthenticationManager is read in configure rather than in init because by
        // this phase HttpSecurity has made it available.
        AuthenticationManager authenticationManager = http.getSharedObject(AuthenticationManager.class);

        http.addFilterBefore(new JWTAuthenticationFilter(authenticationManager, securityConstants,
                                        messageSource, objectMapper, localeResolver),
                        UsernamePasswordAuthenticationFilter.class);
        http.addFilter(new JWTAuthorizationFilter(authenticationManager, securityConstants.TOKEN_PREFIX, securityConstants.SECRET));
    }

}
