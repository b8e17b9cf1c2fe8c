package com.dordelia.uprox.consoleunified.services.unique.number;

import com.dordelia.uprox.consoleunified.domain.entity.UniqueVersionNumberEntity;
import com.dordelia.uprox.consoleunified.repositories.UniqueVersionNumberRepository;
import com.dordelia.uprox.consoleunified.utils.Utils;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class UniqueNumberServiceImpl implements IUniqueNumberService {
    private final UniqueVersionNumberRepository repository;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Returns the single stored version string. On first use it creates and saves a 20-character
     * random one. The lock makes callers of this bean wait for each other. It runs outside a
     * transaction, so the new row is committed before the lock is released.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @Override
    public String getUniqueNumberVersion() {
        lock.lock();
        try {
            List<UniqueVersionNumberEntity> list = repository.findAll();
            // No row yet, so a new version is generated and saved. Later calls return the saved
            // value.
            if (list.size() == 0) {
                return createNewUniqueNumberVersion();
            }
            // Only the first row is used, even if there are several.
            return list.getFirst().getUniqueVersion();
        } finally {
            lock.unlock();
        }
    }

    private String createNewUniqueNumberVersion() {
        UniqueVersionNumberEntity entity = new UniqueVersionNumberEntity();
        String version = Utils.getRandomString(20);
        entity.setUniqueVersion(version);
        repository.save(entity);
        return version;
    }
}
