/*
 * Hands out increasing sequence numbers atomically; the first after creation or reset is 1.
 */
package com.tuya.sdk.bluetooth;

import java.util.concurrent.atomic.AtomicInteger;

public class CommandSeqCounter {
    public AtomicInteger counter = new AtomicInteger(0);

    public int nextValue() {
        return counter.incrementAndGet();
    }

    public void reset() {
        counter.set(0);
    }
}
