/*
 * Declares picture lookups by set UUID. Field-filtered calls return one map per picture,
 * restricted to the requested field names. Other calls return one picture's bytes, the full set
 * information, or a link built for a picture number and format. All lookups declare
 * ServiceErrorException, and all but the single-picture fetch also declare NoSuchEntityException.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

import com.dordelia.uprox.consoleunified.domain.dto.PirCamPictureSetInfo;
import com.dordelia.uprox.consoleunified.domain.enums.PictureFormat;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.lang.NonNull;

public interface IPicturesRestApiService {
    List<Map<String, Object>> getPicturesSetInformation(@NonNull String pictureSetUUID, @NonNull Set<String> fields) throws NoSuchEntityException, ServiceErrorException;

    /**
     * Declares no NoSuchEntityException, unlike the set lookups.
     */
    ByteArrayResource getPictureInformation(@NonNull String pictureSetUUID, @NonNull Integer pictureNumber) throws ServiceErrorException;

    List<Map<String, Object>> getPicturesInformationBySet(@NonNull Set<String> pictureSetsUUIDs, @NonNull Set<String> fields) throws NoSuchEntityException, ServiceErrorException;

    PirCamPictureSetInfo getFullPicturesSetInformation(@NonNull String pictureSetUUID) throws NoSuchEntityException, ServiceErrorException;

    /**
     * Declares no checked exceptions and takes a primitive picture number.
     */
    String formLinkToThePhoto(@NonNull String pictureSetUUID, int pictureNumber, @NonNull PictureFormat pictureFormat);
}
