/*
 * Persists panel accounts and connection status through PanelRepository, serializing the writes
 * for each serial with a per-serial ReentrantLock. At startup, init hands this service to
 * PanelAccountService, which loads every row through getAllPanelsInfo into its in-memory maps.
 * PanelAccountService later calls savePanelInformation and deletePanelsIfExists as accounts are
 * learned or collide. Connection updates arrive either by serial or by account, and an account is
 * resolved through PanelAccountService's map. Each save reads the row by id, creates it if absent,
 * changes one column and saves it.
 */
package com.dordelia.uprox.consoleunified.services.panel;

import com.dordelia.uprox.consoleunified.domain.entity.PanelEntity;
import com.dordelia.uprox.consoleunified.repositories.PanelRepository;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class PanelDaoServiceImpl implements IPanelDaoService {
    private final PanelRepository panelRepository;
    private final PanelAccountService panelAccountService;

    /**
     * One lock per serial, created on first use. The putIfAbsent-then-get sequence makes every
     * caller use the same instance even when two threads create a lock at once, because only the
     * first insert is kept.
     */
    private final Map<Long, ReentrantLock> serialLocks = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // setPanelDao both stores this reference and loads all panel rows into
        // PanelAccountService's maps, so the table is read as soon as this bean is initialized.
        panelAccountService.setPanelDao(this);
    }

    @Override
    public void savePanelInformation(@NonNull Long serial, @NonNull String account) {
        serialLocks.putIfAbsent(serial, new ReentrantLock());

        Lock lock = serialLocks.get(serial);
        // The lock is held across the find-modify-save, so a status update for the same serial
        // cannot read the row in between and write back the old account.
        lock.lock();

        try {
            savePanelAccountInformation(serial, account);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void changeConnectedStatus(@NonNull Long serial, @NonNull Boolean connected) {
        serialLocks.putIfAbsent(serial, new ReentrantLock());

        Lock lock = serialLocks.get(serial);
        lock.lock();

        try {
            savePanelStatus(serial, connected);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void changeConnectedStatus(@NonNull String account, @NonNull Boolean connected) {
        // getPanelByAccount trims and lowercases the account first, and an account with no mapped
        // serial is only logged.
        Optional<Long> serial = panelAccountService.getPanelByAccount(account);
        if (serial.isPresent()) {
            serialLocks.putIfAbsent(serial.get(), new ReentrantLock());

            Lock lock = serialLocks.get(serial.get());
            // The overload called below locks the same serial again, and because ReentrantLock
            // lets the holding thread re-acquire it, this does not block.
            lock.lock();

            try {
                changeConnectedStatus(serial.get(), connected);
            } finally {
                lock.unlock();
            }
        } else {
            log.error("Can't find panel by account: {} and change it status on: {}", account, connected);
        }

    }

    @Override
    public List<PanelEntity> getAllPanelsInfo() {
        // Returns every row, which PanelAccountService uses when filling or renewing its maps.
        return panelRepository.findAll();
    }

    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public void deletePanelsIfExists(@NonNull List<Long> serials) {
        // Each serial's lock is taken and released before the next, so this method never holds two
        // locks at once, and serials with no row are skipped by the findById check.
        for (Long serial : serials) {
            serialLocks.putIfAbsent(serial, new ReentrantLock());

            Lock lock = serialLocks.get(serial);
            lock.lock();

            try {
                if (panelRepository.findById(serial).isPresent()) {
                    panelRepository.deleteById(serial);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void savePanelAccountInformation(@NonNull Long serial, @NonNull String account) {
        Optional<PanelEntity> panelOptional = panelRepository.findById(serial);
        // A serial with no row gets a new entity, and only the account and serial are set, so the
        // connected column stays as the new entity holds it.
        PanelEntity panel = panelOptional.orElse(new PanelEntity());

        panel.setAccount(account);
        panel.setSerial(serial);

        panelRepository.save(panel);
        log.trace("Save panel information to DB: serial {}, account: {}", serial, account);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void savePanelStatus(@NonNull Long serial, @NonNull Boolean status) {
        Optional<PanelEntity> panelOptional = panelRepository.findById(serial);
        // Same read-or-create step as savePanelAccountInformation, but only connected changes
        // here, so an existing row keeps its account.
        PanelEntity panel = panelOptional.orElse(new PanelEntity());

        panel.setConnected(status);
        panel.setSerial(serial);

        panelRepository.save(panel);
        log.trace("Save panel status in to DB: serial {}, status: {}", serial, status);
    }
}
