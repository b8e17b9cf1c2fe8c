/*
 * Image formats, each able to report its file extension.
 */
package com.dordelia.uprox.consoleunified.domain.enums;

public enum PictureFormat {
    JPEG, PNG;

    public String getFileExtension() {
        // JPEG maps to jpg; every other constant, currently PNG, maps to png.
        return equals(JPEG)? "jpg" : "png";
    }
}
