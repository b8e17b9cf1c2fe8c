/*
 * Turns an account into a panel serial and forwards cloud arm or disarm, with its group, to the
 * integration server service, returning that service's Boolean. Lookup strips any account prefix
 * and then asks PanelAccountHolder for the panel. An unknown account throws NoSuchEntityException
 * before the integration server is called. A separate call reports whether cloud disarm can be
 * offered.
 */
package com.dordelia.uprox.consoleunified.services.network.cloucommands;

import com.dordelia.uprox.consoleunified.domain.exceptions.CommandProcessingException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ForbiddenException;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.services.account.AccountPrefixProcessor;
import com.dordelia.uprox.consoleunified.services.cloud.integration.server.IIntegrationServerService;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class CloudCommandServiceImpl implements ICloudCommandService {

    private final AccountPrefixProcessor accountPrefixProcessor;
    private final PanelAccountHolder panelAccountHolder;
    private final IIntegrationServerService integrationServerService;

    @Override
    public Boolean cloudArm(String account, Short group) throws NoSuchEntityException, CommandProcessingException {
        return integrationServerService.executeCloudArmCommand(getPanelUSN(account), group);
    }

    @Override
    public Boolean cloudDisarm(String account, Short group) throws NoSuchEntityException, CommandProcessingException, ForbiddenException {
        return integrationServerService.executeCloudDisarmCommand(getPanelUSN(account), group);
    }

    @Override
    public Map<String, Boolean> isCloudDisarmAvailable() {
        // A new map is built on each call, so it reflects the system property and the permission
        // at call time.
        Map<String, Boolean> isCloudDisarmAvailable = new HashMap<>();

        // проверяем, сконфигурирован ли канал связи с облаком
        isCloudDisarmAvailable.put("cloudChanelConfigured", Boolean.valueOf(System.getProperty("maks.integration.server.on")));

        // проверяем право на снятие
        isCloudDisarmAvailable.put("hasPermission", integrationServerService.getDisarmPermission());
        return isCloudDisarmAvailable;
    }

    private Long getPanelUSN(String account) throws NoSuchEntityException {
        // The prefix is removed only for the lookup; the log and the exception show the account as
        // it was passed in.
        String accountNormalize = accountPrefixProcessor.removeAccountPrefixIfNeeded(account);

        Optional<Long> serial = panelAccountHolder.getPanelByAccount(accountNormalize);
        if (serial.isPresent()) {
            return serial.get();
        } else {
            log.error("Can't find serial number for account {}", account);
            throw new NoSuchEntityException("Panel", "account " + account);
        }
    }
}
