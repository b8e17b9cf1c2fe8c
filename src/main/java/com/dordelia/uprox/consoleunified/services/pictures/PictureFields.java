/*
 * Shared field-name constants for picture data, including the UUID key and a set of per-picture
 * fields.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface PictureFields {

    String PICTURE_SET_UUID = "pictureSetUUID";
    String PICTURE_NUMBER = "picture_number";
    String PICTURE_FORMAT = "picture_format";
    String RECEIVED_PERCENTAGE = "received_percentage";

    /**
     * A mutable HashSet without the UUID key; any change to it is seen by every user of this
     * constant.
     */
    Set<String> PICTURE_INFO_FIELDS = new HashSet<>(Arrays.asList(PICTURE_NUMBER, PICTURE_FORMAT, RECEIVED_PERCENTAGE));
}
