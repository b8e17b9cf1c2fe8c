/*
 * Turns raw bytes into the Base64 text content of a Data element and records the encoded character
 * count in its Length attribute.
 */
package com.dordelia.uprox.consoleunified.domain.pojo.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.NonNull;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "Data")
@XmlAccessorType(XmlAccessType.FIELD)
public class BinaryData {
    @XmlAttribute(name = "Length")
    private String length;
    @XmlValue
    private String data;

    public BinaryData(@NonNull byte[] binary) {
        byte[] encoded = Base64.getEncoder().encode(binary);
        // Length is the encoded size: 4 characters for each started 3-byte group, padding
        // included. So 5 bytes encode to 8 characters, and an empty array gives Length 0 and empty
        // text.
        this.length = String.valueOf(encoded.length);
        this.data = new String(encoded);
    }
}
