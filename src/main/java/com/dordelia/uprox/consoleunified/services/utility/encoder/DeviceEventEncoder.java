/*
 * Single entry point that routes event encoding, reply decoding and packet counting to the XML,
 * SIA DC-09 or ContactID encoder by EncoderType. Any type other than XML and SIA_DC_09 goes to the
 * ContactID encoder.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DeviceEventEncoder {
    private final ContactIDEncoderService contactIDEncoderService;
    private final XMLEncoderService xmlEncoderService;
    private final SiaEncoderService siaEncoderService;

    @NonNull
    public String encodeEvent(@NonNull EventDTO event, @NonNull EncoderType type, boolean isSimple) {
        log.trace("Will encode event: {}, with type: {}, isSimple: {}", event, type, isSimple);
        if (event.getType() == null) {
            log.error("Event does not have type, can't process it. {}", event);
            return "";
        }
        if (event.getDataList() != null && !event.getDataList().isEmpty()) {
            if (EncoderType.XML == type) {
                // Data-list events always use the plain XML form: isSimple is ignored and the
                // heartbeat dispatch in encode is bypassed.
                return xmlEncoderService.encodeEvent(event, false);
            } else {
                return "";
            }
        }
        return switch (type) {
            case XML -> xmlEncoderService.encode(event, isSimple);
            // SIA goes straight to encodeEvent, not encode.
            case SIA_DC_09 -> siaEncoderService.encodeEvent(event, isSimple);
            default -> contactIDEncoderService.encode(event, isSimple);
        };
    }

    @NonNull
    public CSRResponse processResponseFromCSR(int readByteCount, byte[] readCharArray, @NonNull EncoderType type) {
        return switch (type) {
            case XML -> xmlEncoderService.decodeResponse(readByteCount, readCharArray);
            case SIA_DC_09 -> siaEncoderService.decodeResponse(readByteCount, readCharArray);
            default -> contactIDEncoderService.decodeResponse(readByteCount, readCharArray);
        };
    }

    public void incrementPacketNumber(@NonNull EncoderType encoderType) {
        // Only the SIA encoder keeps a packet number; for other types this does nothing.
        if (encoderType == EncoderType.SIA_DC_09) {
            siaEncoderService.incrementPacketNumber();
        }
    }
}
