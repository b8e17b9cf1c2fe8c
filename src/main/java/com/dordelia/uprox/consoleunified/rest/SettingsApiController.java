/*
 * Exposes the settings store over HTTP under /api/settings: each handler logs the request at trace
 * level, forwards its parameters to the injected settings configuration or, for uploads, to the
 * settings file service, and wraps the returned value in a CustomResponse with no error. Reads
 * cover whole sections and single or multiple keys; writes go through setSectionValueByKey, while
 * saveSettingsToFile and resetSettingsFile are separate calls, so no handler here saves or
 * discards a change as a side effect of another. No handler catches WrongParameterException; it
 * propagates to the caller. Each @CrossOrigin limits cross-origin access to that handler's own
 * HTTP method.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.domain.exceptions.WrongParameterException;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.services.settings.ISettingsConfiguration;
import com.dordelia.uprox.consoleunified.services.settings.ISettingsFileService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/settings")
@RequiredArgsConstructor
@Slf4j
@Tag(name = "settings")
public class SettingsApiController {

    /**
     * Both collaborators are final and injected through the constructor Lombok generates for final
     * fields; the controller keeps no other state, so handlers share nothing beyond these
     * delegates.
     */
    private final ISettingsConfiguration settingsConfiguration;
    private final ISettingsFileService settingsFileService;

    /**
     * The four /info handlers share one shape: no parameters, and the list of maps built by the
     * matching configuration getter is returned as is.
     */
    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/info/server")
    @Operation(summary = "Server configuration.", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<List<Map<String, Object>>> getServerSectionInformation() throws WrongParameterException {
        log.trace("Server configuration");
        List<Map<String, Object>> res = settingsConfiguration.getServerSettings();
        log.trace("Result of server configuration: {}", res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/info/remote_server")
    @Operation(summary = "Remote server configuration.", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<List<Map<String, Object>>> getRemoteServerSectionInformation() throws WrongParameterException {
        log.trace("Remote server configuration");
        List<Map<String, Object>> res = settingsConfiguration.getRemoteServerSettings();
        log.trace("Result of remote server configuration: {}", res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/info/integration_server")
    @Operation(summary = "Integration server configuration.", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<List<Map<String, Object>>> getIntegrationServerSectionInformation() throws WrongParameterException {
        log.trace("Integration server configuration");
        List<Map<String, Object>> res = settingsConfiguration.getIntegrationServerSettings();
        log.trace("Result of integration server configuration: {}", res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/info/heartbeat")
    @Operation(summary = "Heartbeat server configuration.", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<List<Map<String, Object>>> getHeartbeatSectionInformation() throws WrongParameterException {
        log.trace("Heartbeat configuration");
        // Unlike the other three, this handler calls getHeartBeatSection rather than a
        // get...Settings method.
        List<Map<String, Object>> res = settingsConfiguration.getHeartBeatSection();
        log.trace("Result of heartbeat configuration: {}", res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/section/key")
    @Operation(summary = "Get settings value by section and key.", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Map<String, Object>> getSectionValueByKey(@Parameter(name = "section", description = "Section name") @RequestParam(value = "section") String section,
                                                                    @Parameter(name = "key", description = "Key name") @RequestParam(value = "key") String key) throws WrongParameterException {
        log.trace("Get section: {} value by key: {}", section, key);
        // Both section and key are required request parameters, so Spring rejects a request
        // missing either before this line runs; the map returned for the pair is passed back
        // unchanged.
        Map<String, Object> res = settingsConfiguration.getSectionKey(section, key);
        log.trace("Resul of get section {} value by key {}: {}", section, key, res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.PUT)
    @PutMapping(value = "/section/key")
    @Operation(summary = "Put settings value by section and key.", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Boolean> setSectionValueByKey(@Parameter(name = "section", description = "Section name") @RequestParam(value = "section") String section,
                                                        @Parameter(name = "key", description = "Key name") @RequestParam(value = "key") String key,
                                                        @Parameter(name = "value", description = "Value") @RequestParam(value = "value") String value) throws WrongParameterException {
        log.trace("Set section: {} value: {} by key: {}", section, value, key);
        // The value arrives as a raw string and is handed over without conversion, so any type
        // checking against the key is left to setSectionValueByKey. The Boolean is wrapped as
        // returned, so a null from the delegate would reach the client as a null result.
        Boolean res = settingsConfiguration.setSectionValueByKey(section, key, value);
        log.trace("Resul of set section {} value {} by key {}: {}", section, value, key, res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/save_to_file")
    @Operation(summary = "Save changed settings to file", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Boolean> saveSettingsToFile() {
        log.trace("Save settings to file");
        // False is reported as an ordinary result, not as an error object.
        boolean res = settingsConfiguration.saveSettingsToFile();
        log.trace("Result of saving to file: {}", res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/reset")
    @Operation(summary = "Reset changes in settings file", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Boolean> resetSettingsFile() {
        log.trace("Reset settings file");
        // As with saving, a false outcome reaches the client as result false with no error object.
        boolean res = settingsConfiguration.resetSettingsFile();
        log.trace("Result of reset settings: {}", res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/is_old")
    @Operation(summary = "Is old file settings structure", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Boolean> isOldSettings() {
        log.trace("Is old settings file structure");
        // Read-only check, reported as a plain boolean.
        boolean res = settingsConfiguration.isOldSettingsFile();
        log.trace("Result of is old setting file structure: {}", res);
        return new CustomResponse<>(res);
    }

    /**
     * keys binds to the repeated or comma-separated "key" parameter and is null when omitted;
     * fields defaults to seven names, so a request without fields asks for all of them, while
     * fields=name,type yields the set {name, type}, which is passed on instead.
     */
    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/section/keys")
    @Operation(summary = "Get Section Keys", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<List<Map<String, Object>>> getSectionKeys(@Parameter(name = "section", description = "Section name", required = true) @RequestParam(value = "section") String section,
                                                                    @Parameter(name = "key", description = "Keys set") @RequestParam(value = "key", required = false) Set<String> keys,
                                                                    @Parameter(name = "fields", description = "fields that should be returned in response map") @RequestParam(value = "fields", required = false, defaultValue = "section_name,name,default_value,type,available_values,value_in_the_system,value_in_settings") Set<String> fields) throws WrongParameterException {
        log.trace("Get Keys: {} from section: {} with fields: {}", keys, section, fields);
        List<Map<String, Object>> res = settingsConfiguration.getSectionKeys(section, keys, fields);
        log.trace("Result of get keys {} from section {} with fields{}: {}", keys, section, fields, res);
        return new CustomResponse<>(res);
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/integration_file")
    @Operation(summary = "Upload integration file", security = @SecurityRequirement(name = "ApiKeyAuth"))
    public CustomResponse<Boolean> uploadIntegrationFile(@RequestParam("file") MultipartFile file) throws WrongParameterException {
        log.trace("Try to upload integration file");
        // MultipartFile.isEmpty is true both when no file was chosen and when the uploaded file
        // has zero bytes; either case is rejected with a bare WrongParameterException before the
        // file service is touched.
        if (file.isEmpty()) {
            log.warn("Can't store empty integration file");
            throw new WrongParameterException();
        }
        // Unlike the other handlers, the upload outcome is returned without a trace log of the
        // result.
        return new CustomResponse<>(settingsFileService.uploadIntegrationFile(file));
    }
}
