/*
 * Provides runtime checks for the trade system. Item totals are captured before an operation and
 * compared afterwards, offer owners are matched against session roles, and deposit, withdraw,
 * coinflip and decline requests are gated by session state. A caller takes a snapshot with
 * snapshotBefore, performs the operation, then passes that snapshot to checkConservation, which
 * builds an after snapshot over the same session and players. Closing is made idempotent through a
 * static set of session ids shared by all sessions and all threads. Violations and blocked
 * requests are only logged; nothing here throws or undoes an action, and the boolean gates leave
 * it to the caller to refuse.
 */
package com.example.examplemod.trade;

import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Runtime invariant checker for trade system conservation.
 *
 * Use these methods at critical points to verify that:
 * 1. Items are conserved (never created)
 * 2. Escrow ownership is correct
 * 3. Actions are allowed in the current session state
 */
public class TradeInvariantChecker {

    /**
     * Used both for ERROR violations and for WARN state-gate messages.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A mutable tally of item counts keyed by item identity, built from any mix of inventories and
     * escrow offers. It belongs to one check and is not synchronized.
     */
    public static class ItemSnapshot {
        /**
         * Stacks that produce the same identity key are pooled, so two inventory slots holding 32
         * of the same item give a single entry of 64.
         */
        private final Map<String, Integer> itemCounts = new HashMap<>();
        /**
         * Carried into violation messages and toString so that a log line shows which operation it
         * came from.
         */
        private final String context;

        public ItemSnapshot(String context) {
            this.context = context;
        }

        /**
         * A null player is skipped, so a missing participant adds nothing to the tally.
         */
        public void addFromInventory(ServerPlayer player) {
            if (player == null) return;

            Inventory inv = player.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack stack = inv.m_8020_(i);
                // Slots for which m_41619_() is true are skipped and never produce a key.
                if (!stack.m_41619_()) {
                    String key = getItemKey(stack);
                    // merge with Integer::sum adds to any count already recorded, so calls
                    // accumulate into one tally.
                    itemCounts.merge(key, stack.m_41613_(), Integer::sum);
                }
            }
        }

        public void addFromEscrow(TradeOffer offer) {
            if (offer == null) return;
            // Uses the entry's own count rather than the stored stack's count, so the escrow total
            // follows getCount.
            for (TradeOffer.EscrowEntry entry : offer.getEntries()) {
                String key = getItemKey(entry.getStack());
                itemCounts.merge(key, entry.getCount(), Integer::sum);
            }
        }

        /**
         * Counts both offers of the session but not the players' inventories, which are added
         * separately.
         */
        public void addFromSession(TradeSession session) {
            if (session == null) return;
            addFromEscrow(session.getListerOffer());
            addFromEscrow(session.getJoinerOffer());
        }

        private static String getItemKey(ItemStack stack) {
            return ItemStackIdentity.getIdentityKey(stack);
        }

        /**
         * Returns a copy, so callers cannot change the snapshot's counts.
         */
        public Map<String, Integer> getCounts() {
            return new HashMap<>(itemCounts);
        }

        /**
         * Called on the after snapshot with the before snapshot as argument. An item is flagged
         * only when its count went up: 5 before and 7 after gives a violation, while 5 before and
         * 3 after, or an item missing from the after snapshot, gives none.
         */
        public List<String> checkConservation(ItemSnapshot before) {
            List<String> violations = new ArrayList<>();

            for (Map.Entry<String, Integer> entry : itemCounts.entrySet()) {
                String item = entry.getKey();
                int afterCount = entry.getValue();
                // An item that was absent before counts as 0, so any newly appearing item is
                // reported.
                int beforeCount = before.itemCounts.getOrDefault(item, 0);

                if (afterCount > beforeCount) {
                    violations.add(String.format(
                        "CONSERVATION VIOLATION: %s increased from %d to %d (context: %s)",
                        item, beforeCount, afterCount, context
                    ));
                }
            }

            return violations;
        }

