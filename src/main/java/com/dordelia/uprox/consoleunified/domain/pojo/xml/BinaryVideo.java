/*
 * Maps a video attachment to a Binary element shaped like Binary's, plus a DataType attribute. The
 * convenience constructor fixes DataType to V, stores the raw byte count as Length and nests the
 * bytes Base64-encoded in a BinaryData child.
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
@XmlType(propOrder = {"type", "ext", "dataType", "length", "data"})
public class BinaryVideo {
    @XmlAttribute(name = "Type")
    private String type;
    @XmlAttribute(name = "Ext")
    private String ext;
    @XmlAttribute(name = "Length")
    private String length;
    @XmlAttribute(name = "DataType")
    private String dataType;
    @XmlElement(name = "Data")
    private BinaryData data;

    public BinaryVideo(String type, String ext, byte[] data) {
        // Only this constructor sets V; the no-argument and all-arguments constructors leave
        // DataType to the caller.
        this.dataType = "V";
        this.type = type;
        this.ext = ext;
        this.length = String.valueOf(data.length);
        this.data = new BinaryData(data);
    }
}
