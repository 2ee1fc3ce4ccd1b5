/*
 * Keeps the server's trade state for one level: listings by id, trade sessions by id, and a map
 * from each player to the one session they occupy, all written to and rebuilt from NBT tags. A
 * listing is created together with a preparation session for its lister. A buyer then joins that
 * session through createSession, or a fresh session is built when none is usable. closeSession,
 * kickBuyer and closeListing release the player mappings and leave the listing unlocked or closed.
 * tickExpiry closes expired open listings and reports expired sessions, while cleanup prunes
 * closed entries and stale mappings.
 */
package com.example.examplemod.trade;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * State is held in three plain HashMaps that must agree: a session id in playerToSession should
 * name a live entry in sessions, and each session names its listing by id.
 */
public class TradeData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "trade_data";

    /**
     * Keyed by each listing's own getListingId(), so put and lookup use the same id the listing
     * reports.
     */
    private final Map<UUID, TradeListing> listings = new HashMap<>();
    /**
     * Keyed by getSessionId(); closed sessions can stay here until cleanup() removes them.
     */
    private final Map<UUID, TradeSession> sessions = new HashMap<>();
    /**
     * Player id to session id; a player present as a key counts as busy, which is what blocks a
     * second listing or a second session for the same player.
     */
    private final Map<UUID, UUID> playerToSession = new HashMap<>();
    
    // Limit iterations in loops to prevent lockups
    private static final int MAX_LOOP_ITERATIONS = 10000;
    
    // ===== COUNT ACCESSORS FOR DIAGNOSTICS =====
    
    /**
     * Get the total number of listings.
     */
    public int getListingCount() {
        return listings.size();
    }
    
    /**
     * Get the total number of sessions.
     */
    public int getSessionCount() {
        return sessions.size();
    }
    
    /**
     * Get all sessions (live view of the backing map).
     */
    public Collection<TradeSession> getAllSessions() {
        // Being a live view of a HashMap, iterating it while another call adds or removes sessions
        // throws ConcurrentModificationException.
        return sessions.values();
    }
    
    /**
     * Get all listings (live view of the backing map).
     */
    public Collection<TradeListing> getAllListings() {
        // Same live-view rule as getAllSessions: copy it before iterating if trade calls may run
        // during the loop.
        return listings.values();
    }
    
    /**
     * Clear ALL trade data - listings, sessions, and player mappings.
     * WARNING: This does NOT return items to inventories. Use with caution.
     */
    public void clearAllData() {
        LOGGER.info("Clearing all trade data: {} listings, {} sessions, {} player mappings",
            listings.size(), sessions.size(), playerToSession.size());
        // All three maps are emptied together so no player mapping is left pointing at a removed
        // session.
        listings.clear();
        sessions.clear();
        playerToSession.clear();
        m_77762_();
        LOGGER.info("Trade data cleared successfully");
    }

    /**
     * Passes load as the reader for existing data, the no-argument constructor for a fresh
     * instance, and FILE_NAME as the stored name.
     */
    public static TradeData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                TradeData::load,
                TradeData::new,
                FILE_NAME
        );
    }

    /**
     * Returns null when the lister owns any listing not yet CLOSED (open, locked or in a session
     * all count) or is already mapped to a session; otherwise it also opens the lister's
     * preparation session.
     */
    public TradeListing createListing(UUID listerId, String listerName, String name, String description, ItemStack iconStack) {
        // Check if lister already has an active listing
        boolean hasActiveListing = listings.values().stream()
            .anyMatch(l -> l.getListerId().equals(listerId) && l.getState() != TradeListing.ListingState.CLOSED);
        if (hasActiveListing) {
            System.out.println("[TRADE_SERVER] Player " + listerId + " already has an active listing - rejecting");
            LOGGER.warn("Player {} already has an active listing", listerId);
            return null;
        }
        
        // Check if lister is in a session
        if (playerToSession.containsKey(listerId)) {
            System.out.println("[TRADE_SERVER] Player " + listerId + " already in a session - rejecting");
            LOGGER.warn("Player {} is already in a session", listerId);
            return null;
        }
        
        TradeListing listing = new TradeListing(listerId, listerName, name, description, iconStack);
        // The listing is stored first so its id exists before the preparation session refers to
        // it.
        listings.put(listing.getListingId(), listing);
        
        // Every new listing gets a preparation session for the lister
        TradeSession prepSession = new TradeSession(listing.getListingId(), listerId, listerName);
        sessions.put(prepSession.getSessionId(), prepSession);
        // Mapping the lister here makes them busy at once, so they cannot join another listing's
        // session while preparing this one.
        playerToSession.put(listerId, prepSession.getSessionId());
        listing.setPreparationSession(prepSession.getSessionId());
        
        m_77762_();
        System.out.println("[TRADE_SERVER] Created listing: id=" + listing.getListingId() + " name='" + name + "' by " + listerName);
        System.out.println("[TRADE_SERVER] Created preparation session: " + prepSession.getSessionId());
        System.out.println("[TRADE_SERVER] Total listings now: " + listings.size() + " (open: " + getOpenListings().size() + ")");
        LOGGER.info("Created trade listing {} by {} with prep session {}", listing.getListingId(), listerName, prepSession.getSessionId());
        return listing;
    }

    public TradeListing getListing(UUID listingId) {
        return listings.get(listingId);
    }

    public List<TradeListing> getOpenListings() {
        List<TradeListing> open = new ArrayList<>();
        for (TradeListing listing : listings.values()) {
            // Both checks are needed: an OPEN listing past its expiry is hidden here even before
            // tickExpiry has closed it.
            if (listing.getState() == TradeListing.ListingState.OPEN && !listing.isExpired()) {
                open.add(listing);
            }
        }
        // Newest first: with createdAt values 1000 and 2000, the listing created at 2000 comes
        // first.
        open.sort((a, b) -> Long.compare(b.getCreatedAtMs(), a.getCreatedAtMs()));
        return open;
    }

    /**
     * Unknown ids do nothing; only the listing's recorded preparation session is torn down, so a
     * session built through the fallback path of createSession is not touched here.
     */
    public void closeListing(UUID listingId) {
        TradeListing listing = listings.get(listingId);
        if (listing != null) {
            // Close preparation session if exists
            UUID prepSessionId = listing.getPreparationSessionId();
            if (prepSessionId != null) {
                TradeSession session = sessions.get(prepSessionId);
                if (session != null) {
                    // Both participants' mappings go before the session is dropped so no mapping
                    // is left naming a removed session id.
                    playerToSession.remove(session.getListerId());
                    if (session.getJoinerId() != null) {
                        playerToSession.remove(session.getJoinerId());
                    }
                    sessions.remove(prepSessionId);
                    System.out.println("[TRADE_SERVER] Closed preparation session " + prepSessionId + " for listing " + listingId);
                }
            }
            
            listing.close();
            m_77762_();
        }
    }

    /**
     * Checks in order: the listing's own join rules, then that the joiner is not busy, then tries
     * the preparation session, and only then builds a separate session; each refusal returns null.
     */
    public synchronized TradeSession createSession(TradeListing listing, UUID joinerId, String joinerName) {
        if (!listing.canJoin(joinerId)) {
            String reason = listing.getJoinDeniedReason(joinerId);
            System.out.println("[TRADE_SERVER] Join denied for " + joinerName + ": " + reason);
            LOGGER.warn("Player {} cannot join listing {}: {}", joinerId, listing.getListingId(), reason);
            return null;
        }
        
        if (playerToSession.containsKey(joinerId)) {
            System.out.println("[TRADE_SERVER] Joiner already in a session");
            LOGGER.warn("Player {} is already in a session", joinerId);
            return null;
        }
        
        // Check if there's a preparation session for this listing
        UUID prepSessionId = listing.getPreparationSessionId();
        if (prepSessionId != null) {
            TradeSession prepSession = sessions.get(prepSessionId);
            if (prepSession != null && prepSession.isPreparing()) {
                // Join the preparation session instead of creating a new one
                if (prepSession.joinBuyer(joinerId, joinerName)) {
                    playerToSession.put(joinerId, prepSession.getSessionId());
                    // The listing records the session and buyer so its own state and canJoin
                    // reflect that it is taken.
                    listing.startSession(prepSession.getSessionId(), joinerId);
                    m_77762_();
                    System.out.println("[TRADE_SERVER] Buyer " + joinerName + " joined preparation session " + prepSession.getSessionId());
                    LOGGER.info("Buyer {} joined preparation session {}", joinerName, prepSession.getSessionId());
                    return prepSession;
                }
            }
        }
        
        // Fallback: create new session
        if (playerToSession.containsKey(listing.getListerId())) {
            System.out.println("[TRADE_SERVER] Lister already in a session");
            LOGGER.warn("Lister {} is already in a session", listing.getListerId());
            return null;
        }
        
        TradeSession session = new TradeSession(
            listing.getListingId(),
            listing.getListerId(),
            listing.getListerName(),
            joinerId,
            joinerName
        );
        
        listing.startSession(session.getSessionId(), joinerId);
        sessions.put(session.getSessionId(), session);
        // Both participants point at the same new session id, which closeSession later removes in
        // one step.
        playerToSession.put(listing.getListerId(), session.getSessionId());
        playerToSession.put(joinerId, session.getSessionId());
        
        m_77762_();
        System.out.println("[TRADE_SERVER] Created trade session " + session.getSessionId() + " between " + listing.getListerName() + " and " + joinerName);
        LOGGER.info("Created trade session {} between {} and {}", session.getSessionId(), listing.getListerName(), joinerName);
        return session;
    }

    public TradeSession getSession(UUID sessionId) {
        return sessions.get(sessionId);
    }

    public TradeSession getPlayerSession(UUID playerId) {
        UUID sessionId = playerToSession.get(playerId);
        // Returns null both when the player has no mapping and when the mapping names a session
        // that is no longer in the map.
        return sessionId != null ? sessions.get(sessionId) : null;
    }

    public boolean isPlayerInSession(UUID playerId) {
        return playerToSession.containsKey(playerId);
    }

    public void removePlayerFromSession(UUID playerId) {
        // Only the mapping is dropped; the session and its participant fields stay as they were.
        playerToSession.remove(playerId);
        m_77762_();
    }
    
    /**
     * Validate and cleanup inconsistent player-session mappings.
     * Removes playerToSession entries that:
     * - Reference non-existent sessions
     * - Reference closed sessions
     * - Reference expired sessions (the session is closed as EXPIRED)
     * - Belong to players who are not participants of the referenced session
     * 
     * @return Number of stale mappings removed
     */
    public int cleanupStalePlayerMappings() {
        // Branch order matters: a missing session is checked before any session method is called,
        // and a CLOSED session is removed before the expiry branch could close it a second time.
        int removed = 0;
        Iterator<Map.Entry<UUID, UUID>> iter = playerToSession.entrySet().iterator();
        while (iter.hasNext()) {
            // Removal goes through the iterator, which is the only way to delete from the HashMap
            // during this loop without ConcurrentModificationException.
            Map.Entry<UUID, UUID> entry = iter.next();
            UUID playerId = entry.getKey();
            UUID sessionId = entry.getValue();
            
            TradeSession session = sessions.get(sessionId);
            if (session == null) {
                // Session doesn't exist - remove stale mapping
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} referenced non-existent session {}", 
                    playerId, sessionId);
            } else if (session.getState() == TradeSession.SessionState.CLOSED) {
                // Session is closed - remove stale mapping
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} in closed session {}", 
                    playerId, sessionId);
            } else if (session.isExpired()) {
                // Session is expired - close it and remove mapping
                session.close(TradeSession.CloseReason.EXPIRED);
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} in expired session {}", 
                    playerId, sessionId);
            } else if (!session.isParticipant(playerId)) {
                // Player not actually in session - clear mapping
                iter.remove();
                removed++;
                LOGGER.warn("Removed stale player mapping: player {} not a participant in session {}", 
                    playerId, sessionId);
            }
        }
        
        // m_77762_() is only called when something changed, so a clean pass leaves the instance as
        // it was.
        if (removed > 0) {
            m_77762_();
        }
        return removed;
    }

    /**
     * Close a session with a specific reason.
     * 
     * @param sessionId Session to close
     * @param reason Reason for closing
     * @param unlockListing If true and the session is past preparation, unlock the listing; otherwise close it
     */
    public void closeSession(UUID sessionId, TradeSession.CloseReason reason, boolean unlockListing) {
        // Unknown session ids are ignored; otherwise the session is closed, both mappings and the
        // session entry are removed, and then its listing is unlocked or closed.
        TradeSession session = sessions.get(sessionId);
        if (session != null) {
            session.close(reason);
            playerToSession.remove(session.getListerId());
            if (session.getJoinerId() != null) {
                playerToSession.remove(session.getJoinerId());
            }
            sessions.remove(sessionId);
            
            // Handle listing state
            TradeListing listing = listings.get(session.getListingId());
            if (listing != null) {
                // A session still preparing has no buyer to release, so its listing is closed even
                // when unlockListing is true; the check runs after session.close(reason).
                if (unlockListing && !session.isPreparing()) {
                    listing.unlockListing();
                    System.out.println("[TRADE_SERVER] Listing unlocked: " + listing.getName());
                } else {
                    listing.close();
                }
            }
            
            m_77762_();
            System.out.println("[TRADE_SERVER] Closed session " + sessionId + " reason=" + reason + " unlockListing=" + unlockListing);
            LOGGER.info("Closed trade session {} reason={}", sessionId, reason);
        }
    }
    
    /**
     * Close a session (marks as COMPLETED, does not unlock listing).
     */
    public void closeSession(UUID sessionId) {
        // With unlockListing false the listing always goes to close() when it still exists.
        closeSession(sessionId, TradeSession.CloseReason.COMPLETED, false);
    }

    /**
     * Kick the current buyer from a session.
     * Returns true if the buyer was kicked successfully.
     * The kicked buyer is banned from the listing for 5 minutes.
     */
    public boolean kickBuyer(UUID sessionId, UUID kickerId) {
        // Returns false when the session is missing, the kicker is not its lister, or there is no
        // buyer past preparation; on success the session stays open with the lister still mapped.
        TradeSession session = sessions.get(sessionId);
        if (session == null) {
            System.out.println("[TRADE_SERVER] Kick failed: session not found");
            return false;
        }
        
        // Only the lister can kick
        if (!session.getListerId().equals(kickerId)) {
            System.out.println("[TRADE_SERVER] Kick failed: not the lister");
            return false;
        }
        
        // Must be past preparation and have a buyer to kick
        if (!session.isPreparing() && session.getJoinerId() != null) {
            // Capture buyer info before removal
            UUID buyerId = session.getJoinerId();
            
            // Ban player from listing and unlock
            TradeListing listing = listings.get(session.getListingId());
            // The listing lookup can fail, in which case the buyer is still unmapped and removed
            // from the session but no ban or unlock happens.
            if (listing != null && buyerId != null) {
                // Ban the buyer from this listing for 5 minutes
                listing.banPlayer(buyerId);
                System.out.println("[TRADE_SERVER] Banned player " + buyerId + " from listing for 5 minutes");
                
                // Unlock the listing so others can join
                listing.unlockListing();
                System.out.println("[TRADE_SERVER] Unlocked listing after buyer kick");
            }
            
            // Remove buyer from tracking maps
            playerToSession.remove(buyerId);
            System.out.println("[TRADE_SERVER] Removed buyer " + buyerId + " from playerToSession mapping");
            
            // Remove buyer from the session
            session.removeBuyer();
            m_77762_();
            return true;
        }
        
        System.out.println("[TRADE_SERVER] Kick failed: no buyer in session (PREPARING state)");
        return false;
    }

    /**
     * Closes expired listings that are still OPEN, while expired sessions are only collected; they
     * stay in the maps, still mapped, for the caller to handle.
     */
    public List<TradeSession> tickExpiry() {
        List<TradeSession> expiredSessions = new ArrayList<>();

        // Expire listings
        for (TradeListing listing : new ArrayList<>(listings.values())) {
            // A listing in any state other than OPEN, such as one held by a session, is left alone
            // even when expired.
            if (listing.isExpired() && listing.getState() == TradeListing.ListingState.OPEN) {
                // Age is computed only for the debug log, e.g. created 90,000 ms ago gives ageMs =
                // 90000.
                long ageMs = System.currentTimeMillis() - listing.getCreatedAtMs();
                TradeDebugLogger.logListingExpire(listing.getListingId(), listing.getListerName(), ageMs);
                listing.close();
                m_77762_();
                LOGGER.info("Listing {} expired", listing.getListingId());
            }
        }

        // Find expired sessions - return them for proper processing
        for (TradeSession session : new ArrayList<>(sessions.values())) {
            if (session.isExpired() && session.getState() != TradeSession.SessionState.CLOSED) {
                expiredSessions.add(session);
            }
        }

        return expiredSessions;
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        // 30 * 60 * 1000 = 1,800,000 ms.
        long cleanupThreshold = 30 * 60 * 1000; // 30 minutes
        int listingsRemoved = 0;
        int sessionsRemoved = 0;

        // Clean up old closed listings
        Iterator<Map.Entry<UUID, TradeListing>> listingIter = listings.entrySet().iterator();
        int listingIterations = 0;
        while (listingIter.hasNext()) {
            // Each loop visits at most MAX_LOOP_ITERATIONS entries; a larger map is only partly
            // pruned in one call.
            if (++listingIterations > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] cleanup() listing loop exceeded {} iterations, breaking", MAX_LOOP_ITERATIONS);
                break;
            }
            TradeListing listing = listingIter.next().getValue();
            // Age is measured from the listing's expiry time, not from when it was closed: one
            // expiring at 10,000 ms is removed once now passes 1,810,000 ms.
            if (listing.getState() == TradeListing.ListingState.CLOSED &&
                    now - listing.getExpiresAtMs() > cleanupThreshold) {
                listingIter.remove();
                listingsRemoved++;
            }
        }

        // Clean up closed sessions
        Iterator<Map.Entry<UUID, TradeSession>> sessionIter = sessions.entrySet().iterator();
        int sessionIterations = 0;
        while (sessionIter.hasNext()) {
            if (++sessionIterations > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] cleanup() session loop exceeded {} iterations, breaking", MAX_LOOP_ITERATIONS);
                break;
            }
            TradeSession session = sessionIter.next().getValue();
            // Closed sessions are removed at any age; sessions that cleanupStalePlayerMappings
            // closes as EXPIRED later in this call remain until the next cleanup.
            if (session.getState() == TradeSession.SessionState.CLOSED) {
                sessionIter.remove();
                sessionsRemoved++;
            }
        }

        // Periodic invariant check: clean up stale player-session mappings
        int staleMappingsRemoved = cleanupStalePlayerMappings();
        
        // Clear closed-session tracking in the invariant checker
        TradeInvariantChecker.clearClosedTracking();

        // Only the listing and session counts go to the debug logger; the mapping count is logged
        // separately just below.
        if (listingsRemoved > 0 || sessionsRemoved > 0 || staleMappingsRemoved > 0) {
            TradeDebugLogger.logPersistenceCleanup(listingsRemoved, sessionsRemoved);
            if (staleMappingsRemoved > 0) {
                LOGGER.info("Cleanup removed {} stale player-session mappings", staleMappingsRemoved);
            }
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // exit is in finally so the timing guard is closed even when doSave throws.
        TickTimingGuard.enter("TradeData.save");
        try {
            return doSave(tag);
        } finally {
            TickTimingGuard.exit("TradeData.save", "listings=%d sessions=%d", listings.size(), sessions.size());
        }
    }
    
    private CompoundTag doSave(CompoundTag tag) {
        ListTag listingsTag = new ListTag();
        int listingSaveCount = 0;
        for (TradeListing listing : listings.values()) {
            // At most MAX_LOOP_ITERATIONS listings are written; any further ones are left out of
            // the tag.
            if (++listingSaveCount > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] save() listing loop exceeded {} iterations, breaking", MAX_LOOP_ITERATIONS);
                break;
            }
            listingsTag.add(listing.save());
        }
        tag.m_128365_("listings", listingsTag);

        // Defensive save - skip invalid sessions instead of failing
        ListTag sessionsTag = new ListTag();
        int totalEscrowItems = 0;
        int skippedSessions = 0;
        int sessionSaveCount = 0;
        for (TradeSession session : sessions.values()) {
            if (++sessionSaveCount > MAX_LOOP_ITERATIONS) {
                LOGGER.error("[SAFEGUARD] save() session loop exceeded {} iterations, breaking", MAX_LOOP_ITERATIONS);
                break;
            }
            CompoundTag sessionTag = session.save();
            // A null tag from session.save() means that session is left out, while the remaining
            // sessions are still written.
            if (sessionTag == null) {
                // Session failed validation - skip it to allow other sessions to save
                skippedSessions++;
                continue;
            }
            sessionsTag.add(sessionTag);
            // The escrow total covers only sessions actually written, though the log below reports
            // the full map sizes.
            totalEscrowItems += session.getListerOffer().getTotalItemCount();
            if (session.getJoinerOffer() != null) {
                totalEscrowItems += session.getJoinerOffer().getTotalItemCount();
            }
        }
        if (skippedSessions > 0) {
            System.err.println("[TRADE_DATA] WARNING: Skipped " + skippedSessions + " invalid session(s) during save");
        }
        tag.m_128365_("sessions", sessionsTag);

        TradeDebugLogger.logPersistenceSave(listings.size(), sessions.size(), totalEscrowItems);

        return tag;
    }

    /**
     * Builds a fresh instance directly into its maps, rebuilds player mappings from the loaded
     * sessions, then runs the stale-mapping pass.
     */
    public static TradeData load(CompoundTag tag) {
        TradeData data = new TradeData();

        ListTag listingsTag = tag.m_128437_("listings", 10);
        for (int i = 0; i < listingsTag.size(); i++) {
            TradeListing listing = TradeListing.load(listingsTag.m_128728_(i));
            // A duplicate listing id in the tag replaces the earlier entry, since put overwrites.
            data.listings.put(listing.getListingId(), listing);
        }

        ListTag sessionsTag = tag.m_128437_("sessions", 10);
        int totalEscrowItems = 0;
        int expiredSessionsFound = 0;
        for (int i = 0; i < sessionsTag.size(); i++) {
            TradeSession session = TradeSession.load(sessionsTag.m_128728_(i));
            // Closed sessions are loaded into the map too, but never receive a player mapping;
            // cleanup() later drops them.
            data.sessions.put(session.getSessionId(), session);
            totalEscrowItems += session.getListerOffer().getTotalItemCount();
            if (session.getJoinerOffer() != null) {
                totalEscrowItems += session.getJoinerOffer().getTotalItemCount();
            }
            
            // Expired sessions get no player mapping; the first trade tick's expiry check
            // returns their escrow and closes them with their listing
            if (session.getState() != TradeSession.SessionState.CLOSED) {
                // Expired sessions get no mapping, so their participants count as free right after
                // load.
                if (session.isExpired()) {
                    expiredSessionsFound++;
                    LOGGER.info("Session {} was expired on load, left for the expiry check", session.getSessionId());
                } else {
                    // Only add active (non-expired) sessions to player mapping
                    data.playerToSession.put(session.getListerId(), session.getSessionId());
                    // If two open sessions name the same player, the one loaded later wins the
                    // mapping.
                    if (session.getJoinerId() != null) {
                        data.playerToSession.put(session.getJoinerId(), session.getSessionId());
                    }
                }
            }
        }
        
        if (expiredSessionsFound > 0) {
            LOGGER.warn("Found {} expired sessions during load", expiredSessionsFound);
        }
        
        // Invariant check: clean up any stale mappings from load
        int staleMappingsRemoved = data.cleanupStalePlayerMappings();
        // A non-zero count is only logged; the data is returned either way, and the pass may
        // already have called m_77762_() on the new instance.
        if (staleMappingsRemoved > 0) {
            LOGGER.warn("Cleaned up {} stale player-session mappings during load", staleMappingsRemoved);
        }

        TradeDebugLogger.logPersistenceLoad(data.listings.size(), data.sessions.size(), totalEscrowItems);
        LOGGER.info("Loaded {} trade listings and {} sessions", data.listings.size(), data.sessions.size());
        return data;
    }
}
