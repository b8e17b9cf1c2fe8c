/*
 * Turns the loosely typed map from the file server's full-info response into a
 * PirCamPictureSetInfo that holds a list of PirCamPictureInfo. Each key is read only if it is
 * present. Each value goes through a lenient parser that accepts several runtime types and returns
 * null with an error log instead of throwing. After parsing, the picture count is raised to the
 * length of the picture list when the count is absent or smaller.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

import com.dordelia.uprox.consoleunified.domain.dto.PirCamPictureInfo;
import com.dordelia.uprox.consoleunified.domain.dto.PirCamPictureSetInfo;
import com.dordelia.uprox.consoleunified.domain.enums.PictureFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PirCamPictureSetConverter {

    /**
     * res must be non-null, since containsKey is called on it directly. Keys that are absent leave
     * the matching fields unset.
     */
    public PirCamPictureSetInfo convert(Map<String, Object> res) {
        PirCamPictureSetInfo info = new PirCamPictureSetInfo();
        if (res.containsKey("picture_set_uuid")) {
            info.setUuid(processUuidFromRes(res.get("picture_set_uuid")));
        }
        if (res.containsKey("picture_set_size")) {
            info.setPicturesCount(parseInt(res.get("picture_set_size")));
        }
        if (res.containsKey("pictures")) {
            info.setPictures(processPicturesFromRes(res.get("pictures")));
        }
        // This runs last so that it sees both the parsed count and the parsed list.
        fixPicturesSize(info);
        return info;
    }

    private void fixPicturesSize(PirCamPictureSetInfo info) {
        // A null or empty list leaves the count as parsed. For example, a size of 2 with 3
        // pictures becomes 3, while a size of 5 with 3 pictures stays 5.
        if (info.getPictures() == null || info.getPictures().isEmpty()) return;
        if (info.getPicturesCount() == null) {
            info.setPicturesCount(info.getPictures().size());
        } else {
            if (info.getPicturesCount().compareTo(info.getPictures().size()) < 0) {
                info.setPicturesCount(info.getPictures().size());
            }
        }
    }

    private List<PirCamPictureInfo> processPicturesFromRes(Object picturesInfo) {
        if (picturesInfo == null) return null;
        try {
            // The cast is unchecked. A non-List value fails here, and a non-Map element fails when
            // the loop assigns it. Both failures happen inside the try, so either one makes the
            // whole list null.
            List<Map<String, Object>> pictures = (List<Map<String, Object>>) picturesInfo;
            List<PirCamPictureInfo> picturesList = new ArrayList<>();
            for (Map<String, Object> picture : pictures) {
                picturesList.add(convertPicture(picture));
            }
            return picturesList;
        } catch (ClassCastException ex) {
            log.error("Can't cast pictures info | ", ex);
            return null;
        }
    }

    private PirCamPictureInfo convertPicture(Map<String, Object> res) {
        PirCamPictureInfo picture = new PirCamPictureInfo();
        if (res.containsKey("picture_number")) {
            picture.setNumber(parseInt(res.get("picture_number")));
        }
        if (res.containsKey("picture_format")) {
            picture.setFormat(parsePictureFormat(res.get("picture_format")));
        }
        if (res.containsKey("received_percentage")) {
            picture.setReceivedPercentage(parseInt(res.get("received_percentage")));
        }

        return picture;
    }

    private PictureFormat parsePictureFormat(Object pictureFormat) {
        if (pictureFormat != null) {
            if (pictureFormat instanceof String) {
                try {
                    // valueOf needs the exact, case-sensitive constant name. An unknown name
                    // returns null here without reaching the error log below.
                    return PictureFormat.valueOf((String) pictureFormat);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            } else if (pictureFormat instanceof PictureFormat) {
                return (PictureFormat) pictureFormat;
            }
        }
        log.error("Can't parse Picture Format in response from File server. {}", pictureFormat);
        return null;
    }

    private Integer parseInt(Object number) {
        if (number != null) {
            if (number instanceof Integer) {
                return (Integer) number;
            } else if (number instanceof Long) {
                // intValue keeps only the low 32 bits, so values outside the int range wrap. For
                // example, 4294967297L becomes 1.
                return ((Long) number).intValue();
            } else if (number instanceof String) {
                try {
                    return Integer.parseInt((String) number);
                } catch (NumberFormatException ignore) {}
            }
        }
        log.error("Can't parse number in response from File server. {}", number);
        return null;
    }


    private UUID processUuidFromRes(Object uuid) {
        if (uuid != null) {
            if (uuid instanceof UUID) {
                return (UUID) uuid;
            } else if (uuid instanceof String) {
                try {
                    return UUID.fromString((String) uuid);
                } catch (IllegalArgumentException ex) {
                    // An unparseable string is logged here and again by the line below before null
                    // is returned.
                    log.error("We can't parse UUID from string: {}", uuid);
                }
            }
        }
        log.error("UUID in response from File server in wrong format. {}", uuid);
        return null;
    }
}
