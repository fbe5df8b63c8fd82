package com.mivorio.dev455392.app972920;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, unique in the process, for PendingIntents.
 */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
