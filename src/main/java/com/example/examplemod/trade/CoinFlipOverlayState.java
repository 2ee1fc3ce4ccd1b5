package com.example.examplemod.trade;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Simple state machine for trade-based coin flip overlay.
 * Manages the flow: REQUEST → APPROVAL → CHOOSE SIDE → RESULT
 */
public class CoinFlipOverlayState {
    
    /**
     * Normal flow is NONE, REQUESTED, CHOOSING, ACTIVE, RESULT. Only decline and reset return to
     * NONE.
     */
    public enum Status {
        NONE,           // No active coin flip
        REQUESTED,      // Someone requested a coin flip
        CHOOSING,       // Target approved, chooser is picking side
        ACTIVE,         // Coin flip in progress, result being determined
        RESULT          // Showing result
    }
    
    public enum CoinSide {
        HEADS,
        TAILS
    }
    
    private Status status = Status.NONE;
    private UUID requestedBy = null;        // Who sent the request
    private UUID requestedTo = null;        // Who needs to approve/respond
    /**
     * Once chooseSide sets this, setResult keeps it and ignores its own argument.
     */
    private UUID resultWinner = null;       // Who won (set when the side is chosen)
    private CoinSide chooserChoice = null;  // What side the chooser picked
    private CoinSide resultSide = null;     // Which side the coin landed on
    /**
     * Wall-clock milliseconds; 0 means no status is in progress.
     */
    private long statusChangedAt = 0;       // When status last changed (for timeouts)
    
    /**
     * Timeout checks use a strict greater-than, so exactly 30000 ms elapsed is not yet timed out.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000; // 30 seconds to approve
    private static final long CHOOSING_TIMEOUT_MS = 30000; // 30 seconds to choose side
    private static final long RESULT_DISPLAY_MS = 3000;   // 3 seconds to show result
    
    public Status getStatus() {
        return status;
    }
    
    public UUID getRequestedBy() {
        return requestedBy;
    }
    
    public UUID getRequestedTo() {
        return requestedTo;
    }
    
    public UUID getResultWinner() {
        return resultWinner;
    }
    
    public CoinSide getChooserChoice() {
        return chooserChoice;
    }
    
    public CoinSide getResultSide() {
        return resultSide;
    }
    
    public long getStatusChangedAt() {
        return statusChangedAt;
    }
    
    /**
     * Check if coin flip is currently active (not NONE)
     */
    public boolean isActive() {
        return status != Status.NONE;
    }
    
