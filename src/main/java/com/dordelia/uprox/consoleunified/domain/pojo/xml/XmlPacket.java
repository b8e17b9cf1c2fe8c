/*
 * Builds a plain Packet element holding only an event signal, with no attachment or position.
 * Unlike the attachment packets, it passes the event's extra data so the signal can carry a
 * Comment.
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

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "Packet")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPacket {
    @XmlAttribute(name = "ID")
    private String account;
    @XmlAttribute(name = "CallerId")
    private String serialNumber;
    @XmlAttribute(name = "Line")
    private String line;
    @XmlElement(name = "Signal")
    private XmlSignal signal;

    public XmlPacket(EventDTO event, String line) {
        // With the six-argument constructor, Comment is always set, to an empty string when no
        // temperature is present, so an empty Comment element is still written.
        this.signal = new XmlSignal(event.getQ(), event.getEventCode(), event.getGroup(), event.getZone(), event.getTimeOfEvent(), event.getExtra());
        this.account = event.getAccount();
        this.serialNumber = String.valueOf(event.getDevice());
        this.line = line;
    }
}
