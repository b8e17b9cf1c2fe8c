/*
 * Authenticates a request from a JWT before the rest of the filter chain runs. It reads the header
 * named by SecurityConstants.HEADER_STRING, strips the configured prefix and verifies the rest as
 * an HMAC-512 token signed with the shared secret. When the token has a subject, it puts an
 * authentication with no authorities into the security context. A failed check is logged at trace
 * level and the request still goes on, so access rules further down decide what an unauthenticated
 * request may reach.
 */
package com.dordelia.uprox.consoleunified.config.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * Token check: a request whose Authorization header holds the prefix and a token signed by
 * JWTAuthenticationFilter runs as that token's user; any other request goes on unauthenticated.
 */
@Slf4j
public class JWTAuthorizationFilter extends BasicAuthenticationFilter {
    private final String tokenPrefix;
    private final String secret;

    public JWTAuthorizationFilter(AuthenticationManager authenticationManager, String tokenPrefix, String secret) {
        super(authenticationManager);
        this.tokenPrefix = tokenPrefix;
        this.secret = secret;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        String header = req.getHeader(SecurityConstants.HEADER_STRING);
        if (header != null && header.startsWith(tokenPrefix)) {
            try {
                // The prefix is cut by its length and the rest trimmed, so "Bearer   abc" with
                // prefix "Bearer " gives "abc". verify throws JWTVerificationException for a bad
                // signature, a different algorithm or an expired exp claim, and that lands in the
                // catch below.
                String user = JWT.require(Algorithm.HMAC512(secret.getBytes()))
                        .build()
                        .verify(header.substring(tokenPrefix.length()).trim())
                        .getSubject();
                if (user != null) {
                    SecurityContextHolder.getContext().setAuthentication(
                            new UsernamePasswordAuthenticationToken(user, null, new ArrayList<>()));
                }
            } catch (JWTVerificationException e) {
                log.trace("Wrong token | ", e);
            }
        }
        // Reached on every path, with or without a user set, so this filter never ends a request
        // itself.
        chain.doFilter(req, res);
    }
}
