/*
 * Maps a position report to the GPS element. Latitude, longitude and user info become child
 * elements copied through as given, while the EvType and Event attributes are filled with fixed
 * codes.
 */
package com.dordelia.uprox.consoleunified.domain.pojo.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@XmlRootElement(name = "GPS")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"evType", "eventCode", "latitude", "longitude", "userInfo"})
public class GPS {
    @XmlAttribute(name = "EvType")
    private String evType;
    @XmlAttribute(name = "Event")
    private String eventCode;
    @XmlElement(name = "Latitude")
    private String latitude;
    @XmlElement(name = "Longitude")
    private String longitude;
    @XmlElement(name = "UserInfo")
    private String userInfo;

    public GPS(String latitude, String longitude, String userInfo) {
        // Only this constructor sets the fixed CID and E772 values; the generated constructors
        // take them from the caller. Coordinates are neither parsed nor range-checked.
        this.evType = "CID";
        this.eventCode = "E772";
        this.latitude = latitude;
        this.longitude = longitude;
        this.userInfo = userInfo;
    }
}
