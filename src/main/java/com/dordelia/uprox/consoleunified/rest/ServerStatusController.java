/*
 * Builds one status snapshot for GET /api/server/status/ and collects everything into a single
 * map. It reads live connection state, counters and timestamps from the injected AForwarder, the
 * last-sent event time, the build version, fixed list-mode values, three JVM system properties and
 * the configuration-age flag. Timestamps are formatted by those collaborators using the caller's
 * date_format pattern. The map is rebuilt on every call, so the values reflect the moment of the
 * request and nothing is cached.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.services.forwarder.ILastSendEventsService;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.AForwarder;
import com.dordelia.uprox.consoleunified.services.settings.ISettingsFileService;
import com.dordelia.uprox.consoleunified.utils.VersionUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/server/status")
@AllArgsConstructor
@Tag(name = "server_status")
@Slf4j
public class ServerStatusController {
    /**
     * DecimalFormat is not thread-safe, so each request thread gets its own instance. The #.##
     * pattern keeps at most two fraction digits and drops trailing zeros, so 2.0 prints as 2 and
     * 3.14159 as 3.14.
     */
    private final static ThreadLocal<DecimalFormat> df2 = ThreadLocal.withInitial(() -> new DecimalFormat("#.##"));
    private final AForwarder forwarder;
    private final ILastSendEventsService lastSendEvents;
    private final ISettingsFileService settingsFileService;

    @CrossOrigin(methods = {RequestMethod.GET})
    @GetMapping(value = {"/"})
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get status of server.")
    public CustomResponse<Map<String, Object>> getServerStatus(
            @Parameter(name = "date_format", description = "Date formatter")
            @RequestParam(value = "date_format", defaultValue = "yyyy-MM-dd HH:mm:ss", required = false) String dateFormat) {
        log.trace("Get server status");
        // HashMap keeps no key order, so the order of fields in the JSON response is not fixed.
        Map<String, Object> res = new HashMap<>();
        res.put("connected", forwarder.isConnectionEstablished());
        res.put("connection_lost", forwarder.getConnectionLostTimeFormatted(dateFormat));
        res.put("connection_established", forwarder.getConnectionEstablishedTimeFormatted(dateFormat));
        res.put("working", forwarder.getServiceWork());
        res.put("events_in_queue", forwarder.getCountOfEventsInQueue());
        // The speed is sent as a formatted string, not a number.
        res.put("events_forwarding_speed", df2.get().format(forwarder.getSpeed()));
        res.put("total_events_count", forwarder.getCountOfEventsForPeriod());
        res.put("events_count_current", forwarder.getCurrentCountOfEvents());
        res.put("last_send_event", lastSendEvents.getLastSendTimestampFormatted(dateFormat));
        res.put("server_version", VersionUtil.readVersionIfAny());
        // White list state is reported as fixed values
        res.put("white_list_working", true);
        res.put("white_list_type", "black_list");

        // System.getProperty returns the raw string, or null when the property is unset, so these
        // three entries hold strings or null, not booleans.
        res.put("cloud_integration_on", System.getProperty("maks.integration.server.on"));
        res.put("udp_incoming_on", System.getProperty("udp.server.work"));
        res.put("tcp_incoming_on", System.getProperty("tcp.server.work"));

        res.put("is_old_configuration", settingsFileService.isOldConfiguration());

        log.trace("Server status is: {}", res);
        return new CustomResponse<>(res);
    }
}
