package com.example.examplemod.client;

import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Client-side cache for trade session data
 * Updated via SyncTradeSessionS2C packets
 */
@OnlyIn(Dist.CLIENT)
public class TradeSessionClientCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Current session data (null if not in a session)
     */
    private static SyncTradeSessionS2C.SessionData currentSession = null;

    /**
     * Track if we've already opened the screen for this session
     */
    private static boolean sessionScreenOpen = false;

    /**
     * Update the cached session data
     * Opens, updates or closes the trade screen depending on the state transition
     */
    public static void updateSession(SyncTradeSessionS2C.SessionData session) {
        // Expects a non-null session. A different sessionId counts as new even while an old
        // session is cached, so the old one is replaced without a CLOSED update.
        boolean isNew = currentSession == null || !currentSession.sessionId.equals(session.sessionId);
        // Nothing in this class sets sessionScreenOpen to true. Unless the screen reports itself
        // through setSessionScreenOpen, every NEGOTIATING update reaches case 3 and reopens the
        // screen. A session that arrives already CLOSED never opens it.
        boolean needsScreenOpen = false;

        // Check for GUI opening conditions
        // Case 1: New session starting → open GUI
        if (isNew && !sessionScreenOpen && session.state != TradeSession.SessionState.CLOSED) {
            needsScreenOpen = true;
        }
        // Case 2: Session transitions from PREPARING to NEGOTIATING → open GUI
        else if (!isNew && !sessionScreenOpen &&
                 session.state == TradeSession.SessionState.NEGOTIATING &&
                 currentSession != null &&
                 currentSession.state == TradeSession.SessionState.PREPARING) {
            needsScreenOpen = true;
        }
        // Case 3: Session in NEGOTIATING state but screen not open (safety fallback) → open GUI
        else if (!sessionScreenOpen && session.state == TradeSession.SessionState.NEGOTIATING) {
            // Reached for a known session that was already NEGOTIATING, or that reached
            // NEGOTIATING from a state other than PREPARING.
            needsScreenOpen = true;
        }

        // Detect transition to COMPLETED state
        boolean transitionedToCompleted = currentSession != null &&
                                          currentSession.state != TradeSession.SessionState.COMPLETED &&
                                          session.state == TradeSession.SessionState.COMPLETED;

        // The COMPLETED check above has to read the previous state, so it runs before this
        // overwrite. With no previous session, a first packet that is already COMPLETED starts no
        // countdown.
        currentSession = session;

        LOGGER.debug("Session cache updated: {} (new={}, state={})",
                session.sessionId, isNew, session.state);

        // Open the screen if needed
        if (needsScreenOpen) {
            openTradeSessionScreen();
        }

        // Trigger countdown animation if we transitioned to COMPLETED
        if (transitionedToCompleted) {
            triggerTradeCompleteCountdown();
        }

        // Close screen on session close
        if (session.state == TradeSession.SessionState.CLOSED) {
            // The close is queued on the client thread while clear() runs at once, so the cache is
            // already empty when the screen actually closes.
            closeTradeSessionScreen();
            clear();
        }
    }

    /**
     * Close the TradeSessionScreen if it's currently open
     */
    private static void closeTradeSessionScreen() {
        Minecraft mc = Minecraft.m_91087_();

        mc.execute(() -> {
            // Only a trade screen is closed; any other screen the player has open stays.
            if (mc.f_91080_ instanceof TradeSessionScreen) {
                mc.m_91152_(null);
                LOGGER.debug("Closed trade session screen due to session close");
            }
        });
    }

    /**
     * Get the current session data
     */
    public static SyncTradeSessionS2C.SessionData getCurrentSession() {
        return currentSession;
    }

    /**
     * Check if the player is in an active trade session
     */
    public static boolean isInSession() {
        return currentSession != null && currentSession.state != TradeSession.SessionState.CLOSED;
    }

    /**
     * Check if the current player is the lister
     */
    public static boolean isLister() {
        if (currentSession == null) return false;

        // Assumes the local player exists whenever a session is cached.
        UUID playerId = net.minecraft.client.Minecraft.m_91087_().f_91074_.m_20148_();
        return currentSession.listerId.equals(playerId);
    }

    /**
     * Get the items offered by the local player
     */
    public static List<SyncTradeSessionS2C.OfferItem> getOwnOffer() {
        if (currentSession == null) {
            return Collections.emptyList();
        }

        return isLister() ? currentSession.listerOfferItems : currentSession.joinerOfferItems;
    }

    /**
     * Get the items offered by the opponent
     */
    public static List<SyncTradeSessionS2C.OfferItem> getOpponentOffer() {
        if (currentSession == null) {
            return Collections.emptyList();
        }

        return isLister() ? currentSession.joinerOfferItems : currentSession.listerOfferItems;
    }

    /**
     * Get opponent's market inventory (browsable items)
     */
    public static List<ItemStack> getOpponentMarketInventory() {
        if (currentSession == null) {
            return Collections.emptyList();
        }
        return currentSession.opponentMarketInventory;
    }

    /**
     * Get the opponent's name
     */
    public static String getOpponentName() {
        if (currentSession == null) return "Unknown";

        return isLister() ? currentSession.joinerName : currentSession.listerName;
    }

    /**
     * Clear the cache (called when session closes)
     */
    public static void clear() {
        currentSession = null;
        sessionScreenOpen = false;
        // Chat belongs to the session and is dropped with it.
        chatHistory.clear();
    }

    /**
     * Mark session screen as open (prevents duplicate opens)
     */
    public static void setSessionScreenOpen(boolean open) {
        sessionScreenOpen = open;
    }

    /**
     * Chat message storage
     */
    public record ChatMessage(String senderName, String message, long timestamp) {}
    private static final List<ChatMessage> chatHistory = new ArrayList<>();
    private static final int MAX_CHAT_MESSAGES = 100;

    /**
     * Append a chat message to the cache
     */
    public static void appendChatMessage(String senderName, String message, long timestamp) {
        chatHistory.add(new ChatMessage(senderName, message, timestamp));

        // Keep only the most recent messages
        while (chatHistory.size() > MAX_CHAT_MESSAGES) {
            // Drops the oldest message first: the 101st message removes the first one, leaving
            // 100.
            chatHistory.remove(0);
        }
    }

    /**
     * Get the chat history
     */
    public static List<ChatMessage> getChatHistory() {
        // Read-only view of the live list, so it shows later appends and the clear on session
        // close.
        return Collections.unmodifiableList(chatHistory);
    }

    /**
     * Open the trade session screen on the client thread
     */
    private static void openTradeSessionScreen() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player nothing is queued, and nothing here retries later.
        if (mc.f_91074_ != null) {
            mc.execute(() -> {
                // Replaces whatever screen is currently open.
                mc.m_91152_(new TradeSessionScreen(mc.f_91074_));
                LOGGER.info("Opened TradeSessionScreen");
            });
        }
    }

    /**
     * Trigger the trade complete countdown animation
     * Called when session transitions to COMPLETED state
     */
    private static void triggerTradeCompleteCountdown() {
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            net.minecraft.client.gui.screens.Screen currentScreen = mc.f_91080_;
            // If the trade screen is not showing when the queued task runs, the countdown is
            // skipped.
            if (currentScreen instanceof TradeSessionScreen tradeScreen) {
                tradeScreen.startTradeCompleteCountdown();
                LOGGER.debug("Triggered trade complete countdown");
            }
        });
    }

    /**
     * Force open the trade session screen if we have an active session
     */
    public static void forceOpenScreen() {
        if (isInSession()) {
            openTradeSessionScreen();
        }
    }
}
