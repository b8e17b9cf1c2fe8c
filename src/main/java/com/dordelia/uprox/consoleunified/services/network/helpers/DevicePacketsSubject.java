/*
 * Subject registry keyed by PacketKey, carrying maps of values.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DevicePacketsSubject extends BaseSubject<PacketKey, Map<String, Object>>{
}
