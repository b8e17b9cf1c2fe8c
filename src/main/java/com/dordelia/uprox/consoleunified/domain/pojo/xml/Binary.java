/*
 * Holds one binary attachment as the JAXB-mapped Binary element. The constructor records type,
 * extension and raw byte count as attributes, and hands the bytes to BinaryData, which carries
 * them Base64-encoded as the Data child.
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
@ToString
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "Binary")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"type", "ext", "length", "data"})
public class Binary {
    @XmlAttribute(name = "Type")
    private String type;
    @XmlAttribute(name = "Ext")
    private String ext;
    @XmlAttribute(name = "Length")
    private String length;
    @XmlElement(name = "Data")
    private BinaryData data;

    public Binary(String type, String ext, byte[] data) {
        this.type = type;
        this.ext = ext;
        // Length counts raw bytes, not encoded characters, so 3 input bytes give Length 3 here but
        // Length 4 on the Data child. The data argument must be non-null because its length is
        // read.
        this.length = String.valueOf(data.length);
        this.data = new BinaryData(data);
    }
}