        @Override
        public String toString() {
            return context + ": " + itemCounts.toString();
        }
    }

    /**
     * Create a snapshot of items in session and player inventories.
     */
    public static ItemSnapshot snapshotBefore(String context, TradeSession session, ServerPlayer lister, ServerPlayer joiner) {
        // The _BEFORE suffix separates this snapshot's label from the _AFTER one in log output.
        ItemSnapshot snapshot = new ItemSnapshot(context + "_BEFORE");
        snapshot.addFromSession(session);
        snapshot.addFromInventory(lister);
        snapshot.addFromInventory(joiner);
        return snapshot;
    }

    /**
     * Check that items were conserved between before and after snapshots.
     */
    public static void checkConservation(String context, ItemSnapshot before, TradeSession session,
                                          ServerPlayer lister, ServerPlayer joiner) {
        // With no before snapshot there is nothing to compare, so the check is skipped without
        // logging.
        if (before == null) return;

        // The after snapshot must cover the same session and players as the before snapshot;
        // otherwise items moved into a source that was counted only on one side would appear
        // created or lost.
        ItemSnapshot after = new ItemSnapshot(context + "_AFTER");
        after.addFromSession(session);
        after.addFromInventory(lister);
        after.addFromInventory(joiner);

        // Each increase is logged on its own line; execution continues after a violation.
        List<String> violations = after.checkConservation(before);
        for (String violation : violations) {
            handleViolation(violation);
        }

        LOGGER.debug("[INVARIANT] Conservation check passed for {}", context);
    }

    /**
     * Verify escrow ownership consistency.
     */
    public static void checkEscrowOwnership(TradeSession session) {
        // A null session is ignored, but the session's two offers are dereferenced without null
        // checks.
        if (session == null) return;

        // Both offers exist; while no buyer has joined, the joiner offer's owner and the session's
        // joiner are both null, which counts as a match.
        TradeOffer listerOffer = session.getListerOffer();
        TradeOffer joinerOffer = session.getJoinerOffer();

        // Verify offer.ownerId matches session role
        if (!listerOffer.getOwnerId().equals(session.getListerId())) {
            // The lister's offer owner is compared with equals, so it must not be null; the joiner
            // side uses Objects.equals because it can be null.
            handleViolation(String.format(
                "OWNERSHIP VIOLATION: Lister offer owner %s != session lister %s",
                listerOffer.getOwnerId(), session.getListerId()
            ));
        }

        if (!java.util.Objects.equals(joinerOffer.getOwnerId(), session.getJoinerId())) {
            handleViolation(String.format(
                "OWNERSHIP VIOLATION: Joiner offer owner %s != session joiner %s",
                joinerOffer.getOwnerId(), session.getJoinerId()
            ));
        }
    }

    /**
     * Verify deposit is allowed in current state.
     */
    public static boolean canDeposit(TradeSession session, UUID playerId) {
        // A null session is refused and logged with a null session id.
        if (session == null) {
            logStateGate("DEPOSIT BLOCKED: session is null", playerId, null);
            return false;
        }

        // The state is read once, so the check below and the message logged for a blocked state
        // use the same value.
        TradeSession.SessionState state = session.getState();

        // Outside the locked/coinflip/finished states, the player's own offer must exist and be unlocked
        if (state != TradeSession.SessionState.BOTH_LOCKED
                && state != TradeSession.SessionState.COINFLIP_REQUESTED
                && state != TradeSession.SessionState.COINFLIP_CONFIRMED
                && state != TradeSession.SessionState.RESOLVING
                && state != TradeSession.SessionState.COMPLETED
                && state != TradeSession.SessionState.TERMINATED
                && state != TradeSession.SessionState.CLOSED) {
            // The offer is looked up by player id, so a player who is not in the session is
            // blocked here.
            TradeOffer offer = session.getOfferFor(playerId);
            if (offer == null) {
                logStateGate("DEPOSIT BLOCKED: no offer for player", playerId, session.getSessionId());
                return false;
            }
            // An offer that is locked blocks changes even in a state that otherwise allows them.
            if (offer.isLocked()) {
                logStateGate("DEPOSIT BLOCKED: offer is locked", playerId, session.getSessionId());
                return false;
            }
            return true;
        }

        // Any of the seven listed states reaches this line, and the message names which one.
        logStateGate("DEPOSIT BLOCKED: state=" + state, playerId, session.getSessionId());
        return false;
    }

    /**
     * Verify withdraw is allowed in current state.
     */
    public static boolean canWithdraw(TradeSession session, UUID playerId) {
        // Uses the same rules and order as canDeposit, so a change to one usually needs the same
        // change to the other.
        if (session == null) {
            logStateGate("WITHDRAW BLOCKED: session is null", playerId, null);
            return false;
        }

        TradeSession.SessionState state = session.getState();

        // Outside the locked/coinflip/finished states, the player's own offer must exist and be unlocked
        if (state != TradeSession.SessionState.BOTH_LOCKED
                && state != TradeSession.SessionState.COINFLIP_REQUESTED
                && state != TradeSession.SessionState.COINFLIP_CONFIRMED
                && state != TradeSession.SessionState.RESOLVING
                && state != TradeSession.SessionState.COMPLETED
                && state != TradeSession.SessionState.TERMINATED
                && state != TradeSession.SessionState.CLOSED) {
            TradeOffer offer = session.getOfferFor(playerId);
            if (offer == null) {
                logStateGate("WITHDRAW BLOCKED: no offer for player", playerId, session.getSessionId());
                return false;
            }
            if (offer.isLocked()) {
                logStateGate("WITHDRAW BLOCKED: offer is locked", playerId, session.getSessionId());
                return false;
            }
            return true;
        }

        logStateGate("WITHDRAW BLOCKED: state=" + state, playerId, session.getSessionId());
        return false;
    }

    /**
     * Verify coinflip request is allowed in current state.
     */
    public static boolean canRequestCoinflip(TradeSession session, UUID playerId) {
        // Unlike the deposit and withdraw gates, a null session returns false without logging.
        if (session == null) {
            return false;
        }

        // The state is checked before membership, so an outsider asking in the wrong state is
        // logged as a state block.
        if (session.getState() != TradeSession.SessionState.BOTH_LOCKED) {
            logStateGate("COINFLIP REQUEST BLOCKED: state=" + session.getState() + " (requires BOTH_LOCKED)", playerId, session.getSessionId());
            return false;
        }

        // Either participant may request the flip.
        if (!session.isParticipant(playerId)) {
            logStateGate("COINFLIP REQUEST BLOCKED: not a participant", playerId, session.getSessionId());
            return false;
        }

        return true;
    }

    /**
     * Verify decline is allowed in current state.
     */
    public static boolean canDecline(TradeSession session, UUID playerId) {
        // A null session returns false silently.
        if (session == null) {
            return false;
        }

        // Only the lister can decline
        if (!session.isLister(playerId)) {
            // The role is checked before the state, the reverse of canRequestCoinflip, so a joiner
            // is always logged as not the lister, whatever the state.
            logStateGate("DECLINE BLOCKED: not the lister", playerId, session.getSessionId());
            return false;
        }

        // Must be BOTH_LOCKED
        if (session.getState() != TradeSession.SessionState.BOTH_LOCKED) {
            logStateGate("DECLINE BLOCKED: state=" + session.getState() + " (must be BOTH_LOCKED)", playerId, session.getSessionId());
            return false;
        }

        return true;
    }

    /**
     * Static and shared by every session; ids stay in the set until clearClosedTracking runs, so
     * the set grows with each closed session.
     */
    private static final Set<UUID> closedSessions = Collections.synchronizedSet(new HashSet<>());

    /**
     * Mark session as being closed - prevents double-close.
     * Returns true if this is the FIRST close attempt (safe to proceed).
     * Returns false if session was already marked closing (skip close logic).
     */
    public static boolean markClosing(UUID sessionId) {
        // A null id is refused without logging a violation.
        if (sessionId == null) return false;

        // add returns false when the id is already present, which makes this the single
        // check-and-mark step for closing.
        boolean firstClose = closedSessions.add(sessionId);
        if (!firstClose) {
            // A repeated close is logged as an error but still only returns false; the caller must
            // skip its close logic.
            handleViolation(String.format(
                "IDEMPOTENT CLOSE VIOLATION: Session %s close called twice",
                sessionId
            ));
        }
        return firstClose;
    }

    /**
     * Clear the closed session tracking.
     */
    public static void clearClosedTracking() {
        // Afterwards markClosing returns true again for any id, including sessions that were
        // already closed.
        closedSessions.clear();
    }

    /**
     * Log state gate rejections.
     */
    private static void logStateGate(String message, UUID playerId, UUID sessionId) {
        // WARN level, below the ERROR level used for invariant violations.
        LOGGER.warn("[STATE_GATE] {} | player={} session={}", message, playerId, sessionId);
    }

    /**
     * Handle an invariant violation by logging it as an error.
     */
    private static void handleViolation(String message) {
        LOGGER.error("[INVARIANT VIOLATION] {}", message);
    }

    /**
     * Log the current state of all escrows for debugging.
     */
    public static void logEscrowState(String context, TradeSession session, ServerPlayer lister, ServerPlayer joiner) {
        // Builds one multi-line message so that the whole state appears as a single log entry.
        StringBuilder sb = new StringBuilder();
        sb.append("\n========== ESCROW STATE: ").append(context).append(" ==========\n");
        // Any argument may be null. A null session prints null and skips the escrow section, and
        // null players skip their inventory lines.
        sb.append("Session: ").append(session != null ? session.getSessionId() : "null").append("\n");
        if (session != null) {
            sb.append("State: ").append(session.getState()).append("\n");
            // Each entry is listed with the text from m_41786_().getString() and its entry count.
            // The total is taken from getTotalItemCount, not summed here.
            TradeOffer listerOffer = session.getListerOffer();
            sb.append("Lister Escrow (").append(session.getListerName()).append("): ");
            sb.append(listerOffer.getEntries().size()).append(" entries, ");
            sb.append(listerOffer.getTotalItemCount()).append(" total items\n");
            for (TradeOffer.EscrowEntry entry : listerOffer.getEntries()) {
                sb.append("  - ").append(entry.getStack().m_41786_().getString());
                sb.append(" x").append(entry.getCount()).append("\n");
            }
            TradeOffer joinerOffer = session.getJoinerOffer();
            sb.append("Joiner Escrow (").append(session.getJoinerName()).append("): ");
            sb.append(joinerOffer.getEntries().size()).append(" entries, ");
            sb.append(joinerOffer.getTotalItemCount()).append(" total items\n");
            for (TradeOffer.EscrowEntry entry : joinerOffer.getEntries()) {
                sb.append("  - ").append(entry.getStack().m_41786_().getString());
                sb.append(" x").append(entry.getCount()).append("\n");
            }
        }
        if (lister != null) {
            int listerInvCount = countInventoryItems(lister);
            sb.append("Lister Inventory Total: ").append(listerInvCount).append(" items\n");
        }
        if (joiner != null) {
            int joinerInvCount = countInventoryItems(joiner);
            sb.append("Joiner Inventory Total: ").append(joinerInvCount).append(" items\n");
        }
        sb.append("=================================================");
        LOGGER.info(sb.toString());
    }

    /**
     * Adds up the counts of all non-empty slots, regardless of item type.
     */
    private static int countInventoryItems(ServerPlayer player) {
        int count = 0;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
}
