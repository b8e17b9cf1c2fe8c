/*
 * Holds the JWT secret, expiration time and token prefix, read from the jwt.* properties, plus the
 * fixed header names. EXPIRATION_TIME is in milliseconds, since the login filter adds it to the
 * current time in milliseconds.
 */
package com.dordelia.uprox.consoleunified.config.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecurityConstants {
	public static final String HEADER_STRING = "Authorization";
	public static final String EXPIRATION_HEADER = "ExpirationTime";
	public final String SECRET;
	public final int EXPIRATION_TIME;
	public final String TOKEN_PREFIX;

	public SecurityConstants(@Value("${jwt.secret}") final String secret,
	                         @Value("${jwt.expiration.time}") final int expirationTime,
	                         @Value("${jwt.token.prefix}") final String tokenPrefix) {
		SECRET = secret;
		EXPIRATION_TIME = expirationTime;
		TOKEN_PREFIX = tokenPrefix;
	}
}
