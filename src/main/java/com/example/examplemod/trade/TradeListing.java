/*
 * Models one board listing through its life: it is created OPEN with a fixed ten-minute expiry,
 * startSession moves it to IN_SESSION, and unlockListing returns it to OPEN or CLOSED depending on
 * whether that expiry has passed, while close ends it outright. Join checks read the state, the
 * expiry clock and a per-player map of rejoin deadlines, which banPlayer and addLeaveCooldown
 * write and isBanned prunes as it reads. save and load turn the record into an NBT compound and
 * back, omitting absent optional ids and dropping bans already past their deadline at load time.
 */
package com.example.examplemod.trade;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a trade listing in the listing board.
 */
public class TradeListing {
    /**
     * 10 * 60 * 1000 = 600000 ms, added once to createdAtMs in the public constructor, so sessions
     * never extend a listing's lifetime.
     */
    private static final long LISTING_DURATION_MS = 10 * 60 * 1000L; // 10 minutes
    /**
     * 5 * 60 * 1000 = 300000 ms, the deadline offset that banPlayer writes.
     */
    private static final long REJOIN_BAN_DURATION_MS = 5 * 60 * 1000L; // 5 minutes
    /**
     * 60000 ms, used by addLeaveCooldown; it shares the ban map, so whichever call comes last sets
     * the player's deadline, e.g. a ban followed by a leave cooldown leaves only 60 s.
     */
    private static final long LEAVE_COOLDOWN_DURATION_MS = 60 * 1000L; // 1 minute
    
    public enum ListingState {
        OPEN,      // Available for join
        IN_SESSION, // Currently in active trade session
        CLOSED     // Expired or closed
    }
    
    private final UUID listingId;
    private final UUID listerId;
    private final String listerName;
    private final String name;
    private final String description;
    private final ItemStack iconStack;
    private final long createdAtMs;
    private final long expiresAtMs;
    
    private ListingState state;
    private UUID currentSessionId; // Non-null if state == IN_SESSION
    private UUID activeBuyerId; // Current buyer in session
    private UUID preparationSessionId; // Temporary session ID during preparation
    private final Map<UUID, Long> rejoinBanUntilMs; // Players banned from rejoining
    
    public TradeListing(UUID listerId, String listerName, String name, String description, 
                       ItemStack iconStack) {
        // A new random id per construction; load passes the saved id instead, so a reloaded
        // listing keeps its identity.
        this.listingId = UUID.randomUUID();
        this.listerId = listerId;
        this.listerName = listerName;
        this.name = name;
        this.description = description;
        this.iconStack = iconStack.m_41777_();
        // Both timestamps are wall-clock milliseconds, matching the System.currentTimeMillis
        // comparisons in the expiry and ban checks.
        this.createdAtMs = System.currentTimeMillis();
        this.expiresAtMs = createdAtMs + LISTING_DURATION_MS;
        this.state = ListingState.OPEN;
        this.currentSessionId = null;
        this.activeBuyerId = null;
        this.preparationSessionId = null;
        this.rejoinBanUntilMs = new HashMap<>();
    }
    
    /**
     * Used only by load to rebuild a saved listing with its stored id, timestamps, state and ban
     * map; unlike the public constructor it starts no new ten-minute window and keeps the given
     * stack and map objects as passed.
     */
    private TradeListing(UUID listingId, UUID listerId, String listerName, String name, String description,
                        ItemStack iconStack, long createdAtMs, long expiresAtMs, ListingState state,
                        UUID currentSessionId, UUID activeBuyerId, UUID preparationSessionId, Map<UUID, Long> rejoinBanUntilMs) {
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.name = name;
        this.description = description;
        this.iconStack = iconStack;
        this.createdAtMs = createdAtMs;
        this.expiresAtMs = expiresAtMs;
        this.state = state;
        this.currentSessionId = currentSessionId;
        this.activeBuyerId = activeBuyerId;
        this.preparationSessionId = preparationSessionId;
        this.rejoinBanUntilMs = rejoinBanUntilMs;
    }
    
    public UUID getListingId() {
        return listingId;
    }
    
    public UUID getListerId() {
        return listerId;
    }
    
