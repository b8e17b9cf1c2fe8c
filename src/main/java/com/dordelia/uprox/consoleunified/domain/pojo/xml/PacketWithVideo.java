/*
 * Assembles a Packet element with an event signal and a video attachment. It mirrors
 * PacketWithBinary, except that the Binary child is a BinaryVideo, which adds DataType V to the
 * same Type, Ext and Length attributes and Base64 Data child.
 */
package com.dordelia.uprox.consoleunified.domain.pojo.xml;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "Packet")
@XmlAccessorType(XmlAccessType.FIELD)
public class PacketWithVideo {
    @XmlAttribute(name = "ID")
    private String account;
    @XmlAttribute(name = "CallerId")
    private String serialNumber;
    @XmlAttribute(name = "Line")
    private String line;
    @XmlElement(name = "Signal")
    private XmlSignal signal;
    @XmlElement(name = "Binary")
    private BinaryVideo binary;

    /**
     * The event must be non-null because every header and signal field is read from it. The data
     * must be non-null because BinaryVideo reads its length.
     */
    public PacketWithVideo(EventDTO event, String line, String type, String ext, byte[] data) {
        this.signal = new XmlSignal(event.getQ(), event.getEventCode(), event.getGroup(), event.getZone(), event.getTimeOfEvent());
        this.account = event.getAccount();
        this.serialNumber = String.valueOf(event.getDevice());
        this.line = line;
        this.binary = new BinaryVideo(type, ext, data);
    }
}
