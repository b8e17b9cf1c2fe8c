/*
 * Exposes POST and GET endpoints under /api/back_commands that pass device commands to
 * IBackCommandsService and wrap each result in CustomResponse. The commands are remote arm, server
 * change, firmware upload, panel text, state query, arm block and unblock, and EEPROM read and
 * write. Each handler logs its input at trace level and then makes one service call. The
 * controller keeps no state, so calls need no order. Serial numbers arrive as hex strings and
 * become longs, either inline in the block and unblock handlers or through parseSerial. Bad hex is
 * turned into a validation exception.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.domain.exceptions.BaseException;
import com.dordelia.uprox.consoleunified.domain.exceptions.DataValidationException;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.domain.exceptions.p54.ErrorKey;
import com.dordelia.uprox.consoleunified.domain.exceptions.p54.ValidationException;
import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.rest.model.FirmwareUploadInfo;
import com.dordelia.uprox.consoleunified.rest.model.PanelTextInfo;
import com.dordelia.uprox.consoleunified.rest.model.ServersInfo;
import com.dordelia.uprox.consoleunified.services.network.backcommands.IBackCommandsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.math.BigInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/back_commands")
@Tag(name = "back_commands")
@RequiredArgsConstructor
@Slf4j
public class BackCommandsController {

    /**
     * Only collaborator, set once through the Lombok-generated constructor; every handler
     * delegates to it.
     */
    private final IBackCommandsService backCommandsService;


    /**
     * Both query parameters carry a defaultValue, so Spring fills in account 123456 or group 1
     * when a parameter is missing or empty, and the required flag never rejects the call. A group
     * that does not fit a Short fails binding before the method runs.
     */
    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/remote_arm")
    @Operation(
            summary = "Remote arm of device.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> remoteDeviceArm(
            @Parameter(name = "account", description = "Account number", required = true)
            @RequestParam(value = "account", defaultValue = "123456") String account,
            @Parameter(name = "group", description = "Group number", required = true)
            @RequestParam(value = "group", defaultValue = "1") Short group
    ) throws BaseException {
        log.trace("Remote arm of device by account: {} and group: {}", account, group);
        return new CustomResponse<>(this.backCommandsService.remoteArm(account, group));
    }


    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/change_servers_ip")
    @Operation(
            summary = "Change servers information.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> changeServerInformation(
            @Parameter(description = "Servers info", required = true)
            @RequestBody ServersInfo info
    ) throws BaseException {
        log.trace("Change server info: {}", info);
        // The JSON body is bound to ServersInfo and handed to the service whole, with no checks
        // made here.
        return new CustomResponse<>(this.backCommandsService.changeServersInfo(info));
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/ftp_upgrade")
    @Operation(
            summary = "Update panel firmware with new version of software.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> firmwareUpdate(
            @Parameter(description = "Firmware update info", required = true)
            @RequestBody FirmwareUploadInfo info
    ) throws BaseException {
        log.trace("Firmware upgrade: {}", info);
        // The firmware info is passed on unchanged; the Boolean the service returns becomes the
        // response body.
        return new CustomResponse<>(this.backCommandsService.firmwareUpload(info));
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/set_text")
    @Operation(
            summary = "Send text to user.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> sendText(
            @Parameter(description = "Text to panel", required = true)
            @RequestBody PanelTextInfo info
    ) throws BaseException {
        log.trace("Send text to user: {}", info);
        // The body carries both fields, and the service takes the account and the text as separate
        // arguments.
        return new CustomResponse<>(this.backCommandsService.sendText(info.getAccount(), info.getText()));
    }

    /**
     * A POST that takes only a query parameter; as with remote arm, a missing account falls back
     * to 123456.
     */
    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/get_state")
    @Operation(
            summary = "Get state of device.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> getStateDevice(
            @Parameter(name = "account", description = "Account number", required = true)
            @RequestParam(value = "account", defaultValue = "123456") String account
    ) throws BaseException {
        log.trace("Get device state by account: {}", account);
        return new CustomResponse<>(this.backCommandsService.getState(account));
    }


    /**
     * Account takes precedence: when a non-empty account is sent, the serial is ignored even if it
     * is present. Only when account is absent or empty is serial_number parsed, so at least one of
     * the two must be supplied.
     */
    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/block_arm")
    @Operation(
            summary = "Block device arm",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> blockDeviceArm(
            @Parameter(
                    name = "account",
                    description = "Account number",
                    example = "123456"
            )
            @RequestParam(value = "account", required = false) String account,
            @Parameter(
                    name = "serial_number",
                    description = "Serial number in hex",
                    example = "F021A4D"
            )
            @RequestParam(value = "serial_number", required = false) String serialNumber
    ) throws DataValidationException, ServiceErrorException, NoSuchEntityException {
        // An empty account string falls through to the serial path rather than being sent to the
        // service.
        if (account != null && !account.isEmpty()) {
            log.trace("Block device arm by account: {}", account);
            return new CustomResponse<>(backCommandsService.blockArmByAccount(account));
        }
        try {
            // Serial is read as hex, e.g. "F021A4D" gives 251796045. A missing, empty or non-hex
            // value throws, which is mapped below to a validation error.
            BigInteger serial = new BigInteger(serialNumber, 16);
            log.trace("Block device arm by serial: {}", serial);
            // longValue keeps only the low 64 bits, so a hex string wider than 16 digits is cut
            // down, not refused.
            return new CustomResponse<>(backCommandsService.blockArmBySerial(serial.longValue()));
        } catch (NumberFormatException | NullPointerException ex) {
            // A checked DataValidationException, declared in the throws clause, carries the entity
            // name and message key.
            throw new DataValidationException("Panel", "serial.hex.wrong");
        }
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/unblock_arm")
    @Operation(
            summary = "UnBlock (allow) device arm",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> unblockDeviceArm(
            @Parameter(
                    name = "account",
                    description = "Account number",
                    example = "123456"
            )
            @RequestParam(value = "account", required = false) String account,
            @Parameter(
                    name = "serial_number",
                    description = "Serial number",
                    example = "F021A4D"
            )
            @RequestParam(value = "serial_number", required = false) String serialNumber
    ) throws BaseException {
        // Same precedence as blocking: a non-empty account wins, otherwise the hex serial is
        // parsed.
        if (account != null && !account.isEmpty()) {
            log.trace("UnBlock device arm by account: {}", account);
            return new CustomResponse<>(backCommandsService.unblockArmByAccount(account));
        }
        try {
            BigInteger serial = new BigInteger(serialNumber, 16);
            log.trace("UnBlock device arm by serial: {}", serial);
            return new CustomResponse<>(backCommandsService.unblockArmBySerial(serial.longValue()));
        } catch (NumberFormatException | NullPointerException ex) {
            // The same bad-serial case is raised here through ValidationException.of with
            // SERIAL_HEX_WRONG, not as DataValidationException.
            throw ValidationException.of(ErrorKey.SERIAL_HEX_WRONG);
        }

    }


    /**
     * serial_number is required at binding; an empty value is refused as a wrong serial.
     */
    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/get_account_from_eeprom")
    @Operation(
            summary = "Get device account that present in Device EEPROM",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<String> getAccountFromEEPROM(
            @Parameter(
                    name = "serial_number",
                    description = "Serial number in hex",
                    example = "F021A4D"
            )
            @RequestParam(value = "serial_number") String serialNumber
    ) throws ServiceErrorException, NoSuchEntityException {
        log.trace("Get device account from EEPROM by serial: {}", serialNumber);
        // Non-hex text throws inside parseSerial, so only the null from an empty value reaches the
        // check below.
        Long serial = this.parseSerial(serialNumber);
        if (serial == null) {
            throw ValidationException.of(ErrorKey.SERIAL_HEX_WRONG);
        }
        return new CustomResponse<>(backCommandsService.getAccountFromEEPROM(serial));
    }

    /**
     * Returns null for a null or empty string and throws the unchecked SERIAL_HEX_WRONG validation
     * error for non-hex text. Otherwise it returns the hex value as a long; callers decide what
     * null means.
     */
    private Long parseSerial(String serial) {
        if (serial != null && !serial.isEmpty()) {
            try {
                // For example "1A" gives 26; a leading minus sign is accepted by BigInteger and
                // gives a negative serial.
                return new BigInteger(serial, 16).longValue();
            } catch (NumberFormatException ex) {
                throw ValidationException.of(ErrorKey.SERIAL_HEX_WRONG);
            }
        }
        return null;
    }


    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/read_eeprom")
    @Operation(
            summary = "Read device eeprom and write it to folder  inside project",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> readEEPROM(
            @Parameter(
                    name = "account",
                    description = "Account number",
                    example = "123456"
            )
            @RequestParam(value = "account", required = false) String account,
            @Parameter(
                    name = "serial_number",
                    description = "Serial number",
                    example = "F021A4D"
            )
            @RequestParam(value = "serial_number", required = false) String serialNumber
    ) throws ServiceErrorException, NoSuchEntityException {
        log.trace("Read device eeprom by account: {} or serial: {}", account, serialNumber);
        // Both parameters are optional: the account goes through as sent, possibly null, and a
        // missing or empty serial reaches the service as null, which then picks the device.
        return new CustomResponse<>(this.backCommandsService.readDeviceEEPROM(account, parseSerial(serialNumber)));
    }

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/write_eeprom")
    @Operation(
            summary = "Write eeprom from file and write it to device",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> writeEEPROMToDevice(
            @Parameter(
                    name = "file_name",
                    description = "File name",
                    example = "MAKS 4-9343-00-45-00-10-4D-6B.htrc"
            )
            @RequestParam(value = "file_name") String fileName
    ) throws ServiceErrorException, NoSuchEntityException {
        log.trace("Write eeprom to device from file: {}", fileName);
        // The file name is required at binding and passed on verbatim; no path or format check is
        // made here.
        return new CustomResponse<>(this.backCommandsService.writeEEPROMToDevice(fileName));
    }

}
