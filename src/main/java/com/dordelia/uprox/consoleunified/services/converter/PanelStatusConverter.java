/*
 * Builds a map holding only the panel status fields asked for by name. The serial number and main
 * channel come from the status itself, while the account, block state and connection state are
 * looked up through the injected services, all keyed by the panel serial.
 */
package com.dordelia.uprox.consoleunified.services.converter;

import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.domain.pojo.PanelStatus;
import com.dordelia.uprox.consoleunified.services.account.IAccountService;
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountService;
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The type PanelStatusConverter converter help display information about panel. This class create new map and fill it
 * by requested fields of the given panel status.
 */
@Component
@RequiredArgsConstructor
public class PanelStatusConverter extends Converter<PanelStatus> {

    /**
     * The serial-to-account mapping comes from panelAccountService; accountService only formats
     * the account it returns.
     */
    private final IAccountService accountService;
    private final PanelAccountService panelAccountService;
    private final IBlackListService blackListService;
    private final PanelStatusTracker panelStatusTracker;

    @Override
    public Map<String, Object> convert(PanelStatus panelStatus, Collection<String> fields) {
        // Keys appear only for names present in fields, and names this method does not check are
        // ignored, so an empty collection yields an empty map.
        Map<String, Object> res = new HashMap<>();
        if (fields.contains("serial_number")) {
            res.put("serial_number", panelStatus.getSerial());
        }

        if (fields.contains("account")) {
            // When no account is mapped to the serial, the empty string goes to processAccount, so
            // the value is whatever its prefix rules make of "".
            res.put("account", accountService.processAccount(panelAccountService
                    .getPanelAccount(panelStatus.getSerial()).orElse("")));
        }

        if (fields.contains("blocked")) {
            // The Optional account is passed as is, empty included, so the black list service
            // decides the result for panels with no known account.
            res.put("blocked", blackListService.isBlocked(panelAccountService.getPanelAccount(panelStatus.getSerial())));
        }

        if (fields.contains("connected")) {
            res.put("connected", panelStatusTracker.panelConnected(panelStatus.getSerial()));
        }

        // Nests the connection state for CLOUD and for DIRECT beside the main channel taken from
        // the status, unlike "connected", which asks the tracker without naming a source.
        if (fields.contains("connection")) {
            Map<String, Object> connectionStatus = new HashMap<>();
            connectionStatus.put("cloud", panelStatusTracker.panelConnected(panelStatus.getSerial(),
                    EventSource.CLOUD));
            connectionStatus.put("direct", panelStatusTracker.panelConnected(panelStatus.getSerial(),
                    EventSource.DIRECT));
            connectionStatus.put("main_channel", panelStatus.getMainChannel());
            res.put("connection", connectionStatus);
        }

        return res;
    }
}
