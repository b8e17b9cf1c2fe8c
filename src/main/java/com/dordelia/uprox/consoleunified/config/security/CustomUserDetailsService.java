/*
 * Provides a single login account for Spring Security, taken from the integration.login and
 * integration.password properties. The password is encoded with the injected PasswordEncoder on
 * the first lookup and kept in a map. Any other login name is logged and rejected with
 * UsernameNotFoundException.
 */
package com.dordelia.uprox.consoleunified.config.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Slf4j
@Service("customUserDetailsService")
public class CustomUserDetailsService implements UserDetailsService {
    private final PasswordEncoder passwordEncoder;
    private Map<String, String> hardcoded;

    @Value("${integration.login}")
    private String ADMIN_LOGIN;
    @Value("${integration.password}")
    private String ADMIN_PASSWORD;

    @Override
    public UserDetails loadUserByUsername(String login)
            throws UsernameNotFoundException {
        // The map is fetched twice but built only on the first call. The four true flags mark the
        // account as enabled, not expired, with credentials not expired, and not locked.
        if (formHardcodedPermissions().containsKey(login)) {
            String password = formHardcodedPermissions().get(login);
            // The password is returned as the hash of the configured one, and the authentication
            // provider does the matching. No authorities are granted because the list is empty.
            return new User(login, password,
                    true, true, true,
                    true, getGrantedAuthorities());
        } else {
            log.warn("Someone try to login with wrong username: {}", login);
            throw new UsernameNotFoundException("Username not found");
        }
    }

    private List<GrantedAuthority> getGrantedAuthorities() {
        return new ArrayList<>();
    }

    private synchronized Map<String, String> formHardcodedPermissions() {
        if (hardcoded == null) {
            hardcoded = new HashMap<>();
            hardcoded.put(ADMIN_LOGIN, passwordEncoder.encode(ADMIN_PASSWORD));
        }
        return hardcoded;
    }

}
