/*
 * Serves /api/black_list endpoints that add, remove and check panel accounts on a black list kept
 * by IBlackListService, and list all blocked accounts. Each handler makes one service call, logs
 * at trace level and wraps the outcome in CustomResponse. The add and delete handlers return TRUE
 * once the service call returns without throwing.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/black_list")
@Tag(name = "black_list")
@RequiredArgsConstructor
@Slf4j
public class BlackListController {


    /**
     * Injected through the Lombok-generated constructor; all black-list state lives behind it.
     */
    private final IBlackListService blackListService;

    @CrossOrigin(methods = RequestMethod.POST)
    @PostMapping(value = "/account")
    @Operation(
            summary = "Add account number of panel to black list (block events by account)",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> addAccountNumberToBlackList(
            @Parameter(name = "account", description = "Account number", required = true)
            @RequestParam(value = "account") String account
    ) {
        log.trace("Block account: {}", account);
        // The service call returns nothing that is checked here; TRUE only means no exception was
        // thrown.
        this.blackListService.blockAccount(account);
        return new CustomResponse<>(Boolean.TRUE);
    }

    @CrossOrigin(methods = RequestMethod.DELETE)
    @DeleteMapping(value = "/account")
    @Operation(
            summary = "Delete account number of panel from black list.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> deleteAccountNumberFromBlackList(
            @Parameter(name = "account", description = "Panel account number", required = true)
            @RequestParam(value = "account") String account
    ) {
        log.trace("Unblock account: {}", account);
        // As with adding, the reply is TRUE whenever unBlockAccount returns normally.
        this.blackListService.unBlockAccount(account);
        return new CustomResponse<>(Boolean.TRUE);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/account")
    @Operation(
            summary = "Delete account number of panel from black list.",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Boolean> isAccountBlocked(
            @Parameter(name = "account", description = "Does account blocked", required = true)
            @RequestParam(value = "account") String account
    ) {
        // The service answer is returned as is, and the log line is written after the lookup so it
        // includes the result.
        Boolean status = this.blackListService.isBlocked(account);
        log.trace("Is account: {} blocked. Answer: {}", account, status);
        return new CustomResponse<>(status);
    }

    @CrossOrigin(methods = RequestMethod.GET)
    @GetMapping(value = "/black_accounts")
    @Operation(
            summary = "Get list of accounts that black list contains",
            security = @SecurityRequirement(name = "ApiKeyAuth")
    )
    public CustomResponse<Set<String>> accountsInBlackList() {
        // The set from the service is logged and returned without copying or sorting.
        Set<String> blockedList = this.blackListService.getBlockedAccounts();
        log.trace("Get list of accounts: {}", blockedList);
        return new CustomResponse<>(blockedList);
    }


}
