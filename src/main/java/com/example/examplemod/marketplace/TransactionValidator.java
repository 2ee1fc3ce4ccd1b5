/*
 * Keeps at most one live purchase lock per order id in a static concurrent map shared by every
 * caller. A buyer calls tryAcquireLock before touching an order and must then call releaseLock
 * with the same player id, as MultiSellerPurchaseC2S does in a finally block. A lock that is never
 * released stops blocking others once it is older than STALE_LOCK_MS.
 */
package com.example.examplemod.marketplace;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * One purchase at a time per order: a buyer holds the order's lock from the check to the fill.
 */
public final class TransactionValidator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** A lock older than this was never released and may be taken over. */
    private static final long STALE_LOCK_MS = 5000;

    /**
     * acquiredAtMs decides when the lock counts as stale; playerId decides who may release it.
     */
    private record LockInfo(UUID playerId, long quantity, long acquiredAtMs) {}

    private static final Map<String, LockInfo> LOCKS = new ConcurrentHashMap<>();

    private TransactionValidator() {}

    public static TransactionResult tryAcquireLock(String orderId, UUID playerId, long quantity) {
        long now = System.currentTimeMillis();
        LockInfo mine = new LockInfo(playerId, quantity, now);
        // compute runs atomically per key, so two buyers racing for one order cannot both install
        // a lock. Example: A locks at t=1000; B at t=4000 is refused (3000 ms is not over 5000); B
        // at t=6500 takes over (5500 > 5000). A fresh lock is kept even when its holder asks
        // again, so a repeat call by the same player is refused too.
        LockInfo held = LOCKS.compute(orderId, (id, old) ->
            old == null || now - old.acquiredAtMs() > STALE_LOCK_MS ? mine : old);
        // Reference comparison: compute returns the new LockInfo only when this call's own value
        // was stored.
        if (held != mine) {
            LOGGER.debug("[Market] Order {} is locked by {}; {} refused", orderId, held.playerId(), playerId);
            return TransactionResult.failure("This item is being purchased by someone else, please try again");
        }
        LOGGER.debug("[Market] Lock on order {} taken by {} for {}", orderId, playerId, quantity);
        return TransactionResult.success();
    }

    public static void releaseLock(String orderId, UUID playerId, boolean successful) {
        // Removes the entry only when the caller still owns it, so a holder whose stale lock was
        // taken over cannot release the new holder's lock; successful only goes to the log.
        LOCKS.computeIfPresent(orderId, (id, lock) -> lock.playerId().equals(playerId) ? null : lock);
        LOGGER.debug("[Market] Lock on order {} released by {} (successful={})", orderId, playerId, successful);
    }

    public static class TransactionResult {
        public final boolean success;
        public final String failureReason;

        private TransactionResult(boolean success, String failureReason) {
            this.success = success;
            this.failureReason = failureReason;
        }

        static TransactionResult success() {
            return new TransactionResult(true, null);
        }

        static TransactionResult failure(String reason) {
            return new TransactionResult(false, reason);
        }
    }
}
