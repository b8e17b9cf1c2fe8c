/*
 * Registers two Spring beans: a SmartLocaleResolver as the application's LocaleResolver, and a
 * RestTemplate with default settings under the bean name mainRestTemplate, so injection points can
 * pick it by that qualifier. LOCALES lists English as the one locale with messages.
 */
package com.dordelia.uprox.consoleunified.config;

import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.LocaleResolver;

@Configuration
public class WebMvcConfiguration {
  /**
   * The locales that have messages; any other Accept-Language falls back to the default.
   */
  public static final List<Locale> LOCALES = List.of(Locale.ENGLISH);

  @Bean
  public LocaleResolver localeResolver() {
    return new SmartLocaleResolver();
  }

  @Bean("mainRestTemplate")
  public RestTemplate mainRestTemplate() {
    return new RestTemplate();
  }
}
