package com.example.examplemod.marketplace.gui.widget;

/**
 * Client-side record of when browse data last arrived, so the screens can reload on a new sync
 * and warn when prices may be out of date.
 */
public final class MarketDataFreshnessTracker {
    /** Browse data older than this may show prices that have since changed. */
    private static final long STALE_AFTER_MS = 60_000;

    private static volatile long syncVersion;
    private static volatile long lastSyncMs = -1;

    private MarketDataFreshnessTracker() {}

    public static void markSynced() {
        lastSyncMs = System.currentTimeMillis();
        syncVersion++;
    }

    public static long getSyncVersion() {
        return syncVersion;
    }

    public static boolean isStale() {
        long last = lastSyncMs;
        return last < 0 || System.currentTimeMillis() - last > STALE_AFTER_MS;
    }
}
