package com.callera.nissasabyanfull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents made for different requests do not replace
 * each other.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Returns a new code on each call in this process.
     */
    public static int next() {
        // The first code is 1. Codes restart with each process and wrap after Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
