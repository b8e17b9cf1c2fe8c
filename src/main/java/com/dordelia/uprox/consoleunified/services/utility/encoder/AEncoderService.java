/*
 * Base for event encoders: encode picks the output by event type, sending both heartbeat kinds to
 * their own builders and everything else to encodeEvent.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;

import org.springframework.lang.NonNull;

public abstract class AEncoderService {

    public abstract String getInteriorHeartBeat();

    public abstract String getStandardHeartBeat(@NonNull EventDTO eventDTO);

    public abstract String encodeEvent(@NonNull EventDTO eventDTO, boolean isSimple);



    /**
     * isSimple reaches only encodeEvent, and the interior heartbeat uses no event data at all.
     */
    public String encode(@NonNull EventDTO eventDTO, boolean isSimple) {
        switch (eventDTO.getType()) {
            case HEARTBEAT -> {
                return getStandardHeartBeat(eventDTO);
            }
            case INTERIOR_HEARTBEAT -> {
                return getInteriorHeartBeat();
            }
            default -> {
                return encodeEvent(eventDTO, isSimple);
            }
        }
    }
}
