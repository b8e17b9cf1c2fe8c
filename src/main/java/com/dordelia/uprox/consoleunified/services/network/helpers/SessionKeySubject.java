/*
 * Subject registry keyed by a Long, carrying maps of values.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SessionKeySubject extends BaseSubject<Long, Map<String, Object>> {
}