    public String getListerName() {
        return listerName;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public ItemStack getIconStack() {
        return iconStack.m_41777_();
    }
    
    public long getCreatedAtMs() {
        return createdAtMs;
    }
    
    public long getExpiresAtMs() {
        return expiresAtMs;
    }
    
    public ListingState getState() {
        return state;
    }
    
    public UUID getCurrentSessionId() {
        return currentSessionId;
    }
    
    public UUID getActiveBuyerId() {
        return activeBuyerId;
    }
    
    public UUID getPreparationSessionId() {
        return preparationSessionId;
    }
    
    /**
     * Set independently of state; within this class it is only read by its getter and by save, so
     * callers decide when to set and clear it.
     */
    public void setPreparationSession(UUID sessionId) {
        this.preparationSessionId = sessionId;
    }
    
    public boolean isExpired() {
        // Uses >=, so at exactly expiresAtMs the listing already counts as expired.
        return System.currentTimeMillis() >= expiresAtMs;
    }
    
    public long getRemainingTimeMs() {
        // Clamped at zero so a countdown shown after expiry reads 0 rather than a negative value.
        return Math.max(0, expiresAtMs - System.currentTimeMillis());
    }
    
    public boolean isLocked() {
        // Both conditions are required: an IN_SESSION listing whose buyer is null is not locked.
        return state == ListingState.IN_SESSION && activeBuyerId != null;
    }
    
    /**
     * Check if a player is banned from (re)joining this listing.
     */
    public boolean isBanned(UUID playerId) {
        Long banUntil = rejoinBanUntilMs.get(playerId);
        if (banUntil == null) return false;
        // A passed deadline is removed here, so this check also mutates the map.
        if (System.currentTimeMillis() >= banUntil) {
            // Ban expired, remove it
            rejoinBanUntilMs.remove(playerId);
            return false;
        }
        return true;
    }
    
    /**
     * Get remaining ban time for a player.
     */
    public long getRemainingBanTimeMs(UUID playerId) {
        Long banUntil = rejoinBanUntilMs.get(playerId);
        // Unlike isBanned, an expired entry is left in the map; it just reports zero.
        if (banUntil == null) return 0;
        return Math.max(0, banUntil - System.currentTimeMillis());
    }
    
    /**
     * Check if a player can join this listing.
     */
    public boolean canJoin(UUID playerId) {
        // Any non-OPEN state is refused first, before the lister, expiry and ban checks; the ban
        // check runs last and may prune an expired entry.
        if (state != ListingState.OPEN) return false;
        if (listerId.equals(playerId)) return false; // Lister cannot join own listing
        if (isExpired()) return false;
        if (isLocked()) return false; // Listing is in active session
        if (isBanned(playerId)) return false; // Player is banned from rejoining
        return true;
    }
    
    /**
     * Get the reason why a player cannot join (for UI display).
     */
    public String getJoinDeniedReason(UUID playerId) {
        // Checks run in a different order from canJoin and test CLOSED rather than any non-OPEN
        // state; null means none of these conditions matched.
        if (listerId.equals(playerId)) return "Cannot join your own listing";
        if (isExpired()) return "Listing has expired";
        if (state == ListingState.CLOSED) return "Listing is closed";
        if (isLocked()) return "Listing is in active session";
        if (isBanned(playerId)) {
            // Integer division truncates, e.g. 4500 ms left shows "wait 4s" and 800 ms left shows
            // "wait 0s".
            long seconds = getRemainingBanTimeMs(playerId) / 1000;
            return "Kicked - wait " + seconds + "s to rejoin";
        }
        return null;
    }
    
    /**
     * Start a trading session with the given buyer.
     */
    public void startSession(UUID sessionId, UUID buyerId) {
        // No current state is checked; a call replaces any existing session id and buyer.
        this.state = ListingState.IN_SESSION;
        this.currentSessionId = sessionId;
        this.activeBuyerId = buyerId;
    }
    
    /**
     * End the current session and unlock the listing.
     */
    public void unlockListing() {
        // Clearing the buyer makes isLocked false at once; the new state depends on the clock, so
        // a session running past the ten-minute window leaves the listing CLOSED instead of
        // reopening it.
        this.currentSessionId = null;
        this.activeBuyerId = null;
        if (!isExpired()) {
            this.state = ListingState.OPEN;
        } else {
            this.state = ListingState.CLOSED;
        }
    }
    
    /**
     * Ban a player from rejoining for REJOIN_BAN_DURATION_MS.
     */
    public void banPlayer(UUID playerId) {
        // Replaces any existing deadline for the player, so a repeat ban restarts the five minutes
        // rather than adding to them.
        rejoinBanUntilMs.put(playerId, System.currentTimeMillis() + REJOIN_BAN_DURATION_MS);
    }
    
    /**
     * Add leave cooldown for a player.
     */
    public void addLeaveCooldown(UUID playerId) {
        rejoinBanUntilMs.put(playerId, System.currentTimeMillis() + LEAVE_COOLDOWN_DURATION_MS);
    }
    
    /**
     * preparationSessionId and the ban map are left as they are.
     */
    public void close() {
        this.state = ListingState.CLOSED;
        this.currentSessionId = null;
        this.activeBuyerId = null;
    }
    
    /**
     * Required fields are always written, optional ones only when present; load restores the
     * optional ones only if their key exists.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("listingId", listingId);
        tag.m_128362_("listerId", listerId);
        tag.m_128359_("listerName", listerName);
        tag.m_128359_("name", name);
        tag.m_128359_("description", description);
        // An empty icon is not written, and load then keeps its ItemStack.f_41583_ default.
        if (!iconStack.m_41619_()) {
            tag.m_128365_("iconStack", iconStack.m_41739_(new CompoundTag()));
        }
        tag.m_128356_("createdAtMs", createdAtMs);
        tag.m_128356_("expiresAtMs", expiresAtMs);
        // Stored by constant name and parsed back with valueOf, so renaming a constant makes
        // previously saved data fail to load.
        tag.m_128359_("state", state.name());
        if (currentSessionId != null) {
            tag.m_128362_("currentSessionId", currentSessionId);
        }
        if (activeBuyerId != null) {
            tag.m_128362_("activeBuyerId", activeBuyerId);
        }
        if (preparationSessionId != null) {
            tag.m_128362_("preparationSessionId", preparationSessionId);
        }
        
        // Save rejoin bans (UUID -> timestamp map)
        if (!rejoinBanUntilMs.isEmpty()) {
            // Each entry becomes its own compound of playerId and banUntil; expired entries not
            // yet pruned by isBanned are written too and are dropped on load.
            ListTag banList = new ListTag();
            for (Map.Entry<UUID, Long> entry : rejoinBanUntilMs.entrySet()) {
                CompoundTag banTag = new CompoundTag();
                banTag.m_128362_("playerId", entry.getKey());
                banTag.m_128356_("banUntil", entry.getValue());
                banList.add(banTag);
            }
            tag.m_128365_("rejoinBans", banList);
        }
        
        return tag;
    }
    
    public static TradeListing load(CompoundTag tag) {
        UUID listingId = tag.m_128342_("listingId");
        UUID listerId = tag.m_128342_("listerId");
        String listerName = tag.m_128461_("listerName");
        String name = tag.m_128461_("name");
        String description = tag.m_128461_("description");
        // Default used when the saved tag has no iconStack key.
        ItemStack iconStack = ItemStack.f_41583_;
        if (tag.m_128441_("iconStack")) {
            iconStack = ItemStack.m_41712_(tag.m_128469_("iconStack"));
        }
        long createdAtMs = tag.m_128454_("createdAtMs");
        long expiresAtMs = tag.m_128454_("expiresAtMs");
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // constant.
        ListingState state = ListingState.valueOf(tag.m_128461_("state"));
        UUID currentSessionId = null;
        if (tag.m_128441_("currentSessionId")) {
            currentSessionId = tag.m_128342_("currentSessionId");
        }
        UUID activeBuyerId = null;
        if (tag.m_128441_("activeBuyerId")) {
            activeBuyerId = tag.m_128342_("activeBuyerId");
        }
        UUID preparationSessionId = null;
        if (tag.m_128441_("preparationSessionId")) {
            preparationSessionId = tag.m_128342_("preparationSessionId");
        }
        
        // Load rejoin bans, filtering expired ones
        Map<UUID, Long> rejoinBanUntilMs = new HashMap<>();
        if (tag.m_128441_("rejoinBans")) {
            ListTag banList = tag.m_128437_("rejoinBans", 10); // 10 = CompoundTag
            for (int i = 0; i < banList.size(); i++) {
                CompoundTag banTag = banList.m_128728_(i);
                UUID playerId = banTag.m_128342_("playerId");
                long banUntil = banTag.m_128454_("banUntil");
                // Only load bans that haven't expired yet
                if (banUntil > System.currentTimeMillis()) {
                    rejoinBanUntilMs.put(playerId, banUntil);
                }
            }
        }
        
        // expiresAtMs is restored, not recomputed, so time passed while the data was stored counts
        // against the listing.
        return new TradeListing(listingId, listerId, listerName, name, description, iconStack,
                              createdAtMs, expiresAtMs, state, currentSessionId, activeBuyerId,
                              preparationSessionId, rejoinBanUntilMs);
    }
}
