package com.dordelia.uprox.consoleunified.services.panel;

import com.dordelia.uprox.consoleunified.domain.entity.PanelEntity;
import com.dordelia.uprox.consoleunified.domain.exceptions.IntegrationServerError;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.services.cloud.integration.server.IIntegrationServerService;
import com.dordelia.uprox.consoleunified.services.network.backcommands.IBackCommandsService;
import com.dordelia.uprox.consoleunified.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * The type PanelAccountService keeps the mapping between panel serial numbers and their accounts
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class PanelAccountService {

    /**
     * These two are not final, so the generated constructor does not set them. They are null until
     * setPanelDao and setBackCommandService are called.
     */
    private IPanelDaoService panelDaoService;
    private IBackCommandsService backCommandsService;

    /**
     * Inverse pair: every account in accountBySerial is a key in serialByAccount pointing back to
     * the same serial. Accounts are stored trimmed and lowercased so lookups match whatever case
     * the input had.
     */
    private ConcurrentHashMap<Long, String> accountBySerial = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Long> serialByAccount = new ConcurrentHashMap<>();

    private final IIntegrationServerService integrationServerService;


    /**
     * The method initializeData retrieve information about panels and their accounts from database and fill local map
     * for quickly access
     */
    private void initializeData() {
        List<PanelEntity> panels = panelDaoService.getAllPanelsInfo();

        for (PanelEntity panel : panels) {
            // putIfAbsent keeps the first database row for an account. When two rows share an
            // account, the later row's serial is left out of both maps, so its next report of the
            // account goes to conflict resolution.
            String account = panel.getAccount().trim().toLowerCase(Locale.ROOT);
            if (serialByAccount.putIfAbsent(account, panel.getSerial()) == null) {
                accountBySerial.putIfAbsent(panel.getSerial(), account);
            }
            log.trace("Load information, serial: {}, account: {}", panel.getSerial(), panel.getAccount());
        }
    }


    /**
     * The method putPanelAccountInformation receive information about panel and its account and save this information
     * in map and database.
     *
     * @param serial  the serial number of panel
     * @param account the account of panel
     */
    public synchronized void putPanelAccountInformation(@NonNull Long serial, @NonNull String account) {
        String accountNormalize = account.trim().toLowerCase(Locale.ROOT);

        // Reporting the same account again for a serial is a no-op and does not touch the
        // database. An account already owned by any other serial goes to conflict resolution.
        if (accountBySerial.containsKey(serial) && accountNormalize.equals(accountBySerial.get(serial))) {
            return;
        } else if (serialByAccount.containsKey(accountNormalize)) {
            conflictResolution(serial, accountNormalize);
        } else {
            savePanelInformation(serial, accountNormalize);
        }
    }

    /**
     * The method conflictResolution is designed to solve conflict when two different panels have the same account
     *
     * @param serial  the serial of new panel
     * @param account the account of new panel
     */
    private synchronized void conflictResolution(@NonNull Long serial, @NonNull String account) {
        // The newest reporter wins. Both panels are dropped from the maps and the database, and
        // only the new serial is saved back, so the other panel ends up with no account.
        log.trace("SABOTAGE. Two panels: {} and {} with the same account {}", serial, serialByAccount.get(account),
                account);
        Long serialOther = serialByAccount.get(account);
        serialByAccount.remove(account);
        accountBySerial.remove(serialOther);
        // The account this serial held before leaves the reverse map too.
        Optional.ofNullable(accountBySerial.remove(serial)).ifPresent(old -> serialByAccount.remove(old, serial));

        List<Long> serials = new ArrayList<>(Arrays.asList(serial, serialOther));
        panelDaoService.deletePanelsIfExists(serials);

        savePanelInformation(serial, account);
    }

    /**
     * The method savePanelInformation save information about panel and its account in local map and database
     *
     * @param serial  the serial of new panel
     * @param account the account of new panel
     */
    public synchronized void savePanelInformation(@NonNull Long serial, @NonNull String account) {
        // Normalised again because this method is public and can be called directly, not only from
        // putPanelAccountInformation.
        String accountNormalize = account.trim().toLowerCase(Locale.ROOT);
        log.trace("Save information about panel. serial: {}, account: {}", serial, accountNormalize);

        // The database is written before the maps, so a failed save leaves the maps unchanged.
        panelDaoService.savePanelInformation(serial, accountNormalize);
        String oldAccount = accountBySerial.put(serial, accountNormalize);
        // An account the serial no longer has stops pointing to it.
        if (oldAccount != null && !oldAccount.equals(accountNormalize)) {
            serialByAccount.remove(oldAccount, serial);
        }
        serialByAccount.put(accountNormalize, serial);
    }

    /**
     * The method getPanelAccount returns account for appeared serial.
     *
     * @param panelSerial the number of serial
     * @return account which corresponds to received serial or optional empty if panel not found
     */
    public Optional<String> getPanelAccount(@NonNull Long panelSerial) {
        return Optional.ofNullable(accountBySerial.get(panelSerial));
    }

    /**
     * The method getPanelByAccount returns serial number for corresponding account
     *
     * @param account the account of panel
     * @return the serial number of which has account or optional empty if panel not found
     */
    public Optional<Long> getPanelByAccount(@NonNull String account) {
        String accountNormalize = account.trim().toLowerCase(Locale.ROOT);

        return Optional.ofNullable(serialByAccount.get(accountNormalize));
    }

    /**
     * The method renewData renew data (clear map and reload information from database)
     */
    public synchronized void renewData() {
        // New map instances are filled from the database alone, so entries that were only in
        // memory are dropped.
        accountBySerial = new ConcurrentHashMap<>();
        serialByAccount = new ConcurrentHashMap<>();

        initializeData();
    }

    /**
     * The method setPanelDao set reference to PanelDaoService and lunch populating local map with information from
     * database
     *
     * @param panelDaoService the panel dao service
     */
    public void setPanelDao(IPanelDaoService panelDaoService) {
        this.panelDaoService = panelDaoService;
        // Setting the DAO also loads the maps, so lookups return empty until this has been called.
        initializeData();
    }

    /**
     * The method setBackCommandService set reference to backCommandsService
     *
     * @param backCommandsService the reference to back command services
     */
    public void setBackCommandService(IBackCommandsService backCommandsService) {
        this.backCommandsService = backCommandsService;
    }

    /**
     * The method deleteDeviceInfo delete from local map information about panel with given serial number
     *
     * @param deviceSerial the serial number of panel
     */
    public void deleteDeviceInfo(@NonNull Long deviceSerial) {
        // Only the in-memory maps are cleared. The database row stays and comes back on the next
        // renewData.
        if (accountBySerial.containsKey(deviceSerial)) {
            log.trace("Delete panel info. Serial: {}, account: {}", deviceSerial, accountBySerial.get(deviceSerial));
            serialByAccount.remove(accountBySerial.get(deviceSerial));
            accountBySerial.remove(deviceSerial);
        }
    }

    /**
     * The method getAccountFromEEPROM initiate go to EEPROM and get account from there in a separate thread
     *
     * @param usn the USN of TCP device
     */
    public void getAccountFromEEPROM(@NonNull Long usn) {
        // The device query runs on its own thread so the caller does not wait. A null account is
        // ignored, and the listed errors are only logged.
        new Thread(() -> {
            try {
                String account = backCommandsService.getAccountFromEEPROM(usn);
                log.trace("Get account: {} from EEPROM for serial: {}", account, usn);
                if (account != null) {
                    putPanelAccountInformation(usn, account);
                }
            } catch (NoSuchEntityException | ServiceErrorException e) {
                log.error("Can't get account from EEPROM | ", e);
            }
        }).start();
    }

    /**
     * The method checkAndUpdatePanelsAccountsFromCloud send request to cloud integrator for retrieving information
     * about panels accounts
     *
     * @param panelSerials the list of panels serial
     */
    public void checkAndUpdatePanelsAccountsFromCloud(List<Long> panelSerials) {
        List<Long> panelsWithoutAccount = new ArrayList<>();
        for (Long serial : panelSerials) {
            // Only serials with no known account are queried, so accounts already held are never
            // overwritten from this source. An empty result list is still sent.
            if (!accountBySerial.containsKey(serial)) {
                panelsWithoutAccount.add(serial);
            }
        }

        try {
            log.trace("Check panels accounts from cloud. Panels without account: {}", panelsWithoutAccount);

            Map<Long, Long> panelsAccounts = integrationServerService.getPanelsAccounts(panelsWithoutAccount);

            log.trace("Receive panels accounts from cloud: {}", panelsAccounts);
            for (Map.Entry<Long, Long> entry : panelsAccounts.entrySet()) {
                // The cloud returns accounts as numbers. They are converted to the string form
                // before going through the same conflict checks as other sources.
                putPanelAccountInformation(entry.getKey(), Utils.convertAccount(entry.getValue()));
            }
        } catch (IntegrationServerError e) {
            log.error("Can't receive panels accounts from cloud | ", e);
        }
    }
}
