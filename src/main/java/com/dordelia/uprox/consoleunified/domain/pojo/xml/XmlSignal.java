/*
 * Maps one alarm event to the Signal element. Both constructors prefix the event code with the q
 * value, fix EvType to CID, copy group and zone into Area and Zone, and render the event time as
 * text. Only the six-argument constructor fills Comment, from the temperature in the event extra.
 */
package com.dordelia.uprox.consoleunified.domain.pojo.xml;

import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
@XmlRootElement(name = "Signal")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"evType", "eventCode", "group", "zone", "date", "comment"})
public class XmlSignal {
    @XmlAttribute(name = "EvType")
    private String evType;
    @XmlAttribute(name = "Event")
    private String eventCode;
    @XmlElement(name = "Area")
    private String group;
    @XmlElement(name = "Zone")
    private String zone;
    @XmlElement(name = "Date")
    private String date;
    @XmlElement(name = "Comment")
    private String comment;

    public XmlSignal(String q, String eventCode, String group, String zone, LocalDateTime time) {
        this.evType = "CID";
        // This is plain string concatenation: q 1 and code 130 give 1130, and a null part appears
        // as the text null.
        this.eventCode = q + eventCode;
        this.group = group;
        this.zone = zone;
        this.date = formatTime(time);
    }

    public XmlSignal(String q, String eventCode, String group, String zone, LocalDateTime time, EventExtra eventExtra) {
        this.evType = "CID";
        this.eventCode = q + eventCode;
        this.group = group;
        this.zone = zone;
        this.date = formatTime(time);
        this.comment = buildOptionalExtendedData(eventExtra);
    }

    // A missing time falls back to the current system-zone time, so Date is never empty. The
    // output is day, month, four-digit year, a space, then 24-hour time, 17 characters in all.
    private String formatTime(LocalDateTime time) {
        if (time == null) {
            time = LocalDateTime.now();
        }
        var dateFormat = DateTimeFormatter.ofPattern("ddMMyyyy HH:mm:ss");
        return time.format(dateFormat);
    }

    private String buildOptionalExtendedData(EventExtra extraData) {
        if (extraData != null && extraData.getTemperature() != null) {
            return "Temperature " + extraData.getTemperature() + "C";
        }
        // Returns empty rather than null, which keeps the Comment element present.
        return "";
    }
}
