package com.dordelia.uprox.consoleunified.services.utility.encoder;

public interface XMLConstants {
    String XML_START = "\u0002";
    String XML_END = "\u0003";
}
