/*
 * Synchronized sequence that starts at 1 and wraps modulo max. The default max is
 * Integer.MAX_VALUE.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

public class Counter {
    private final int max;
    private Long count;
    public Counter(int max) {
        if (max < 1) {
            throw new IllegalArgumentException();
        }
        this.count = 1L;
        this.max = max;
    }

    public Counter() {
        this.max = Integer.MAX_VALUE;
        this.count = 1L;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long incrementAndGet() {
        // The value is incremented before the modulo, so 0 can be returned. With max 3, successive
        // calls give 2, 0, 1.
        this.count = ++count % max;
        return count;
    }

    public synchronized byte[] incrementAndGetBytes() {
        this.count = ++count % max;
        // Returns the new value as four little-endian bytes.
        return BytesOperations.convertLongToFourBytesHexByteArray(count, ByteOrder.LITTLE_ENDIAN);
    }
}
