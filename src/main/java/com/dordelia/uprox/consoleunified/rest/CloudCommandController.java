/*
 * Exposes /api/cloud_commands endpoints that arm or disarm a device by account and group and
 * report which cloud disarms are available. Each handler passes its request parameters straight to
 * ICloudCommandService and wraps the service result in CustomResponse. The arm and disarm calls
 * log at trace level before delegating.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.domain.exceptions.BaseException;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.services.network.cloucommands.ICloudCommandService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cloud_commands")
@Tag(name = "cloud_commands")
@RequiredArgsConstructor
@Slf4j
public class CloudCommandController {

    /**
     * Injected through the Lombok-generated constructor; the controller holds no other state.
     */
    private final ICloudCommandService cloudCommandService;


    /**
     * Unlike the back-command remote arm, account and group have no defaults, so Spring rejects a
     * request missing either one before this method runs. A group outside the Short range of
     * -32768 to 32767 fails binding.
     */
    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/cloud_arm")
    @Operation(
            summary = "Cloud arm of device.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> cloudDeviceArm(
            @Parameter(name = "account", description = "Account number", required = true)
            @RequestParam(value = "account") String account,
            @Parameter(name = "group", description = "Group number", required = true)
            @RequestParam(value = "group") Short group
    ) throws BaseException {
        log.trace("Cloud arm of device by account: {} and group: {}", account, group);
        return new CustomResponse<>(this.cloudCommandService.cloudArm(account, group));
    }


    /**
     * Same required account and group binding as cloud arm, with no defaults.
     */
    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/cloud_disarm")
    @Operation(
            summary = "Cloud disarm of device.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> cloudDeviceDisarm(
            @Parameter(name = "account", description = "Account number", required = true)
            @RequestParam(value = "account") String account,
            @Parameter(name = "group", description = "Group number", required = true)
            @RequestParam(value = "group") Short group
    ) throws BaseException {
        log.trace("Cloud disarm of device by account: {} and group: {}", account, group);
        return new CustomResponse<>(this.cloudCommandService.cloudDisarm(account, group));
    }


    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/cloud_disarm_available")
    @Operation(
            summary = "Get cloud disarm available.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Map<String, Boolean>> getCloudDisarmAvailable() {
        // Takes no parameters and returns the service map unchanged, with no logging.
        return new CustomResponse<>(this.cloudCommandService.isCloudDisarmAvailable());
    }


}
