/*
 * Decides whether an event's info should be enriched by joining Q and event code into one key and
 * checking it against a fixed set of four codes; for example, Q "E" and code "121" give "E121",
 * which is in the set.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;

import java.util.Set;

import org.springframework.lang.NonNull;

public class EncodeDecodeUtils {
    private static final Set<String> codesForEnriched = Set.of("E120", "E121", "E122", "E123");

    public static boolean infoShouldBeEnriched(@NonNull EventDTO event) {
        String eventCode = event.getQ() + event.getEventCode();
        return codesForEnriched.contains(eventCode);
    }

    /**
     * Same test, but true only for the XML encoder.
     */
    public static boolean infoShouldBeEnriched(@NonNull EventDTO event, EncoderType encoderType) {
        String eventCode = event.getQ() + event.getEventCode();
        return (encoderType.equals(EncoderType.XML) && codesForEnriched.contains(eventCode));
    }
}
