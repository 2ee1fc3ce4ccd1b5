/*
 * Writes one INFO line per trade event through a single class-wide SLF4J logger, covering
 * listings, sessions, item deposits and withdrawals, coinflips, payouts, escrow returns, declines,
 * disconnects and persistence. Every method is static and stateless, and each line starts with the
 * same PREFIX tag followed by an upper-case event name and key=value pairs. Callers pass in ids,
 * names and counts they have already computed, so a session's full history can be rebuilt by
 * filtering the log for one sessionId.
 */
package com.example.examplemod.trade;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public class TradeDebugLogger {

    /**
     * One logger shared by all methods; it is obtained once, when the class is loaded.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Put first on every line so that all trade events can be found with one text filter.
     */
    private static final String PREFIX = "[TRADE_DEBUG]";

    // === LISTING EVENTS ===

    public static void logListingCreate(UUID listingId, UUID listerId, String listerName, String listingName) {
        // SLF4J fills each {} in order from the trailing arguments, so PREFIX must remain the
        // first argument and the argument order must match the placeholder order.
        LOGGER.info("{} LISTING_CREATE | listingId={} listerId={} listerName={} name='{}'",
                PREFIX, listingId, listerId, listerName, listingName);
    }

    public static void logListingJoin(UUID listingId, UUID joinerId, String joinerName, UUID sessionId) {
        // sessionId is the session created by this join, which ties the listing to the
        // SESSION_START line that follows.
        LOGGER.info("{} LISTING_JOIN | listingId={} joinerId={} joinerName={} sessionId={}",
                PREFIX, listingId, joinerId, joinerName, sessionId);
    }

    public static void logListingCancel(UUID listingId, UUID playerId, String reason) {
        LOGGER.info("{} LISTING_CANCEL | listingId={} playerId={} reason={}", PREFIX, listingId, playerId, reason);
    }

    /**
     * ageMs is taken as given and is not computed here.
     */
    public static void logListingExpire(UUID listingId, String listerName, long ageMs) {
        LOGGER.info("{} LISTING_EXPIRE | listingId={} listerName={} ageMs={}", PREFIX, listingId, listerName, ageMs);
    }

    // === SESSION EVENTS ===

    public static void logSessionStart(UUID sessionId, UUID listingId, UUID listerId, String listerName,
                                        UUID joinerId, String joinerName) {
        // Each participant is printed as name(id), so the argument order is name before id, unlike
        // the separate id and name order in the parameter list.
        LOGGER.info("{} SESSION_START | sessionId={} listingId={} lister={}({}) joiner={}({})",
                PREFIX, sessionId, listingId, listerName, listerId, joinerName, joinerId);
    }

    public static void logSessionClose(UUID sessionId, String reason, int listerEscrowItems, int joinerEscrowItems) {
        // The escrow sizes are the caller's totals at close time, which shows whether anything was
        // still held when the session ended.
        LOGGER.info("{} SESSION_CLOSE | sessionId={} reason='{}' listerEscrowItems={} joinerEscrowItems={}",
                PREFIX, sessionId, reason, listerEscrowItems, joinerEscrowItems);
    }

    public static void logSessionStateChange(UUID sessionId, TradeSession.SessionState oldState, TradeSession.SessionState newState) {
        // The enum values are printed through their toString, for example BOTH_LOCKED ->
        // COINFLIP_REQUESTED.
        LOGGER.info("{} SESSION_STATE_CHANGE | sessionId={} {} -> {}", PREFIX, sessionId, oldState, newState);
    }

    // === ITEM MOVEMENT EVENTS ===

    public static void logDeposit(UUID sessionId, UUID playerId, String playerName, ItemStack stack, int count,
                                   int invSlot, int invCountBefore, int invCountAfter,
                                   int escrowCountBefore, int escrowCountAfter) {
        // The stack is dereferenced for its label, so a null stack throws here. The before and
        // after pairs allow a balance check: depositing 16 from a slot holding 64 should show
        // invBefore=64 invAfter=48, with the escrow count rising by 16.
        LOGGER.info("{} DEPOSIT | sessionId={} player={}({}) item='{}' count={} slot={} invBefore={} invAfter={} escrowBefore={} escrowAfter={}",
                PREFIX, sessionId, playerName, playerId, stack.m_41786_().getString(), count, invSlot,
                invCountBefore, invCountAfter, escrowCountBefore, escrowCountAfter);
    }

    public static void logWithdraw(UUID sessionId, UUID playerId, String playerName, ItemStack stack, int count,
                                    int escrowIndex, int escrowCountBefore, int escrowCountAfter,
                                    int invCountBefore, int invCountAfter) {
        // Mirrors the deposit line, but escrowIdx is a position in the escrow list rather than an
        // inventory slot, and the escrow count falls while the inventory count rises.
        LOGGER.info("{} WITHDRAW | sessionId={} player={}({}) item='{}' count={} escrowIdx={} escrowBefore={} escrowAfter={} invBefore={} invAfter={}",
                PREFIX, sessionId, playerName, playerId, stack.m_41786_().getString(), count, escrowIndex,
                escrowCountBefore, escrowCountAfter, invCountBefore, invCountAfter);
    }

    // === COINFLIP EVENTS ===

    public static void logCoinflipRequest(UUID sessionId, UUID requesterId, String requesterName,
                                           int listerEscrowCount, int joinerEscrowCount) {
        // Records both escrow sizes at request time, which gives the stakes being flipped for.
        LOGGER.info("{} COINFLIP_REQUEST | sessionId={} requester={}({}) listerEscrow={} joinerEscrow={}",
                PREFIX, sessionId, requesterName, requesterId, listerEscrowCount, joinerEscrowCount);
    }

    /**
     * bothAccepted lets the reader see whether this acceptance completed the pair or is still
     * waiting on the other side.
     */
    public static void logCoinflipAccept(UUID sessionId, UUID accepterId, String accepterName, boolean bothAccepted) {
        LOGGER.info("{} COINFLIP_ACCEPT | sessionId={} accepter={}({}) bothAccepted={}",
                PREFIX, sessionId, accepterName, accepterId, bothAccepted);
    }

    public static void logCoinflipResult(UUID sessionId, boolean listerWins, String winnerName, UUID winnerId,
                                          int totalItemsToTransfer) {
        // listerWins and the winner identity are both printed so that the two can be checked
        // against each other.
        LOGGER.info("{} COINFLIP_RESULT | sessionId={} listerWins={} winner={}({}) totalItems={}",
                PREFIX, sessionId, listerWins, winnerName, winnerId, totalItemsToTransfer);
    }

    // === PAYOUT EVENTS ===

    public static void logPayoutStart(UUID sessionId, UUID winnerId, String winnerName, int itemsToDeliver) {
        // itemsToDeliver is the caller's expected total and can be compared with delivered plus
        // dropped in PAYOUT_COMPLETE.
        LOGGER.info("{} PAYOUT_START | sessionId={} winner={}({}) itemsToDeliver={}",
                PREFIX, sessionId, winnerName, winnerId, itemsToDeliver);
    }

    public static void logPayoutItem(UUID sessionId, UUID recipientId, ItemStack stack, boolean addedToInventory, boolean dropped) {
        // The x count is read from the stack itself through m_41613_(), not passed in. addedToInv
        // and dropped are logged as given, so both flags can appear together.
        LOGGER.info("{} PAYOUT_ITEM | sessionId={} recipient={} item='{}' x{} addedToInv={} dropped={}",
                PREFIX, sessionId, recipientId, stack.m_41786_().getString(), stack.m_41613_(), addedToInventory, dropped);
    }

    public static void logPayoutComplete(UUID sessionId, UUID winnerId, int itemsDelivered, int itemsDropped) {
        // The winner is logged by id only; the name is in PAYOUT_START for the same sessionId.
        LOGGER.info("{} PAYOUT_COMPLETE | sessionId={} winner={} delivered={} dropped={}",
                PREFIX, sessionId, winnerId, itemsDelivered, itemsDropped);
    }

    // === ESCROW RETURN EVENTS ===

    public static void logEscrowReturn(UUID sessionId, UUID playerId, String playerName, int itemsReturned, int itemsDropped, String reason) {
        // Records items handed back to a participant, split into those returned and those dropped,
        // together with the reason.
        LOGGER.info("{} ESCROW_RETURN | sessionId={} player={}({}) returned={} dropped={} reason='{}'",
                PREFIX, sessionId, playerName, playerId, itemsReturned, itemsDropped, reason);
    }

    // === DECLINE EVENTS ===

    public static void logDecline(UUID sessionId, UUID playerId, String playerName, int declineCount, int maxDeclines, boolean sessionClosed) {
        // Prints the decline count as count/max, for example 2/3. sessionClosed shows whether this
        // decline ended the session.
        LOGGER.info("{} DECLINE | sessionId={} player={}({}) count={}/{} sessionClosed={}",
                PREFIX, sessionId, playerName, playerId, declineCount, maxDeclines, sessionClosed);
    }

    public static void logDeclineRejected(UUID sessionId, UUID playerId, String reason) {
        // Logged when a decline is refused, giving the caller's reason.
        LOGGER.info("{} DECLINE_REJECTED | sessionId={} playerId={} reason='{}'",
                PREFIX, sessionId, playerId, reason);
    }

    // === DISCONNECT EVENTS ===

    public static void logPlayerDisconnect(UUID playerId, String playerName, UUID sessionId, UUID listingId, int escrowItemCount) {
        // sessionId and listingId may be null if the player was in only one of them; SLF4J prints
        // such values as null.
        LOGGER.info("{} PLAYER_DISCONNECT | player={}({}) sessionId={} listingId={} escrowItems={}",
                PREFIX, playerName, playerId, sessionId, listingId, escrowItemCount);
    }

    public static void logDisconnectHandled(UUID playerId, String action, int itemsReturned, int itemsDropped) {
        // action is a free-text description of how the disconnect was resolved.
        LOGGER.info("{} DISCONNECT_HANDLED | playerId={} action='{}' itemsReturned={} itemsDropped={}",
                PREFIX, playerId, action, itemsReturned, itemsDropped);
    }

    // === PERSISTENCE EVENTS ===

    public static void logPersistenceSave(int listingCount, int sessionCount, int totalEscrowItems) {
        // Totals across all listings and sessions at save time. Comparing them with the next
        // PERSISTENCE_LOAD shows whether escrow survived a restart.
        LOGGER.info("{} PERSISTENCE_SAVE | listings={} sessions={} totalEscrowItems={}",
                PREFIX, listingCount, sessionCount, totalEscrowItems);
    }

    public static void logPersistenceLoad(int listingCount, int sessionCount, int totalEscrowItems) {
        LOGGER.info("{} PERSISTENCE_LOAD | listings={} sessions={} totalEscrowItems={}",
                PREFIX, listingCount, sessionCount, totalEscrowItems);
    }

    /**
     * Counts of entries removed during cleanup; zero for both means nothing was pruned.
     */
    public static void logPersistenceCleanup(int listingsRemoved, int sessionsRemoved) {
        LOGGER.info("{} PERSISTENCE_CLEANUP | listingsRemoved={} sessionsRemoved={}",
                PREFIX, listingsRemoved, sessionsRemoved);
    }
}
