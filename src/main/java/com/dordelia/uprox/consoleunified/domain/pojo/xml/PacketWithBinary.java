/*
 * Assembles a Packet element that carries one event signal plus one binary attachment. The
 * constructor reads the account, device and signal fields from an EventDTO and builds the Binary
 * child from the given type, extension and bytes.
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
public class PacketWithBinary {
    @XmlAttribute(name = "ID")
    private String account;
    @XmlAttribute(name = "CallerId")
    private String serialNumber;
    @XmlAttribute(name = "Line")
    private String line;
    @XmlElement(name = "Signal")
    private XmlSignal signal;
    @XmlElement(name = "Binary")
    private Binary binary;

    public PacketWithBinary(EventDTO event, String line, String type, String ext, byte[] data) {
        // Uses the five-argument XmlSignal constructor, so comment stays null and no Comment
        // element is written. A null event time becomes the current time.
        this.signal = new XmlSignal(event.getQ(), event.getEventCode(), event.getGroup(), event.getZone(), event.getTimeOfEvent());
        this.account = event.getAccount();
        this.serialNumber = String.valueOf(event.getDevice());
        this.line = line;
        this.binary = new Binary(type, ext, data);
    }
}
