package com.torlaro.songs.ikhits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, for example PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // The first id is 1. Ids restart with the process and wrap past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
