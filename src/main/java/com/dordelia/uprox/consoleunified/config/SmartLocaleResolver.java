/*
 * Chooses the response locale from the Accept-Language header and falls back to the JVM default
 * locale when the header is missing, empty or malformed, or when it matches none of
 * WebMvcConfiguration.LOCALES.
 */
package com.dordelia.uprox.consoleunified.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;

import org.springframework.lang.NonNull;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

public class SmartLocaleResolver extends AcceptHeaderLocaleResolver {

  @Override
  @NonNull
  public Locale resolveLocale(@NonNull HttpServletRequest request) {

    if (request.getHeader("Accept-Language") == null || "".equals(request.getHeader("Accept-Language"))) {
      return Locale.getDefault();
    }

    try {
      String lang = request.getHeader("Accept-Language");
      if (
        lang != null
        && lang.contains("_")
      ) {
        // Межнет может присылать такие локали как ru_RU - для матчинга надоть обрезать то что после _
        lang = lang.split("_")[0];
      }
      Locale locale = null;
      if (lang != null) {
        List<Locale.LanguageRange> list = Locale.LanguageRange.parse(lang);
        // Locale.lookup picks the best supported locale for the weighted ranges, so
        // "en-US,ru;q=0.8" prefers English if it is supported; it returns null when nothing
        // matches.
        locale = Locale.lookup(list, WebMvcConfiguration.LOCALES);
      }

      if (locale != null) {
        return locale;
      } else {
        return Locale.getDefault();
      }
    } catch (IllegalArgumentException ex) {
      return Locale.getDefault();
    }
  }

}
