/*
 * Counts up from an atomic counter, so concurrent callers get distinct values and the first call
 * returns 1001.
 */
package com.melsano.wannaone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a number no earlier call gave, so
 * two PendingIntents never share a code.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {}

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
