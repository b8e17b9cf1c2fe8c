/*
 * Assembles a Packet element that carries one event signal plus a GPS child. Account, device and
 * signal come from the given EventDTO, while coordinates and user info pass straight to the GPS
 * constructor, which adds its fixed EvType and Event codes.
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
@NoArgsConstructor
@AllArgsConstructor
@ToString
@XmlRootElement(name = "Packet")
@XmlAccessorType(XmlAccessType.FIELD)
public class PacketWithGPS {
    @XmlAttribute(name = "ID")
    private String account;
    @XmlAttribute(name = "CallerId")
    private String serialNumber;
    @XmlAttribute(name = "Line")
    private String line;
    @XmlElement(name = "Signal")
    private XmlSignal signal;
    @XmlElement(name = "GPS")
    private GPS gps;

    public PacketWithGPS(EventDTO event, String line, String latitude, String longitude, String userInfo) {
        // The event's extra data is not passed on here, so the Signal has no Comment element.
        this.signal = new XmlSignal(event.getQ(), event.getEventCode(), event.getGroup(), event.getZone(), event.getTimeOfEvent());
        this.account = event.getAccount();
        // String.valueOf turns the device value into the CallerId text.
        this.serialNumber = String.valueOf(event.getDevice());
        this.line = line;
        this.gps = new GPS(latitude, longitude, userInfo);
    }
}