    /**
     * Request a coin flip from target player
     */
    public boolean request(UUID from, UUID to) {
        // A new request is only accepted from NONE, so a finished RESULT must be reset first. Null
        // and self-requests are refused.
        if (status != Status.NONE) return false;
        if (from == null || to == null) return false;
        if (from.equals(to)) return false;
        
        status = Status.REQUESTED;
        requestedBy = from;
        requestedTo = to;
        // Clears the outcome of any earlier round.
        resultWinner = null;
        chooserChoice = null;
        resultSide = null;
        statusChangedAt = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Approve a coin flip request (transitions to CHOOSING)
     */
    public boolean approve(UUID approver) {
        if (status != Status.REQUESTED) return false;
        // approver is dereferenced, so it must be non-null; only the requested player may approve.
        if (!approver.equals(requestedTo)) return false;
        
        status = Status.CHOOSING;
        statusChangedAt = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Choose a side and start the coin flip (transitions to ACTIVE)
     */
    public boolean chooseSide(UUID chooser, CoinSide side, CoinSide result, UUID requesterId, UUID ignored) {
        if (status != Status.CHOOSING) return false;
        if (!chooser.equals(requestedTo)) return false;
        
        chooserChoice = side;
        resultSide = result;
        
        // Chooser wins on a match, otherwise the requester wins
        resultWinner = (result == side) ? chooser : requesterId;
        
        status = Status.ACTIVE;
        statusChangedAt = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Decline a coin flip request (transitions to NONE and resets)
     */
    public boolean decline(UUID decliner) {
        if (status != Status.REQUESTED) return false;
        if (!decliner.equals(requestedTo)) return false;
        
        reset();
        return true;
    }
    
    /**
     * Set the result and transition to RESULT state.
     * If resultWinner is already set (from chooseSide), keep it.
     * Otherwise, try to use the provided winner.
     */
    public boolean setResult(UUID winner) {
        if (status != Status.ACTIVE) return false;
        // A null winner is refused even when chooseSide has already set one.
        if (winner == null) return false;
        
        status = Status.RESULT;
        // Only update resultWinner if it wasn't already set from chooseSide
        if (resultWinner == null) {
            resultWinner = winner;
        }
        statusChangedAt = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Transition from ACTIVE to RESULT when timeout occurs.
     * Requires the winner to have been set by chooseSide.
     */
    public boolean transitionToResult() {
        // Like setResult, but it moves to RESULT only when chooseSide already set a winner.
        if (status != Status.ACTIVE) return false;
        
        // resultWinner should already be set from chooseSide()
        if (resultWinner == null) {
            // We don't have player names here, so if winner wasn't set, it's an error
            // This shouldn't happen in normal flow
            return false;
        }
        
        status = Status.RESULT;
        statusChangedAt = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Reset to initial NONE state
     */
    public void reset() {
        status = Status.NONE;
        requestedBy = null;
        requestedTo = null;
        resultWinner = null;
        chooserChoice = null;
        resultSide = null;
        statusChangedAt = 0;
    }
    
    /**
     * Check if the pending request has timed out
     */
    public boolean isRequestTimedOut() {
        // Each timeout check is true only in its own status, so a stale timestamp from another
        // status never triggers it.
        if (status != Status.REQUESTED) return false;
        return System.currentTimeMillis() - statusChangedAt > REQUEST_TIMEOUT_MS;
    }
    
    public boolean isChoosingTimedOut() {
        if (status != Status.CHOOSING) return false;
        return System.currentTimeMillis() - statusChangedAt > CHOOSING_TIMEOUT_MS;
    }
    
    public boolean isResultExpired() {
        if (status != Status.RESULT) return false;
        return System.currentTimeMillis() - statusChangedAt > RESULT_DISPLAY_MS;
    }
    
    /**
     * Save state to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The status is stored by enum name, so a renamed constant loads as NONE.
        tag.m_128359_("status", status.name());
        if (requestedBy != null) {
            tag.m_128362_("requestedBy", requestedBy);
        }
        if (requestedTo != null) {
            tag.m_128362_("requestedTo", requestedTo);
        }
        if (resultWinner != null) {
            tag.m_128362_("resultWinner", resultWinner);
        }
        if (chooserChoice != null) {
            tag.m_128359_("chooserChoice", chooserChoice.name());
        }
        if (resultSide != null) {
            tag.m_128359_("resultSide", resultSide.name());
        }
        // Always written, including 0 after a reset.
        tag.m_128356_("statusChangedAt", statusChangedAt);
        return tag;
    }
    
    /**
     * Load state from NBT
     */
    public static CoinFlipOverlayState load(CompoundTag tag) {
        CoinFlipOverlayState state = new CoinFlipOverlayState();
        
        try {
            // A stored name that matches no constant falls back to NONE instead of failing the
            // load.
            state.status = Status.valueOf(tag.m_128461_("status"));
        } catch (IllegalArgumentException e) {
            state.status = Status.NONE;
        }
        
        // Absent ids stay null, as they were when saved.
        if (tag.m_128403_("requestedBy")) {
            state.requestedBy = tag.m_128342_("requestedBy");
        }
        if (tag.m_128403_("requestedTo")) {
            state.requestedTo = tag.m_128342_("requestedTo");
        }
        if (tag.m_128403_("resultWinner")) {
            state.resultWinner = tag.m_128342_("resultWinner");
        }
        if (tag.m_128441_("chooserChoice")) {
            try {
                state.chooserChoice = CoinSide.valueOf(tag.m_128461_("chooserChoice"));
            } catch (IllegalArgumentException e) {
                state.chooserChoice = null;
            }
        }
        if (tag.m_128441_("resultSide")) {
            try {
                state.resultSide = CoinSide.valueOf(tag.m_128461_("resultSide"));
            } catch (IllegalArgumentException e) {
                state.resultSide = null;
            }
        }
        
        // The saved timestamp is restored unchanged. Timeouts therefore count from the original
        // change, so a state loaded after a long gap times out at the next check.
        state.statusChangedAt = tag.m_128454_("statusChangedAt");
        return state;
    }
    
    @Override
    public String toString() {
        // statusChangedAt is left out of this text.
        return "CoinFlipOverlayState{" +
                "status=" + status +
                ", requestedBy=" + requestedBy +
                ", requestedTo=" + requestedTo +
                ", resultWinner=" + resultWinner +
                ", chooserChoice=" + chooserChoice +
                ", resultSide=" + resultSide +
                '}';
    }
}
