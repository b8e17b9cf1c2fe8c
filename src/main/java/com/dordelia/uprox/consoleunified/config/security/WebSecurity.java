/*
 * Builds the Spring Security setup: a filter chain, a PBKDF2 password encoder and a CORS source.
 * The chain takes its CORS settings from corsConfigurationSource and disables CSRF. It then
 * registers URL rules in a fixed order, answers unauthenticated requests with a CustomResponse
 * error body, declares a login page, applies the injected HttpConfigurer and turns off HTTP
 * sessions. The Swagger paths are opened only when server.swagger.enabled is true.
 */
package com.dordelia.uprox.consoleunified.config.security;

import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponseError;
import com.dordelia.uprox.consoleunified.utils.Utils;

import java.util.Arrays;
import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@EnableWebSecurity
@Configuration
@RequiredArgsConstructor
public class WebSecurity {

    private final MessageSource messageSource;
    private final HttpConfigurer httpConfigurer;

    @Value("${server.swagger.enabled}")
    private Boolean SWAGGER_ENABLED;

    /**
     * @return the password encoder; passwords are kept and compared as PBKDF2 hashes, which take
     * a password of any length
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8();
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .cors(cors -> cors.configurationSource(corsConfigurationSource()))
                .csrf(AbstractHttpConfigurer::disable);

        if(SWAGGER_ENABLED){
            http.authorizeHttpRequests(authorize ->
                    authorize
                            .requestMatchers(
                                    "/v2/api-docs",
                                    "/swagger-resources/**",
                                    "/configuration/**",
                                    "/swagger-ui.html/**",
                                    "/webjars/**"
                            ).permitAll()
            );
        }

        http.authorizeHttpRequests(authorize -> authorize
                .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()
        );

        // This rule must come before the catch-all below, which would otherwise match first and
        // open these paths too.
        http.authorizeHttpRequests(authorize -> authorize
                .requestMatchers("/api/**").authenticated()
        );

        // Any path not matched above, including /login, is allowed without authentication.
        http.authorizeHttpRequests(authorize -> authorize
                .requestMatchers("/**").permitAll()
        );

        http
                .exceptionHandling(exceptionHandling -> exceptionHandling
                        .authenticationEntryPoint((request, response, authException) -> {
                            // Runs when a request to a protected path lacks valid authentication.
                            // The body carries code 401 and the errors.AuthRequiredException
                            // message for the current locale.
                            CustomResponseError customResponseError = new CustomResponseError();
                            customResponseError.setCode(HttpStatus.UNAUTHORIZED.value());
                            customResponseError.setMessage(messageSource.getMessage("errors.AuthRequiredException", null, LocaleContextHolder.getLocale()));
                            Utils.writeObjectToResponse(new CustomResponse<>(customResponseError), response);
                        })
                )
                .formLogin(formLogin -> formLogin
                        .loginPage("/login")
                        .permitAll()
                )
                .with(httpConfigurer, Customizer.withDefaults()) // Apply the HttpConfigurer with default settings
                .sessionManagement(sessionManagement -> sessionManagement
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                );

        return http.build();
    }

    /**
     * @return the cors configuration source
     */
    @Bean
    public CorsConfigurationSource corsConfigurationSource() {

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration configuration = new CorsConfiguration();

        // With the origin "*", allowCredentials has to stay false, because Spring rejects a
        // wildcard origin combined with credentials.
        configuration.setAllowedOrigins(Collections.singletonList("*"));
        configuration.setAllowCredentials(false);
        configuration.setAllowedHeaders(Arrays.asList("Authorization", "User-Agent", "Cache-Control", "Content-Type", "Accept-Language", "X-Requested-With"));
        configuration.setAllowedMethods(Arrays.asList("HEAD", "GET", "POST", "PUT", "DELETE", "OPTIONS"));
        // applyPermitDefaultValues fills only fields that are still unset, such as max age, so the
        // explicit lists above are kept for every path.
        source.registerCorsConfiguration("/**", configuration.applyPermitDefaultValues());

        return source;
    }
}
