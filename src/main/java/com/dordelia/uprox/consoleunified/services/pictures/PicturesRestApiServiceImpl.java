/*
 * Reads picture-set metadata and raw picture bytes from a remote file server over HTTP, using a
 * RestTemplate and a base URL taken from configuration. The JSON lookups follow one pattern: build
 * a URL with a "{fields}" placeholder, let RestTemplate fill it from a map, parse the body as a
 * tree, and treat a JSON null "result" as a missing entity, logging the "error" node. Transport
 * failures and JSON parse failures both become ServiceErrorException. The full-info lookup passes
 * its result map to PirCamPictureSetConverter to get a typed object. formLinkToThePhoto only
 * builds a string and makes no request.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dordelia.uprox.consoleunified.domain.dto.PirCamPictureSetInfo;
import com.dordelia.uprox.consoleunified.domain.enums.PictureFormat;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@Service
public class PicturesRestApiServiceImpl implements IPicturesRestApiService {
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    /**
     * Base URL of the file server, from the property file.server.open.api.url; every request URL
     * starts with it.
     */
    private final String FILE_SERVER_OPEN_API;
    private final PirCamPictureSetConverter pirCamPictureSetConverter;
    /**
     * Path prefix added after the base URL for every request method here, but not for
     * formLinkToThePhoto.
     */
    private static final String API_URL = "/api/v1/pictures";

    public PicturesRestApiServiceImpl(@Qualifier("mainRestTemplate") RestTemplate restTemplate,
                                      ObjectMapper objectMapper,
                                      @Value("${file.server.open.api.url}") String fileServerOpenAPI, PirCamPictureSetConverter pirCamPictureSetConverter) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        FILE_SERVER_OPEN_API = fileServerOpenAPI;
        this.pirCamPictureSetConverter = pirCamPictureSetConverter;
    }

    @Override
    public List<Map<String, Object>> getPicturesSetInformation(@NonNull String pictureSetUUID,
                                                               @NonNull Set<String> fields) throws NoSuchEntityException, ServiceErrorException {
        log.trace("Try to receive information about picture set: {}", pictureSetUUID);

        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);

        HttpEntity<?> entity = new HttpEntity<>(headers);

        // encode() runs on the template before "{fields}" is filled in, so the real value is
        // expanded and encoded later by RestTemplate from the params map. The set UUID is
        // concatenated into the path and is encoded here.
        String urlTemplate = UriComponentsBuilder.fromUriString(FILE_SERVER_OPEN_API + API_URL + "/info/" + pictureSetUUID)
                .queryParam("fields", "{fields}")
                .encode()
                .toUriString();
        Map<String, String> params = new HashMap<>();
        // Fields are sent as one comma-separated value, e.g. {"a","b"} becomes fields=a,b. The
        // order follows the Set's iteration order, and an empty set sends an empty value.
        params.put("fields", String.join(",", fields));

        try {
            ResponseEntity<String> response = restTemplate.exchange(urlTemplate, HttpMethod.GET, entity, String.class, params);
            log.trace("Receive get pictures set information response: {}", response);
            JsonNode root = objectMapper.readTree(response.getBody());
            JsonNode result = root.path("result");
            // Only an explicit JSON null counts here. If the "result" key is absent, path()
            // returns a missing node, whose isNull() is false, so control goes to the else branch.
            if (result.isNull()) {
                JsonNode error = root.path("error");
                log.error("Receive error from FileServer during get pictures set information: {}", error.toString());
                throw new NoSuchEntityException("PictureSetInfo by UID:" + pictureSetUUID);
            } else {
                // The TypeReference type is inferred from the return type, so the result node is
                // read as a list of maps.
                return objectMapper.convertValue(result, new TypeReference<>() {});
            }
        } catch (RestClientException | IOException ex) {
            log.error("Error during get pictures set information | ", ex);
            throw new ServiceErrorException();
        }
    }


    @Override
    public ByteArrayResource getPictureInformation(@NonNull String pictureSetUUID,
                                                   @NonNull Integer pictureNumber) throws ServiceErrorException {
        log.trace("Try to receive picture from set:{} with number:{}", pictureSetUUID, pictureNumber);

        HttpHeaders headers = new HttpHeaders();
        // Asks for raw bytes instead of JSON, so the body is read straight into a
        // ByteArrayResource.
        headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_OCTET_STREAM_VALUE);

        HttpEntity<?> entity = new HttpEntity<>(headers);

        // The picture number is appended to the path as decimal text, e.g. set "abc" and number 2
        // give ".../download/abc/2". No query parameters are needed here.
        String urlTemplate = UriComponentsBuilder.fromUriString(FILE_SERVER_OPEN_API + API_URL + "/download/" + pictureSetUUID + "/" + pictureNumber)
                .encode()
                .toUriString();
        try {
            ResponseEntity<ByteArrayResource> response = restTemplate.exchange(urlTemplate, HttpMethod.GET, entity, ByteArrayResource.class);
            log.trace("Receive get picture information response: {}", response);
            return response.getBody();
        } catch (RestClientException ex) {
            log.error("Error during get picture information | ", ex);
            throw new ServiceErrorException();
        }
    }

    @Override
    public List<Map<String, Object>> getPicturesInformationBySet(@NonNull Set<String> pictureSetUUIDs,
                                                                 @NonNull Set<String> fields) throws NoSuchEntityException, ServiceErrorException {
        log.trace("Try to receive information about set of UUIDS: {}", pictureSetUUIDs);
        try {
            // The request body is a JSON object {"picture_set_uuids": [...]}. It is serialized
            // inside the try so that a JsonProcessingException from writeValueAsString is caught
            // as an IOException.
            Map<String, Object> body = new HashMap<>();
            body.put("picture_set_uuids", pictureSetUUIDs);
            // A non-null body makes createHttpEntity add a JSON Content-Type header.
            HttpEntity<String> entity = createHttpEntity(objectMapper.writeValueAsString(body));
            // The batch endpoint is "/info/" with a trailing slash and no UUID. The UUIDs travel
            // in the POST body instead.
            String urlTemplate = UriComponentsBuilder.fromUriString(FILE_SERVER_OPEN_API + API_URL + "/info/")
                    .queryParam("fields", "{fields}")
                    .encode()
                    .toUriString();
            Map<String, String> params = new HashMap<>();
            params.put("fields", String.join(",", fields));

            ResponseEntity<String> response = restTemplate.exchange(urlTemplate, HttpMethod.POST, entity, String.class, params);
            log.trace("Receive get picture information by set response: {}", response);
            JsonNode root = objectMapper.readTree(response.getBody());
            JsonNode result = root.path("result");
            if (result.isNull()) {
                JsonNode error = root.path("error");
                log.error("Receive error from FileServer during get pictures information by set: {}", error);
                throw new NoSuchEntityException("PictureSetInfo by UIDs:" + pictureSetUUIDs);
            } else {
                return objectMapper.convertValue(result, new TypeReference<>() {});
            }
        } catch (RestClientException | IOException ex) {
            log.error("Error during get pictures information by set | ", ex);
            throw new ServiceErrorException();
        }
    }

    @Override
    public PirCamPictureSetInfo getFullPicturesSetInformation(@NonNull String pictureSetUUID)
            throws NoSuchEntityException, ServiceErrorException {
        log.trace("Try to receive full information about picture set: {}", pictureSetUUID);

        // A null body yields an entity with only the Accept header and no Content-Type.
        HttpEntity<?> entity = createHttpEntity(null);

        String urlTemplate = UriComponentsBuilder.fromUriString(FILE_SERVER_OPEN_API + API_URL + "/info/full/" + pictureSetUUID)
                .queryParam("fields", "{fields}")
                .encode()
                .toUriString();
        Map<String, String> params = new HashMap<>();
        // The field list is fixed to the three keys that PirCamPictureSetConverter.convert reads.
        params.put("fields", "picture_set_uuid,picture_set_size,pictures");

        try {
            ResponseEntity<String> response = restTemplate.exchange(urlTemplate, HttpMethod.GET, entity, String.class, params);
            log.trace("Receive get full pictures set information response: {}", response);
            JsonNode root = objectMapper.readTree(response.getBody());
            JsonNode result = root.path("result");
            if (result.isNull()) {
                JsonNode error = root.path("error");
                log.error("Receive error from FileServer during get full pictures set information: {}", error.toString());
                throw new NoSuchEntityException("PictureSetInfo by UID:" + pictureSetUUID);
            } else {
                // The TypeReference is explicit and the result is read as a single object, not a
                // list as in the other lookups.
                Map<String, Object> res = objectMapper.convertValue(result, new TypeReference<Map<String, Object>>() {});
                return pirCamPictureSetConverter.convert(res);
            }
        } catch (RestClientException | IOException ex) {
            log.error("Error during get full pictures set information | ", ex);
            throw new ServiceErrorException();
        }
    }

    @Override
    public String formLinkToThePhoto(@NonNull String uuid, int pictureNumber, @NonNull PictureFormat pictureFormat) {
        // The link is assembled locally without a request and without the API_URL prefix. For
        // example, uuid "abc" and number 3 give base + "/download/set/picture/abc/3." followed by
        // the format's file extension.
        return FILE_SERVER_OPEN_API + "/download/set/picture/" + uuid + "/" + pictureNumber + "." + pictureFormat.getFileExtension();
    }

    /**
     * Shared header builder. It always sets Accept to JSON, and sets Content-Type to JSON only
     * when a body is given.
     */
    private HttpEntity<String> createHttpEntity(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
            return new HttpEntity<>(body, headers);
        }
        return new HttpEntity<>(headers);
    }
}
