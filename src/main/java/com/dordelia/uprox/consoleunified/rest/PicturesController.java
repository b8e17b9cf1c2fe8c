/*
 * Serves picture data under /api/pictures through three endpoints, all delegating to
 * IPicturesRestApiService. Two endpoints return metadata, one for a single picture set and one for
 * several sets at once, and the third returns the raw bytes of one picture. Both metadata
 * endpoints take a comma-separated fields parameter that Spring binds to a Set, pass it through a
 * default-filling helper and wrap the service's list of maps in a CustomResponse. The download
 * endpoint instead returns the service's ByteArrayResource directly with status 200 as
 * application/octet-stream. Checked service exceptions are declared, not caught, so they propagate
 * out of the handlers.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.services.pictures.IPicturesRestApiService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pictures")
@AllArgsConstructor
@Tag(name = "pictures")
@Slf4j
public class PicturesController {
    private final IPicturesRestApiService picturesService;

    /**
     * Serves GET /api/pictures/info/{picture_set_uuid}, with the UUID taken from the path. A value
     * of fields=picture_number,picture_format becomes the set {picture_number, picture_format},
     * and repeated names collapse because the target is a Set.
     */
    @CrossOrigin(methods = {RequestMethod.GET})
    @GetMapping(value = {"/info/{picture_set_uuid}"}, produces = "application/json")
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get information about pictures set.")
    public CustomResponse<List<Map<String, Object>>> getPicturesSetInformation(
            @Parameter(name = "picture_set_uuid", description = "UUID", required = true) @PathVariable(value = "picture_set_uuid") String pictureSetUUID,
            @Parameter(name = "fields", description = "Fields that should be returned") @RequestParam(value = "fields",
                    defaultValue = "picture_number,picture_format,received_percentage") Set<String> fields) throws ServiceErrorException, NoSuchEntityException {
        log.trace("Get information about pictures set. UUID: {}, fields: {}", pictureSetUUID, fields);
        List<Map<String, Object>> res = picturesService.getPicturesSetInformation(pictureSetUUID, processFields(fields));
        log.trace("Response of get information about picture set: {}", res);
        return new CustomResponse<>(res);
    }

    /**
     * This is a POST mapped to /api/pictures/info/, yet the UUIDs still arrive as a
     * comma-separated request parameter bound to a Set, not as a JSON body. Its default fields
     * differ from those of the single-set endpoint.
     */
    @CrossOrigin(methods = {RequestMethod.POST})
    @PostMapping(value = {"/info/"}, produces = "application/json")
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get information about set of Picture set UUIDs.")
    public CustomResponse<List<Map<String, Object>>> getInformationAboutSetOfPictureSetIds(
            @Parameter(name = "Set of UUIDs", example = "{237e9877-e79b-12d4-a765-32174196300,346e9817-a79b-12d4-a765-11231696322}",
                    required = true) @RequestParam(value = "picture_set_uuids") Set<String> pictureSetUUIDs,
            @Parameter(name = "fields", description = "Fields that should be returned") @RequestParam(value = "fields",
                    defaultValue = "picture_set_uuid,pictures") Set<String> fields) throws ServiceErrorException, NoSuchEntityException {
        log.trace("Get information about pictures set. Set of UUIDs: {}, fields: {}", pictureSetUUIDs, fields);
        List<Map<String, Object>> res = picturesService.getPicturesInformationBySet(pictureSetUUIDs, processSetFields(fields));
        log.trace("Response of get information about set of picture set UUIDs: {}", res);
        return new CustomResponse<>(res);
    }

    /**
     * Returns the given set unless it is null or empty. In that case it substitutes a new mutable
     * set of picture_set_uuid and pictures, matching the annotation default, so an explicit empty
     * fields= still yields the defaults. It never returns null.
     */
    @NonNull
    private Set<String> processSetFields(Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            fields = new HashSet<>(Arrays.asList("picture_set_uuid", "pictures"));
            log.trace("We add default picture set fields: {}", fields);
        }

        return fields;
    }

    /**
     * Applies the same fallback as processSetFields for the single-set endpoint, using the three
     * per-picture field names that also appear in that endpoint's annotation default.
     */
    private Set<String> processFields(Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            fields = new HashSet<>(Arrays.asList("picture_number", "picture_format", "received_percentage"));
            log.trace("We add default picture fields: {}", fields);
        }

        return fields;
    }

    /**
     * picture_number is bound to an Integer, so a non-numeric path segment fails binding before
     * the service is called.
     */
    @CrossOrigin(methods = {RequestMethod.GET})
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get picture with information")
    @GetMapping(value = {"/download/{picture_set_uuid}/{picture_number}"}, produces = "application/octet-stream")
    public ResponseEntity<ByteArrayResource> getPictureInformation(
            @Parameter(name = "picture_set_uuid", description = "UUID", required = true) @PathVariable(value = "picture_set_uuid") String pictureSetUUID,
            @Parameter(name = "picture_number", description = "picture number", required = true)
            @PathVariable(value = "picture_number") Integer pictureNumber) throws ServiceErrorException {
        log.trace("Get picture with information. UUID: {}, number: {}", pictureSetUUID, pictureNumber);
        ByteArrayResource picture = picturesService.getPictureInformation(pictureSetUUID, pictureNumber);
        log.trace("Response of get picture with information: {}", picture);
        return ResponseEntity.ok().body(picture);
    }
}
