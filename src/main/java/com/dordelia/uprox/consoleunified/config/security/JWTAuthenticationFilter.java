/*
 * Handles login requests by taking a login and password from request parameters or a JSON body and
 * authenticating them with the AuthenticationManager. On success it answers with a signed JWT, in
 * headers and in a JSON body. On failure it clears the security context, logs the caller's address
 * and returns a localized error object. It writes the response itself and does not pass the
 * request further down the chain.
 */
package com.dordelia.uprox.consoleunified.config.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponseError;
import com.dordelia.uprox.consoleunified.utils.Tuple;
import com.dordelia.uprox.consoleunified.utils.Utils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.servlet.LocaleResolver;

@RequiredArgsConstructor
@Slf4j
public class JWTAuthenticationFilter extends UsernamePasswordAuthenticationFilter {
    private final AuthenticationManager authenticationManager;
    private final SecurityConstants securityConstants;
    private final MessageSource messageSource;
    private final ObjectMapper objectMapper;
    private final LocaleResolver localeResolver;


    @Override
    public Authentication attemptAuthentication(HttpServletRequest req,
            HttpServletResponse res) throws AuthenticationException
    {
        // An unreadable or malformed JSON body surfaces as IOException. It is turned into
        // BadCredentialsException, which the base filter routes to unsuccessfulAuthentication.
        try
        {
            Tuple<String, String> credentials = getAuthCredentials(req);
            log.trace("Credentials for login: {}", credentials.first);
            return authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(
                            credentials.first,
                            credentials.second,
                            new ArrayList<>()));
        } catch (IOException e)
        {
            log.trace("Security exception wrong credentials");
            throw new BadCredentialsException("Wrong request");
        }
    }

    private Tuple<String, String> getAuthCredentials(HttpServletRequest req) throws IOException {
        String login;
        String password;
        // Parameters are used when a "Password" parameter exists, or when "login" or "Login" is
        // present together with "password". Lowercase names win. For ?Login=a&password=b the
        // result is (a, b). For ?login=a alone the JSON body is read instead. With only
        // "Password", the login stays null.
        if ((req.getParameter("Password") != null) || (((req.getParameter("login") != null) || (req.getParameter("Login") != null)) && (req.getParameter("password") != null))) {
            if (req.getParameter("login") != null) login = req.getParameter("login");
            else login = req.getParameter("Login");

            if (req.getParameter("password") != null) password = req.getParameter("password");
            else password = req.getParameter("Password");
        } else {
            // The JSON body's login and password fields are used.
            JsonNode credentials = objectMapper.readTree(req.getInputStream());
            // A missing or JSON-null field gives null instead of text.
            login = credentials.path("login").asText(null);
            password = credentials.path("password").asText(null);
        }
        return new Tuple<>(login, password);
    }


    @Override
    protected void successfulAuthentication(HttpServletRequest req,
            HttpServletResponse res, FilterChain chain,
            Authentication auth) throws IOException {

        // The cast expects the principal to be Spring's User, as CustomUserDetailsService returns.
        // The expiry is now plus EXPIRATION_TIME in milliseconds, so 3600000 gives a token valid
        // for one hour. The secret's bytes key an HMAC-SHA512 signature.
        String token = JWT.create()
                .withSubject(((User) auth.getPrincipal()).getUsername())
                .withExpiresAt(new Date(System.currentTimeMillis() + securityConstants.EXPIRATION_TIME))
                .sign(Algorithm.HMAC512(securityConstants.SECRET.getBytes()));

        res.addHeader(SecurityConstants.HEADER_STRING, securityConstants.TOKEN_PREFIX + token);
        // The expiration header and the body field hold the configured lifetime, not an absolute
        // time.
        res.addHeader(SecurityConstants.EXPIRATION_HEADER, String.valueOf(securityConstants.EXPIRATION_TIME));

        Map<String, Object> map = new HashMap<>();
        map.put("access_token", securityConstants.TOKEN_PREFIX + token);
        map.put("expiration", String.valueOf(securityConstants.EXPIRATION_TIME));
        // chain is never invoked, so this body is the whole response.
        Utils.writeObjectToResponse(new CustomResponse<>(map), res);
    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request,
            HttpServletResponse response, AuthenticationException failed) throws IOException {
        // clear security context
        SecurityContextHolder.clearContext();
        // handle response message

        CustomResponseError error = new CustomResponseError();

        // When the X-FORWARDED-FOR header is present, its value is logged as given. Otherwise the
        // connection's remote address is used.
        String ipAddress = request.getHeader("X-FORWARDED-FOR");
        if (ipAddress == null) {
            ipAddress = request.getRemoteAddr();
        }

        log.warn("Unsuccessful Authentication from ip {}", ipAddress);

        // The 400 code goes into the error body, and the message text is looked up for the
        // request's resolved locale.
        error.setCode(HttpStatus.BAD_REQUEST.value());
        error.setMessage(messageSource.getMessage("errors.BadLoginCredentialsException",
                null, localeResolver.resolveLocale(request)));

        Utils.writeObjectToResponse(new CustomResponse<>(error), response);
    }
}
