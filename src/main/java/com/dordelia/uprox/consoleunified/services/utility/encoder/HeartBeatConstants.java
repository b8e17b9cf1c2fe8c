package com.dordelia.uprox.consoleunified.services.utility.encoder;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Getter
@Service
public class HeartBeatConstants {

    private final String standardHeartbeat = "E602";

    private final String interiorHeartbeat = "E001";

    private final byte specialByte = (byte) 254;

    private final String internalHeartbeatOther = "1001           @    \u0014";

    private final String internalHeartbeatIntegral = "1001           @    \u0614";

    private final String internalHeartbeatFeniks = "1001           @    \u0014";

    private final String interiorXMLHeartbeat = "\u0002<?xml version=\"1.0\"?><Heartbeat/>\u0003";

    @Value("${heartbeat.internal.ritm.account}")
    private String internalHeartbeatRitmAccount;

    public String getInternalHeartbeatRitm() {
        return "5040 18" + internalHeartbeatRitmAccount + "E60300000\u0014";
    }
}
