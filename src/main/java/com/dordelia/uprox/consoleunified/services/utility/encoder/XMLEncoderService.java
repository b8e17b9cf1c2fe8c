/*
 * Turns events and heartbeats into framed XML strings and checks the one-byte reply of the
 * receiving station. encodeEvent picks the packet type in a fixed order: picture data first, then
 * a valid location, and otherwise a plain packet. Every packet built here, the standard heartbeat
 * included, goes through frame. frame marshals the packet with the shared JAXBContext and wraps it
 * in the XMLConstants markers. The remote.xml.line.value setting is passed into each packet as its
 * line. decodeResponse looks only at the first byte received.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra;
import com.dordelia.uprox.consoleunified.domain.pojo.xml.PacketWithBinary;
import com.dordelia.uprox.consoleunified.domain.pojo.xml.PacketWithGPS;
import com.dordelia.uprox.consoleunified.domain.pojo.xml.PacketWithVideo;
import com.dordelia.uprox.consoleunified.domain.pojo.xml.XmlPacket;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;
import com.dordelia.uprox.consoleunified.utils.ASServerResponses;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Encodes events as XML packets framed by XMLConstants. An event with picture data becomes one
 * packet with the picture (one) or a video of them (several); a valid location adds a GPS element.
 */
@Slf4j
@Service
public class XMLEncoderService extends AEncoderService {
    private final HeartBeatConstants heartBeatConstants;
    private final String line;
    private final JAXBContext context;

    public XMLEncoderService(HeartBeatConstants heartBeatConstants,
                             @Value("${remote.xml.line.value}") String line) throws JAXBException {
        this.heartBeatConstants = heartBeatConstants;
        this.line = line;
        // The context is built once for all four packet classes. JAXBContext is thread-safe while
        // a Marshaller is not, which is why frame makes a new Marshaller on each call. A packet
        // class missing from this list would fail to marshal.
        this.context = JAXBContext.newInstance(XmlPacket.class, PacketWithGPS.class, PacketWithBinary.class, PacketWithVideo.class);
    }

    @Override
    public String getInteriorHeartBeat() {
        return heartBeatConstants.getInteriorXMLHeartbeat();
    }

    @Override
    public String getStandardHeartBeat(@NonNull EventDTO eventDTO) {
        XmlPacket packet = new XmlPacket(eventDTO, line);
        // Starts from the event's ordinary packet and overwrites only its event code with the
        // configured standard heartbeat code, so every other field still comes from eventDTO.
        packet.getSignal().setEventCode(heartBeatConstants.getStandardHeartbeat());
        return frame(packet);
    }

    @Override
    public String encodeEvent(@NonNull EventDTO event, boolean isSimple) {
        if (event.getDataList() != null && !event.getDataList().isEmpty()) {
            // A single picture is sent as a jpg binary. Two or more are merged into one avi by
            // PhotoToAviDataConverter, so the station always gets one packet per event.
            if (event.getDataList().size() == 1) {
                return frame(new PacketWithBinary(event, line, "Photo", "jpg", event.getDataList().getFirst()));
            }
            return frame(new PacketWithVideo(event, line, "Video", "avi",
                    PhotoToAviDataConverter.convertImagesToAvi(event.getDataList())));
        }
        EventExtra extra = event.getExtra();
        // Pictures take precedence, so an event that has both pictures and a location sends no GPS
        // element. A location that fails EventLocation.isValid, such as 0,0 or latitude 95, falls
        // through to the plain packet.
        if (extra != null && extra.getLocation() != null && extra.getLocation().isValid()) {
            return frame(new PacketWithGPS(event, line, String.valueOf(extra.getLocation().getLatitude()),
                    String.valueOf(extra.getLocation().getLongitude()), extra.getUser()));
        }
        return frame(new XmlPacket(event, line));
    }

    private String frame(Object packet) {
        try {
            Marshaller marshaller = context.createMarshaller();
            // JAXB_FRAGMENT stops the marshaller from writing its own XML declaration, so the
            // hand-written declaration below is the only one in the output.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter writer = new StringWriter();
            marshaller.marshal(packet, writer);
            // The result is XML_START, then the declaration, then the marshalled packet text taken
            // from the StringWriter, then XML_END.
            return XMLConstants.XML_START + "<?xml version=\"1.0\"?>" + writer + XMLConstants.XML_END;
        } catch (JAXBException e) {
            log.error("Can't encode packet {} | ", packet, e);
            // A marshalling error is logged and returned as an empty string instead of an
            // exception.
            return "";
        }
    }

    /**
     * The station acknowledges a packet with the ACK byte 0x06.
     */
    public CSRResponse decodeResponse(int readCount, byte[] readCharArray) {
        // Checking readCount first keeps stale array content from counting as a reply. A count of
        // 0 or any other first byte gives FAIL, and bytes after the first are not looked at.
        if (readCount > 0 && readCharArray[0] == ASServerResponses.SIA_ACK) {
            return CSRResponse.OK;
        }
        log.warn("Does not receive ACK from AlarmStation");
        return CSRResponse.FAIL;
    }
}
