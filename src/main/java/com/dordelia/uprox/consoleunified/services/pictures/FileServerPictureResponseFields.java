/*
 * Constant key names for the picture number and picture format fields.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

public interface FileServerPictureResponseFields {

    String PICTURE_NUMBER = "picture_number";
    String PICTURE_FORMAT = "picture_format";
}
