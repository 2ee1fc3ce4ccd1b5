/*
 * Tracks one trade between a listing's owner (the lister) and a buyer (the joiner) as a state
 * machine over SessionState. It holds each side's TradeOffer, a decline counter, coinflip
 * bookkeeping and a capped chat log. A session starts either NEGOTIATING with both parties
 * present, or PREPARING with no buyer until joinBuyer succeeds. lockOffer moves it through
 * LISTER_LOCKED or JOINER_LOCKED to BOTH_LOCKED; from there the lister can accept or decline, and
 * either side can request a coinflip. Transition methods first check the caller's role and the
 * current state, and return false without effect when either does not fit; save and load carry the
 * fields through a CompoundTag.
 */
package com.example.examplemod.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class TradeSession {

    /**
     * The decline that brings the count to this value terminates the session instead of reopening
     * negotiation.
     */
    private static final int MAX_DECLINES = 3;
    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes; the product fits in an int before it is widened
     * to long.
     */
    private static final long SESSION_TIMEOUT_MS = 15*60*1000;

    private final UUID sessionId, listingId, listerId;
    /**
     * joinerId is null while no buyer is present, which is why every comparison against it is
     * null-guarded; coinflipRequesterId is set only while a coinflip request is pending or
     * confirmed.
     */
    private UUID joinerId, coinflipRequesterId;
    private final String listerName;
    private String joinerName;
    /**
     * Both fields are reassigned rather than only mutated: joinBuyer and removeBuyer replace the
     * joiner's offer with a fresh one.
     */
    private TradeOffer listerOffer, joinerOffer;
    private int listerDeclineCount;
    private SessionState state;
    private CloseReason closeReason;
    /**
     * Both are fixed at construction and no method moves expiresAtMs, so the timeout counts from
     * creation, not from the last activity.
     */
    private final long createdAtMs, expiresAtMs;
    /**
     * Three states: null until setCoinflipResult runs, then true when the lister won and false
     * when the joiner won.
     */
    private Boolean coinflipResult;
    /**
     * Set by declineCoinflip to refuse further requests; cleared only by a reopening decline or
     * resetCoinflipDenied.
     */
    private boolean coinflipDenied;
    /**
     * Kept in step with the coinflip transitions through its request, approve, reset and setResult
     * calls below.
     */
    private final CoinFlipOverlayState coinFlipOverlay;
    private final List<ChatMessage> chatLog;
    private static final int MAX_CHAT_MESSAGES = 100;

    public enum SessionState { PREPARING, NEGOTIATING, LISTER_LOCKED, JOINER_LOCKED, BOTH_LOCKED, COINFLIP_REQUESTED, COINFLIP_CONFIRMED, RESOLVING, COMPLETED, TERMINATED, CLOSED }

    public enum CloseReason { COMPLETED, BUYER_LEFT, LISTER_LEFT, BUYER_KICKED, DECLINED_MAX, EXPIRED, DISCONNECT, LISTING_CLOSED }

    /**
     * Use when the buyer is known up front; the session skips PREPARING and starts in NEGOTIATING.
     */
    public TradeSession(UUID listingId, UUID listerId, String listerName, UUID joinerId, String joinerName) {
        this.sessionId = UUID.randomUUID();
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.joinerId = joinerId;
        this.joinerName = joinerName;
        this.listerOffer = new TradeOffer(listerId);
        this.joinerOffer = new TradeOffer(joinerId);
        this.listerDeclineCount = 0;
        this.state = SessionState.NEGOTIATING;
        this.closeReason = null;
        this.createdAtMs = System.currentTimeMillis();
        this.expiresAtMs = createdAtMs + SESSION_TIMEOUT_MS;
        this.coinflipRequesterId = null;
        this.coinflipResult = null;
        this.coinflipDenied = false;
        this.coinFlipOverlay = new CoinFlipOverlayState();
        this.chatLog = new ArrayList<>();
    }

    /**
     * Creates a session with no buyer yet: PREPARING, a placeholder name and a joiner offer with a
     * null owner.
     */
    public TradeSession(UUID listingId, UUID listerId, String listerName) {
        this.sessionId = UUID.randomUUID();
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.joinerId = null;
        this.joinerName = "Waiting for buyer...";
        this.listerOffer = new TradeOffer(listerId);
        this.joinerOffer = new TradeOffer(null);
        this.listerDeclineCount = 0;
        this.state = SessionState.PREPARING;
        this.closeReason = null;
        this.createdAtMs = System.currentTimeMillis();
        this.expiresAtMs = createdAtMs + SESSION_TIMEOUT_MS;
        this.coinflipRequesterId = null;
        this.coinflipResult = null;
        this.coinflipDenied = false;
        this.coinFlipOverlay = new CoinFlipOverlayState();
        this.chatLog = new ArrayList<>();
    }

    /**
     * Succeeds only from PREPARING and refuses the lister as their own buyer. The placeholder
     * offer with a null owner is replaced by a fresh offer owned by the buyer, and negotiation
     * begins.
     */
    public boolean joinBuyer(UUID buyerId, String buyerName) {
        if (state != SessionState.PREPARING) return false;
        if (listerId.equals(buyerId)) return false;
        this.joinerId = buyerId;
        this.joinerName = buyerName;
        this.joinerOffer = new TradeOffer(buyerId);
        this.state = SessionState.NEGOTIATING;
        return true;
    }

    public boolean isPreparing() { return state == SessionState.PREPARING; }

    /**
     * Returns the session to PREPARING from any open state, including a locked or coinflip state,
     * but not from COMPLETED, TERMINATED or CLOSED, and not when no buyer is present. The lister's
     * lock and decline count are cleared so the next buyer starts from scratch.
     */
    public boolean removeBuyer() {
        if (state == SessionState.COMPLETED || state == SessionState.TERMINATED || state == SessionState.CLOSED) return false;
        if (joinerId == null) return false;
        this.joinerId = null;
        this.joinerName = "Waiting for buyer...";
        this.joinerOffer = new TradeOffer(null);
        this.listerOffer.setLocked(false);
        this.listerDeclineCount = 0;
        this.state = SessionState.PREPARING;
        return true;
    }

    public boolean hasBuyer() { return joinerId != null; }

    /**
     * Used by load to restore every field as stored; a null overlay is replaced by a fresh one so
     * the overlay calls below never see null.
     */
    private TradeSession(UUID sessionId, UUID listingId, UUID listerId, String listerName, UUID joinerId,
                         String joinerName, TradeOffer listerOffer, TradeOffer joinerOffer, int listerDeclineCount,
                         SessionState state, CloseReason closeReason, long createdAtMs, long expiresAtMs,
                         UUID coinflipRequesterId, Boolean coinflipResult, CoinFlipOverlayState coinFlipOverlay, List<ChatMessage> chatLog) {
        this.sessionId = sessionId;
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.joinerId = joinerId;
        this.joinerName = joinerName;
        this.listerOffer = listerOffer;
        this.joinerOffer = joinerOffer;
        this.listerDeclineCount = listerDeclineCount;
        this.state = state;
        this.closeReason = closeReason;
        this.createdAtMs = createdAtMs;
        this.expiresAtMs = expiresAtMs;
        this.coinflipRequesterId = coinflipRequesterId;
        this.coinflipResult = coinflipResult;
        this.coinFlipOverlay = coinFlipOverlay != null ? coinFlipOverlay : new CoinFlipOverlayState();
        this.chatLog = chatLog;
    }

    public UUID getSessionId() { return sessionId; }
    public UUID getListingId() { return listingId; }
    public UUID getListerId() { return listerId; }
    public UUID getJoinerId() { return joinerId; }
    public String getListerName() { return listerName; }
    public String getJoinerName() { return joinerName; }
    public TradeOffer getListerOffer() { return listerOffer; }
    public TradeOffer getJoinerOffer() { return joinerOffer; }
    public int getListerDeclineCount() { return listerDeclineCount; }
    public int getMaxDeclines() { return MAX_DECLINES; }
    public SessionState getState() { return state; }
    public CloseReason getCloseReason() { return closeReason; }
    public UUID getCoinflipRequesterId() { return coinflipRequesterId; }
    public Boolean getCoinflipResult() { return coinflipResult; }
    public CoinFlipOverlayState getCoinFlipOverlay() { return coinFlipOverlay; }
    /**
     * Returns a new list, so callers can read or alter it without touching the log or bypassing
     * its cap.
     */
    public List<ChatMessage> getChatLog() { return new ArrayList<>(chatLog); }

    /**
     * Only a query; nothing in this class changes state when the time passes.
     */
    public boolean isExpired() { return System.currentTimeMillis() >= expiresAtMs; }
    public boolean isParticipant(UUID playerId) { return listerId.equals(playerId) || (joinerId != null && joinerId.equals(playerId)); }
    public boolean isLister(UUID playerId) { return listerId.equals(playerId); }

    /**
     * Returns null for anyone who is not a participant, so callers must check; lockOffer and
     * unlockOffer do.
     */
    public TradeOffer getOfferFor(UUID playerId) {
        if (listerId.equals(playerId)) return listerOffer;
        if (joinerId != null && joinerId.equals(playerId)) return joinerOffer;
        return null;
    }

    /**
     * While PREPARING, the lister's opponent offer is the placeholder whose owner is null.
     */
    public TradeOffer getOpponentOffer(UUID playerId) {
        if (listerId.equals(playerId)) return joinerOffer;
        if (joinerId != null && joinerId.equals(playerId)) return listerOffer;
        return null;
    }

    /**
     * For the lister with no buyer this returns joinerId, which is null.
     */
    public UUID getOpponentId(UUID playerId) {
        if (listerId.equals(playerId)) return joinerId;
        if (joinerId != null && joinerId.equals(playerId)) return listerId;
        return null;
    }

    /**
     * A stranger gets "Unknown"; the lister with no buyer gets the placeholder name "Waiting for
     * buyer...".
     */
    public String getOpponentName(UUID playerId) {
        if (listerId.equals(playerId)) return joinerName;
        if (joinerId != null && joinerId.equals(playerId)) return listerName;
        return "Unknown";
    }

    /**
     * Only the lister can decline, and only in BOTH_LOCKED. The return value is true only when
     * this decline terminated the session. Example: counts 0→1 and 1→2 unlock both offers, clear
     * the coinflip denial and return false; 2→3 sets TERMINATED with DECLINED_MAX and returns
     * true. The counter is not reset when negotiation reopens.
     */
    public boolean decline(UUID playerId) {
        if (!listerId.equals(playerId)) return false;
        if (state != SessionState.BOTH_LOCKED) return false;
        listerDeclineCount++;
        if (listerDeclineCount >= MAX_DECLINES) { state = SessionState.TERMINATED; closeReason = CloseReason.DECLINED_MAX; return true; }
        listerOffer.setLocked(false);
        joinerOffer.setLocked(false);
        coinflipDenied = false;
        state = SessionState.NEGOTIATING;
        return false;
    }

    /**
     * Empty offers cannot be locked, and locking an already locked offer fails, so one side cannot
     * lock twice to reach BOTH_LOCKED. Example: the lister locks in NEGOTIATING and the state
     * becomes LISTER_LOCKED; the joiner then locks and it becomes BOTH_LOCKED.
     */
    public boolean lockOffer(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.NEGOTIATING && state != SessionState.LISTER_LOCKED && state != SessionState.JOINER_LOCKED) return false;
        TradeOffer offer = getOfferFor(playerId);
        if (offer == null || offer.isEmpty()) return false;
        if (offer.isLocked()) return false;
        offer.setLocked(true);
        boolean isLister = listerId.equals(playerId);
        if (state == SessionState.NEGOTIATING) { state = isLister ? SessionState.LISTER_LOCKED : SessionState.JOINER_LOCKED; }
        else if ((state == SessionState.LISTER_LOCKED && !isLister) || (state == SessionState.JOINER_LOCKED && isLister)) { state = SessionState.BOTH_LOCKED; }
        return true;
    }

    public boolean unlockOffer(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        TradeOffer offer = getOfferFor(playerId);
        if (offer == null || !offer.isLocked()) return false;
        // Only a lone lock can be undone. Once both sides are locked, through a coinflip too,
        // neither can unlock alone; only the lister's decline reopens the offers.
        if (state != SessionState.LISTER_LOCKED && state != SessionState.JOINER_LOCKED) return false;
        offer.setLocked(false);
        // Only the caller's side was locked, and the check above ensures it is now cleared, so no
        // lock remains.
        state = SessionState.NEGOTIATING;
        return true;
    }

    /**
     * Only the lister can accept, and only from BOTH_LOCKED; a pending or confirmed coinflip
     * blocks acceptance.
     */
    public boolean acceptTrade(UUID playerId) {
        if (!listerId.equals(playerId)) return false;
        if (state != SessionState.BOTH_LOCKED) return false;
        state = SessionState.COMPLETED;
        closeReason = CloseReason.COMPLETED;
        return true;
    }

    public boolean isCompleted() { return state == SessionState.COMPLETED; }
    public boolean isTerminated() { return state == SessionState.TERMINATED; }

    /**
     * Needs BOTH_LOCKED, no earlier denial and two non-empty offers. The requester's acceptance is
     * pre-marked, so only the opponent's acceptCoinflip is still needed.
     */
    public boolean requestCoinflip(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.BOTH_LOCKED) return false;
        if (coinflipDenied) return false;
        if (listerOffer.isEmpty() || joinerOffer.isEmpty()) return false;
        coinflipRequesterId = playerId;
        state = SessionState.COINFLIP_REQUESTED;
        getOfferFor(playerId).setCoinflipAccepted(true);
        // In BOTH_LOCKED a buyer is present, so otherPlayer is the opponent's id.
        UUID otherPlayer = playerId.equals(listerId) ? joinerId : listerId;
        coinFlipOverlay.request(playerId, otherPlayer);
        return true;
    }

    /**
     * The requester cannot accept their own request. Returns true only when both acceptance flags
     * are set and the state moves to COINFLIP_CONFIRMED; otherwise the caller's flag stays set and
     * false is returned.
     */
    public boolean acceptCoinflip(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.COINFLIP_REQUESTED) return false;
        if (playerId.equals(coinflipRequesterId)) return false;
        getOfferFor(playerId).setCoinflipAccepted(true);
        if (listerOffer.isCoinflipAccepted() && joinerOffer.isCoinflipAccepted()) {
            state = SessionState.COINFLIP_CONFIRMED;
            listerOffer.setLocked(true);
            joinerOffer.setLocked(true);
            coinFlipOverlay.approve(playerId);
            return true;
        }
        return false;
    }

    /**
     * Only the non-requester can decline. Both flags are cleared and the state returns to
     * BOTH_LOCKED with the offers still locked, so the lister can still accept or decline the
     * trade while new coinflip requests are refused.
     */
    public boolean declineCoinflip(UUID playerId) {
        if (!isParticipant(playerId)) return false;
        if (state != SessionState.COINFLIP_REQUESTED) return false;
        if (playerId.equals(coinflipRequesterId)) return false;
        listerOffer.setCoinflipAccepted(false);
        joinerOffer.setCoinflipAccepted(false);
        coinflipRequesterId = null;
        coinflipDenied = true;
        state = SessionState.BOTH_LOCKED;
        coinFlipOverlay.reset();
        return true;
    }

    public boolean isCoinflipDenied() { return coinflipDenied; }
    public void resetCoinflipDenied() { this.coinflipDenied = false; }
    /**
     * Sets RESOLVING without checking the current state; callers must ensure the session is ready.
     */
    public void startResolution() { state = SessionState.RESOLVING; }
    /**
     * Records the outcome and passes the winning side's id to the overlay: the lister's when
     * listerWins is true, otherwise the joiner's.
     */
    public void setCoinflipResult(boolean listerWins) { this.coinflipResult = listerWins; UUID winner = listerWins ? listerId : joinerId; coinFlipOverlay.setResult(winner); }

    /**
     * Overwrites any state with CLOSED; the no-argument form records COMPLETED as the reason.
     */
    public void close(CloseReason reason) { state = SessionState.CLOSED; closeReason = reason; }
    public void close() { close(CloseReason.COMPLETED); }

    public void addChatMessage(UUID senderId, String senderName, String message) {
        // At 100 entries the oldest is dropped before the new one is added, so the log never
        // exceeds the cap.
        if (chatLog.size() >= MAX_CHAT_MESSAGES) chatLog.remove(0);
        chatLog.add(new ChatMessage(senderId, senderName, message, System.currentTimeMillis()));
    }

    /**
     * Checks only these four fields and logs the first missing one; save and load both rely on it.
     */
    public boolean validate() {
        if (sessionId == null) { System.err.println("[TRADE_SESSION] INVALID: sessionId is null"); return false; }
        if (listerId == null) { System.err.println("[TRADE_SESSION] INVALID: listerId is null for session " + sessionId); return false; }
        if (listingId == null) { System.err.println("[TRADE_SESSION] INVALID: listingId is null for session " + sessionId); return false; }
        if (listerOffer == null) { System.err.println("[TRADE_SESSION] INVALID: listerOffer is null for session " + sessionId); return false; }
        return true;
    }

    /**
     * Optional UUIDs are written only when non-null, so their keys are absent for a missing buyer
     * or requester.
     */
    private static void putUuidIfPresent(CompoundTag tag, String key, UUID uuid) {
        if (uuid != null) {
            tag.m_128362_(key, uuid);
        }
    }

    /**
     * Counterpart of putUuidIfPresent: yields null unless the tag's check for the key succeeds.
     */
    private static UUID getUuidIfPresent(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    /**
     * Returns null for an invalid session, so callers must handle a null tag.
     */
    public CompoundTag save() {
        if (!validate()) { System.err.println("[TRADE_SESSION] Skipping save of invalid session"); return null; }
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("sessionId", sessionId);
        tag.m_128362_("listingId", listingId);
        tag.m_128362_("listerId", listerId);
        tag.m_128359_("listerName", listerName);
        putUuidIfPresent(tag, "joinerId", joinerId);
        // A null name is stored as an empty string; load turns an empty name with no buyer back
        // into the placeholder.
        tag.m_128359_("joinerName", joinerName != null ? joinerName : "");
        tag.m_128365_("listerOffer", listerOffer.save());
        if (joinerOffer != null) { tag.m_128365_("joinerOffer", joinerOffer.save()); }
        tag.m_128405_("listerDeclineCount", listerDeclineCount);
        tag.m_128359_("state", state.name());
        if (closeReason != null) tag.m_128359_("closeReason", closeReason.name());
        tag.m_128356_("createdAtMs", createdAtMs);
        tag.m_128356_("expiresAtMs", expiresAtMs);
        putUuidIfPresent(tag, "coinflipRequesterId", coinflipRequesterId);
        if (coinflipResult != null) tag.m_128379_("coinflipResult", coinflipResult);
        tag.m_128365_("coinFlipOverlay", coinFlipOverlay.save());
        ListTag chatListTag = new ListTag();
        for (ChatMessage msg : chatLog) { chatListTag.add(msg.save()); }
        tag.m_128365_("chatLog", chatListTag);
        return tag;
    }

    /**
     * Rebuilds a session from the keys save writes. Optional keys fall back: no joinerOffer gives
     * a fresh offer owned by joinerId, and missing closeReason or coinflipResult give null. An
     * invalid result is still returned; the failure is only logged.
     */
    public static TradeSession load(CompoundTag tag) {
        UUID sessionId = tag.m_128342_("sessionId");
        UUID listingId = tag.m_128342_("listingId");
        UUID listerId = tag.m_128342_("listerId");
        String listerName = tag.m_128461_("listerName");
        UUID joinerId = getUuidIfPresent(tag, "joinerId");
        String joinerName = tag.m_128461_("joinerName");
        // Restores the PREPARING placeholder that save stored as an empty string.
        if (joinerName.isEmpty() && joinerId == null) joinerName = "Waiting for buyer...";
        TradeOffer listerOffer = TradeOffer.load(tag.m_128469_("listerOffer"));
        TradeOffer joinerOffer;
        if (tag.m_128441_("joinerOffer")) {
            joinerOffer = TradeOffer.load(tag.m_128469_("joinerOffer"));
        } else {
            joinerOffer = new TradeOffer(joinerId);
        }
        int listerDeclineCount = tag.m_128451_("listerDeclineCount");
        // Enum valueOf throws IllegalArgumentException when the stored name is not a current
        // constant.
        SessionState state = SessionState.valueOf(tag.m_128461_("state"));
        CloseReason closeReason = tag.m_128441_("closeReason") ? CloseReason.valueOf(tag.m_128461_("closeReason")) : null;
        long createdAtMs = tag.m_128454_("createdAtMs");
        long expiresAtMs = tag.m_128454_("expiresAtMs");
        UUID coinflipRequesterId = getUuidIfPresent(tag, "coinflipRequesterId");
        Boolean coinflipResult = tag.m_128441_("coinflipResult") ? tag.m_128471_("coinflipResult") : null;
        // Tags written without an overlay get a fresh overlay state.
        CoinFlipOverlayState coinFlipOverlay = tag.m_128441_("coinFlipOverlay") ? CoinFlipOverlayState.load(tag.m_128469_("coinFlipOverlay")) : new CoinFlipOverlayState();
        List<ChatMessage> chatLog = new ArrayList<>();
        ListTag chatListTag = tag.m_128437_("chatLog", 10);
        for (int i = 0; i < chatListTag.size(); i++) { chatLog.add(ChatMessage.load(chatListTag.m_128728_(i))); }
        TradeSession session = new TradeSession(sessionId, listingId, listerId, listerName, joinerId, joinerName, listerOffer, joinerOffer, listerDeclineCount, state, closeReason, createdAtMs, expiresAtMs, coinflipRequesterId, coinflipResult, coinFlipOverlay, chatLog);
        if (!session.validate()) { System.err.println("[TRADE_SESSION] Loaded invalid session from NBT - may cause issues"); }
        return session;
    }

    /**
     * One immutable chat entry; addChatMessage stamps it with the current time.
     */
    public static class ChatMessage {
        private final UUID senderId;
        private final String senderName;
        private final String message;
        private final long timestamp;

        public ChatMessage(UUID senderId, String senderName, String message, long timestamp) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.message = message;
            this.timestamp = timestamp;
        }

        public UUID getSenderId() { return senderId; }
        public String getSenderName() { return senderName; }
        public String getMessage() { return message; }
        public long getTimestamp() { return timestamp; }

        /**
         * Writes the four fields under the same keys that load reads back.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("senderId", senderId);
            tag.m_128359_("senderName", senderName);
            tag.m_128359_("message", message);
            tag.m_128356_("timestamp", timestamp);
            return tag;
        }

        public static ChatMessage load(CompoundTag tag) {
            return new ChatMessage(tag.m_128342_("senderId"), tag.m_128461_("senderName"), tag.m_128461_("message"), tag.m_128454_("timestamp"));
        }
    }
}
