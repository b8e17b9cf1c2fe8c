/*
 * Turns the configured remote server type into the two strings the encoders need for it: the
 * ending appended to each message and the interior heartbeat. The constructor parses the type
 * once, then derives both strings from it, so each getter returns a value fixed at startup. A type
 * name that matches no constant is logged and treated as OTHER, which gets the OTHER ending and
 * heartbeat.
 */
package com.dordelia.uprox.consoleunified.services.utility;

import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDConstants;
import com.dordelia.uprox.consoleunified.domain.pojo.ExternalServerType;
import com.dordelia.uprox.consoleunified.services.utility.encoder.HeartBeatConstants;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ForwarderUtilsImpl implements IForwarderUtils {
    private final String SERVER_END;
    private final String SERVER_TYPE;
    private final String SURGARD_INTERIOR_HEARTBEAT;
    private final ExternalServerType EXTERNAL_SERVER_TYPE;
    private final HeartBeatConstants heartbeatConstants;

    public ForwarderUtilsImpl(@Value("${remote.server.type}") String serverType,
                              HeartBeatConstants heartbeatConstants) {
        this.SERVER_TYPE = serverType;
        this.heartbeatConstants = heartbeatConstants;
        // Must be set before the next two calls, because both switch on it; a null value there
        // would make the switch throw.
        this.EXTERNAL_SERVER_TYPE = initiateServerType();
        this.SERVER_END = initiateServerEnd();
        this.SURGARD_INTERIOR_HEARTBEAT = initiateSurgardInteriorHeartBeat();
    }

    @Override
    public String getServerEnd() {
        return SERVER_END;
    }

    @Override
    public String getSurgardInteriorHeartbeat() {
        return SURGARD_INTERIOR_HEARTBEAT;
    }

    private ExternalServerType initiateServerType() {
        try {
            // Enum names match case-sensitively, so a property value of "ritm" fails here and
            // falls back to OTHER.
            return ExternalServerType.valueOf(SERVER_TYPE);
        } catch (IllegalArgumentException ex) {
            log.error("Can't parse server type {}", SERVER_TYPE);
            return ExternalServerType.OTHER;
        }
    }

    private String initiateServerEnd() {
        switch (EXTERNAL_SERVER_TYPE) {
            case RITM -> {
                return ContactIDConstants.RITM_END;
            }
            case FENIKS -> {
                return ContactIDConstants.FENIKS_END;
            }
            case INTEGRAL -> {
                return ContactIDConstants.INTEGRAL_END;
            }
            // Any type without its own case, OTHER included, gets the OTHER ending.
            default -> {
                return ContactIDConstants.OTHER_END;
            }
        }
    }

    private String initiateSurgardInteriorHeartBeat() {
        switch (EXTERNAL_SERVER_TYPE) {
            case RITM -> {
                return heartbeatConstants.getInternalHeartbeatRitm();
            }
            case FENIKS -> {
                return heartbeatConstants.getInternalHeartbeatFeniks();
            }
            case INTEGRAL -> {
                return heartbeatConstants.getInternalHeartbeatIntegral();
            }
            // OTHER and every unlisted constant share the same heartbeat.
            case OTHER -> {
                return heartbeatConstants.getInternalHeartbeatOther();
            }
            default -> {
                return heartbeatConstants.getInternalHeartbeatOther();
            }
        }
    }
}
