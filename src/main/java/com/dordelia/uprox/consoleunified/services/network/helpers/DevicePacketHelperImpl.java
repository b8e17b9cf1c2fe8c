/*
 * Hands out per-device packet ids from a Counter created for each usn on first use. Each increment
 * runs under a per-usn ReentrantLock. Both maps are static, so every instance shares them. Both
 * methods advance the same counter, so a usn's first id is 2.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DevicePacketHelperImpl implements IDevicePacketHelper{

    private static final ConcurrentHashMap<Long, Counter> devicesCounters = new ConcurrentHashMap<>(10);
    private static final ConcurrentHashMap<Long, ReentrantLock> deviceLocks = new ConcurrentHashMap<>();

    @Override
    public long getOncomingPacketIdForDevice(@NonNull Long usn) {
        // putIfAbsent followed by get makes every thread use the same lock object for a usn.
        deviceLocks.putIfAbsent(usn, new ReentrantLock());
        Lock lock = deviceLocks.get(usn);

        lock.lock();

        try {
            return getCounterByUsn(usn).incrementAndGet();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public byte[] getOncomingPacketIdInBytesForDevice(@NonNull Long usn) {
        deviceLocks.putIfAbsent(usn, new ReentrantLock());
        Lock lock = deviceLocks.get(usn);

        lock.lock();

        try {
            return getCounterByUsn(usn).incrementAndGetBytes();
        } finally {
            lock.unlock();
        }
    }

    private Counter getCounterByUsn(@NonNull Long usn) {
        // A new Counter is built on each call even when one exists; only the first stored one is
        // kept.
        devicesCounters.putIfAbsent(usn, new Counter());
        return devicesCounters.get(usn);
    }

}
